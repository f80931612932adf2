/*
 * Holds one push message's title and body, plus flags for sound and custom vibration. It is
 * Serializable so that GCMListenerService can put a whole instance into an Intent extra when it
 * starts LockActivity.
 */
package com.obtalor.tcms.tcms.datas;

import java.io.Serializable;

public class MessageData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable. If it changes, reading
	 * objects written under the old value fails.
	 */
	private static final long serialVersionUID = -558723984234L;
	
	/** 메시지 수신여부 확인 */
	private boolean isLogin = false;
	
	/** 사운드 사용여부 */
	private boolean isSound = false;
	
	/** 커스텀 진동 사용여부  */
	private boolean isCustomVibrate = false;
	
	/** 메시지 내용 */
	private String message = null;
	
	/** 메시지 타이틀  */
	private String title = null;

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCustomVibrate() {
		return isCustomVibrate;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public boolean isSound() {
		return isSound;
	}

	public void setCustomVibrate(boolean isCustomVibrate) {
		this.isCustomVibrate = isCustomVibrate;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSound(boolean isSound) {
		this.isSound = isSound;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
