/*
 * Holds the state a widget shows: the user name, car number, login, beacon connection, reservation
 * flag and count, sound and a message. Setters fill it in. compare tells callers whether a new
 * snapshot differs from the last one in any field except message.
 */
package com.obtalor.tcms.tcms.datas;

public class WidgetData {
	
	private String userName = null;
	
	private String carNumber = null;
	
	private boolean isLogin = false;
	
	private boolean isBeaconConnected = false;

	private boolean isReservation = false;
	
	private boolean isSound = false;

	private String message = null;
	
	private int reservationCount = 0;

	public String getCarNumber() {
		return carNumber;
	}

	public String getMessage() {
		return message;
	}

	public int getReservationCount() {
		return reservationCount;
	}
	
	/**
	 * Returns false for null and on the first field that differs, checking the flags, then the
	 * reservation count, then the user name and car number. Names are compared ignoring case.
	 * message is never compared, so two instances that differ only in message compare as equal.
	 */
	public boolean compare(WidgetData other) {
		if(other == null) {
			return false;
		}
		else {
			if(other.isLogin() != isLogin) {
				return false;
			}
			else if(other.isSound() != isSound) {
				return false;
			}
			else if(other.isReservation() != isReservation) {
				return false;
			}
			else if(other.isBeaconConnected() != isBeaconConnected) {
				return false;
			}
			else if(other.getReservationCount() != reservationCount) {
				return false;
			}
			else if(!other.getUserName().equalsIgnoreCase(userName)) {
				return false;
			}
			else if(!other.getCarNumber().equalsIgnoreCase(carNumber)){
				return false;
			}
		}

		return true;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isBeaconConnected() {
		return isBeaconConnected;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public boolean isReservation() {
		return isReservation;
	}

	public boolean isSound() {
		return isSound;
	}
	
	public void setBeaconConnected(boolean isBeaconConnected) {
		this.isBeaconConnected = isBeaconConnected;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReservation(boolean isReservation) {
		this.isReservation = isReservation;
	}

	public void setReservationCount(int reservationCount) {
		this.reservationCount = reservationCount;
	}

	public void setSound(boolean isSound) {
		this.isSound = isSound;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
