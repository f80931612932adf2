/*
 * A plain holder for one car's status: its number, its model, the ID of the beacon found and
 * whether the beacon is connected. The string fields start as "-", so a reader shows a placeholder
 * instead of null until a setter fills them in.
 */
package com.obtalor.tcms.tcms.datas;

public class CarStatusData {

    /** 차량번호 */
    private String carNumber = "-";
    /** 차량 모델명 */
    private String carModel = "-";
    /** 발견된 비콘 아이디 */
    private String beaconId = "-";
    /** 연결 여부 */
    private boolean beaconStatus = false;

    public String getBeaconId() {
        return beaconId;
    }
    public String getCarModel() {
        return carModel;
    }
    public String getCarNumber() {
        return carNumber;
    }
    public boolean isBeaconStatus() {
        return beaconStatus;
    }
    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }
    public void setBeaconStatus(boolean beaconStatus) {
        this.beaconStatus = beaconStatus;
    }
    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }
    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }
}
