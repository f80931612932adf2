/*
 * Carries one reservation as mutable fields: its id and uuid, status, reserved and used start and
 * end times, start and end spots with their ids, car number, model and image path, before and
 * after member names and phones, beacon name and id, a Bluetooth address and an alarm id. Identity
 * for equals and hashCode rests only on reservId and btAddress, compared without regard to case.
 * As a result, two objects that differ in any other field count as the same entry in hash-based
 * collections. All other members store and return values unchanged.
 */
package com.obtalor.tcms.tcms.network.datas;

import java.util.Locale;

public class ReservationData {

    /**
     * Primitive int, so it reads 0 until setAlarmId is called, whereas every String field starts
     * as null.
     */
    private int alarmId;
    private String beforeMobilePhone;
    private String carImgPath;
    private String afterMemberName;
    private String startSpot;
    private String uuid;
    private String status;
    private String useStartTime;
    private String afterMobilePhone;
    private String resStartTime;
    private String resEndTime;
    private String reservId;
    private String resSmartKeyTime;
    private String beforeMemberName;
    private String modelName;
    private String startSpotId;
    private String afterResStartTime;
    private String endSpotId;
    private String beaconName;
    private String beaconId;
    private String useEndTime;
    private String carNumber;
    private String endSpot;
    private String btAddress;

    /**
     * Returns true only when the argument is non-null, its reservId is non-null and matches this
     * reservId ignoring case, and its btAddress is non-null and matches this btAddress ignoring
     * case; every other field is ignored. For example, ids "r-1" and "R-1" with addresses "aa:bb"
     * and "AA:BB" compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean rt = false;
        if(o!=null){
            // The argument's key is null-checked, while this object's key is only passed to
            // equalsIgnoreCase, which returns false for a null argument; so a null key on this
            // side also yields false rather than an exception.
            if(((ReservationData) o).getReservId()!=null&&((ReservationData) o).getReservId().equalsIgnoreCase(reservId)){
                if(((ReservationData) o).getBtAddress()!=null&&((ReservationData) o).getBtAddress().equalsIgnoreCase(btAddress)){
                    rt = true;
                }
            }
        }
        return rt;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setBeforeMobilePhone(String beforeMobilePhone) {
        this.beforeMobilePhone = beforeMobilePhone;
    }

    public String getBeforeMobilePhone() {
        return beforeMobilePhone;
    }

    public void setCarImgPath(String carImgPath) {
        this.carImgPath = carImgPath;
    }

    public String getCarImgPath() {
        return carImgPath;
    }

    public void setAfterMemberName(String afterMemberName) {
        this.afterMemberName = afterMemberName;
    }

    public String getAfterMemberName() {
        return afterMemberName;
    }

    public void setStartSpot(String startSpot) {
        this.startSpot = startSpot;
    }

    public String getStartSpot() {
        return startSpot;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setUseStartTime(String useStartTime) {
        this.useStartTime = useStartTime;
    }

    public String getUseStartTime() {
        return useStartTime;
    }

    public void setAfterMobilePhone(String afterMobilePhone) {
        this.afterMobilePhone = afterMobilePhone;
    }

    public String getAfterMobilePhone() {
        return afterMobilePhone;
    }

    public void setResStartTime(String resStartTime) {
        this.resStartTime = resStartTime;
    }

    public String getResStartTime() {
        return resStartTime;
    }

    public void setResEndTime(String resEndTime) {
        this.resEndTime = resEndTime;
    }

    public String getResEndTime() {
        return resEndTime;
    }

    public void setReservId(String reservId) {
        this.reservId = reservId;
    }

    public String getReservId() {
        return reservId;
    }

    public void setResSmartKeyTime(String resSmartKeyTime) {
        this.resSmartKeyTime = resSmartKeyTime;
    }

    public String getResSmartKeyTime() {
        return resSmartKeyTime;
    }

    public void setBeforeMemberName(String beforeMemberName) {
        this.beforeMemberName = beforeMemberName;
    }

    public String getBeforeMemberName() {
        return beforeMemberName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setStartSpotId(String startSpotId) {
        this.startSpotId = startSpotId;
    }

    public String getStartSpotId() {
        return startSpotId;
    }

    public void setAfterResStartTime(String afterResStartTime) {
        this.afterResStartTime = afterResStartTime;
    }

    public String getAfterResStartTime() {
        return afterResStartTime;
    }

    public void setEndSpotId(String endSpotId) {
        this.endSpotId = endSpotId;
    }

    public String getEndSpotId() {
        return endSpotId;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setUseEndTime(String useEndTime) {
        this.useEndTime = useEndTime;
    }

    public String getUseEndTime() {
        return useEndTime;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setEndSpot(String endSpot) {
        this.endSpot = endSpot;
    }

    public String getEndSpot() {
        return endSpot;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getBtAddress() {
        return btAddress;
    }

    	/**
    	 * Hashes the two equality keys, ignoring case as equals does, when both are set; if either
    	 * is null it keeps Object's identity hash, so such entries hash apart.
    	 */
    	@Override
	public int hashCode() {
		int code = super.hashCode();
		if(getReservId()!=null&&getBtAddress()!=null){
			// Uppercasing with Locale.ROOT gives the same text on every device locale, so "r-1"
			// and "R-1" both produce the hash of "R-1", in step with the case-insensitive test in
			// equals.
			int h1 = getReservId().toUpperCase(Locale.ROOT).hashCode();
			int h2 = getBtAddress().toUpperCase(Locale.ROOT).hashCode();
			// The sum may wrap around on overflow, which int arithmetic permits without error;
			// equal objects still get equal codes because both parts come from the same uppercased
			// keys.
			code = h1+h2;
		}
		return code;
	}
}
