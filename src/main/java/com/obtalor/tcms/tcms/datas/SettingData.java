package com.obtalor.tcms.tcms.datas;

import app.client.common.core.ServerConfig;

import com.obtalor.tcms.tcms.network.datas.ReservationData;

import java.util.ArrayList;

/**
 * App settings, loaded and saved as a whole through SettingDataStore. Changes made through setters
 * persist only after a save call.
 */
public class SettingData {

	/** IP Config current server */
	public static final int COMMON_SERVER = 2;
	/**
	 * Server index constants. serverType starts from ServerConfig.SERVER_TYPE, not from any of
	 * these.
	 */
	public static final int DEV_SERVER1 = 0;
	public static final int DEV_SERVER2 = 1;
	
	/** 자동 로그인 여부 */
	private boolean isLoginAuto = false;
	
	/** 회원키 */
	private String userAuthKey = null;
	
	/** 사용자 이름 */
	private String userName = null;
	
	/** Firebase 토큰 */
	private String gcmToken = null;
	
	/** 미루기 타입 */
	private int postponeType = 0;
	
	/** 미루기 예약 아이디 */
	private String postponeReservationId = null;
	
	/** 메시지 */
	private MessageData messageData = null;
	
	/** 자동 연결 활성화 여부 */
	private boolean isAutoConnect = true;
	
	/** 연결 알람 사용 여부 */
	private boolean isConnectAlarm = false;
	
	/** 예약 알람 사용 */
	private boolean isNnOn = false;
	
	/** 예약 데이터 */
	private ArrayList<ReservationData> reservationDatas = new ArrayList<ReservationData>();
	
	/** 위젯 데이터 */
	private WidgetData widgetData = null;
	
	/** 비콘 펌웨어 Version */
	private String beaconFwVer = null;
	
	/** 비콘 리모트 상태 */
	private int RemoteStatus = 0;
	
	/** 비콘 디버그 모드 사용 여부 */
	private boolean isDebugBeacon = false;
	
	/** IP Config current server */
	private int serverType = ServerConfig.SERVER_TYPE;
	
	/** R-Box Hardware 버전  */
	private String rboxHwVer = null;
	
	/** R-Box FW 버전 */
	private String rboxFwVer = null;
	
	/** D-Box Hardware 버전  */
	private String dboxHwVer = null;
	
	/** D-Box FW 버전 */
	private String dboxFwVer = null;
	
	private GPSData gpsData;
	
	/** 첫 실행 여부 */
	private boolean isFirstRun = true;

	/**
	 * A null list is created before the add.
	 */
	public void addReservationData(ReservationData reservationData) {
		if(reservationDatas == null) {
			reservationDatas = new ArrayList<ReservationData>();
		}
		
		reservationDatas.add(reservationData);
	}
	
	public boolean getBeaconDebug() {
		return isDebugBeacon;
	}
	
	/**
	 * 비콘 펌웨어 VERSION 정보를 반환
	 */
	public String getBeaconFwVer() {
		// When unset, this returns the text "null" rather than null. Callers can display it
		// directly, but a null check never fires.
		return beaconFwVer != null  ? beaconFwVer.toString():"null";
	}
	
	/** D-Box Firmware Version */
	public String getDboxFwVer() {
		return dboxFwVer;
	}
	
	/** D-Box Hardware Version */
	public String getDboxHwVer() {
		return dboxHwVer;
	}
	
	/** Firebase TOKEN */
	public String getGcmToken() {
		return gcmToken;
	}
	
	/** 위치 데이터 */
	public GPSData getGpsData() {
		return gpsData;
	}
	
	/** 첫 실행 여부 */
	public boolean getIsFirstRun() {
		return isFirstRun;
	}
	
	/** Firebase Message Data */
	public MessageData getMessageData() {
		return messageData;
	}
	
	/** push 미뤄두는 예약 ID */
	public String getPostponeReservationId() {
		return postponeReservationId;
	}
	
