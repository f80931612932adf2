/*
 * Describes a request for the fixed path /keybox/updateStat that reports a reservation id, a
 * state, and hardware and firmware versions for an rbox and a dbox. Callers fill the six fields
 * through setters, and getParam turns them into one query string in a fixed order. The response
 * type is RemoteStatusResponseDto.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.RemoteStatusResponseDto;

public class RemoteStatusRequestDto extends RequestDto{

    private static final String SERVICE_NAME = "/keybox/updateStat";
    private String reservId;
    private String state;
    private String rboxHwVer;
    private String rboxFwVer;
    private String dboxHwVer;		// 구분터미널 드라이버 하드웨어				
    private String dboxFwVer;		// 구분터미널 드라이버 펌웨어 

    public String getReservId() {
        return reservId;
    }

    public void setReservId(String reservId) {
        this.reservId = reservId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
    public String getRboxHwVer() {
        return rboxHwVer;
    }

    public void setRboxHwVer(String rboxHwVer) {
        this.rboxHwVer = rboxHwVer;
    }

    public String getRboxFwVer() {
        return rboxFwVer;
    }

    public void setRboxFwVer(String rboxFwVer) {
        this.rboxFwVer = rboxFwVer;
    }
    
    public String getDboxHwVer() {
		return dboxHwVer;
	}

	public void setDboxHwVer(String dboxHwVer) {
		this.dboxHwVer = dboxHwVer;
	}

	public String getDboxFwVer() {
		return dboxFwVer;
	}

	public void setDboxFwVer(String dboxFwVer) {
		this.dboxFwVer = dboxFwVer;
	}

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public String getParam() {
        // Keys follow a leading "?" in the order reservId, state, rboxHwVer, rboxFwVer, dboxHwVer,
        // dboxFwVer, joined by "&". With only reservId "R7" and state "1" set, the result begins
        // "?reservId=R7&state=1&rboxHwVer=null", because each unset field is appended as the text
        // "null".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("?").append("reservId=").append(reservId)
                .append("&")
                .append("state=").append(state)
                .append("&")
                .append("rboxHwVer=").append(rboxHwVer)
                .append("&")
                .append("rboxFwVer=").append(rboxFwVer)
                .append("&")
                .append("dboxHwVer=").append(dboxHwVer)
                .append("&")
                .append("dboxFwVer=").append(dboxFwVer);
        return stringBuilder.toString();
    }

    @Override
    public Class<?> getResponseClass() {
        return RemoteStatusResponseDto.class;
    }
}