	/** push 미뤄두는 예약 타입 */
	public int getPostponeType() {
		return postponeType ;
	}
	
	/** R-Box Firmware Version */
	public String getRboxFwVer() {
		return rboxFwVer;
	}
	
	/** R-Box Hardware Version */
	public String getRboxHwVer() {
		return rboxHwVer;
	}
	
	/** 리모트 상태 */
	public int getRemoteStatus() {
		return RemoteStatus;
	}

	/**
	 * Returns the live list, not a copy, so a caller's edits change these settings.
	 */
	public ArrayList<ReservationData> getReservationDatas() {
		return reservationDatas;
	}
	
	public int getServerType() {
		return serverType;
	}
	
	/** 계정 정보 */
	public String getUserAuthKey() {
		// An empty key and the text "null" in any case (for example "NULL") are treated as unset,
		// and both yield null.
		if(userAuthKey == null || userAuthKey.length() == 0 || userAuthKey.equalsIgnoreCase("null")) {
			return null;
		}
		return userAuthKey;
	}
	
	/** 사용자 이름 */
	public String getUserName() {
		return userName;
	}
	
	/** 위젯 데이터 */
	public WidgetData getWidgetData() {
		return widgetData;
	}
	
	public boolean isAutoConnect() {
		return isAutoConnect;
	}
	
	/** 접근 알람 사용 여부 */
	public boolean isConnectAlarm() {
		return isConnectAlarm;
	}
	
	/** 자동 로그인 */
	public boolean isLoginAuto() {
		return isLoginAuto;
	}

	/** 예약 알람 사용 여부 */
	public boolean isNnOn() {
		return isNnOn;
	}

	public void setAutoConnect(boolean isAutoConnect) {
		this.isAutoConnect = isAutoConnect;
	}

	public void setBeaconDebug(boolean b) {
		this.isDebugBeacon = b;
	}
	
	public void setBeaconFwVer(String beaconFwVer) {
		this.beaconFwVer = beaconFwVer;
	}

	public void setConnectAlarm(boolean isConnectAlarm) {
		this.isConnectAlarm = isConnectAlarm;
	}

	public void setDboxFwVer(String dboxFwVer) {
		this.dboxFwVer = dboxFwVer;
	}

	public void setDboxHwVer(String dboxHwVer) {
		this.dboxHwVer = dboxHwVer;
	}

	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}

	public void setGpsData(GPSData gpsData) {
		this.gpsData = gpsData;
	}

	public void setIsFirstRun(boolean b) {
		this.isFirstRun = b;
	}

	/** 자동 로그인 설정 */
	public void setLoginAuto(boolean isLoginAuto) {
		this.isLoginAuto = isLoginAuto;
	}

	public void setMessageData(MessageData messageData) {
		this.messageData = messageData;
	}

	public void setNnOn(boolean isNnOn) {
		this.isNnOn = isNnOn;
	}

	public void setPostponeReservationId(String postponeReservationId) {
		this.postponeReservationId = postponeReservationId;
	}

	public void setPostponeType(int postponeType) {
		this.postponeType = postponeType;
	}

	public void setRboxFwVer(String rboxFwVer) {
		this.rboxFwVer = rboxFwVer;
	}

	public void setRboxHwVer(String rboxHwVer) {
		this.rboxHwVer = rboxHwVer;
	}

	public void setRemoteStatus(int remoteStatus) {
		RemoteStatus = remoteStatus;
	}

	/**
	 * A null argument empties the current list in place instead of storing null. A non-null list
	 * is kept by reference, so the caller's later edits show through.
	 */
	public void setReservationDatas(ArrayList<ReservationData> reservationDatas) {
		if(reservationDatas == null) {
			if(this.reservationDatas != null) {
				this.reservationDatas.clear();
			}
		}
		else {
			this.reservationDatas = reservationDatas;
		}
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public void setUserAuthKey(String userAuthKey) {
		this.userAuthKey = userAuthKey;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setWidgetData(WidgetData widgetData) {
		this.widgetData = widgetData;
	}
}
