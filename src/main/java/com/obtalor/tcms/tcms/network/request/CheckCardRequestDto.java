/*
 * Builds a request for the fixed path /card/state whose query carries one reservation id, and
 * names CheckCardResponseDto as its response type.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.CheckCardResponseDto;

public class CheckCardRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/card/state";

	private String reservId;

	public String getReservId() {
		return reservId;
	}

	public void setReservId(String reservId) {
		this.reservId = reservId;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getParam() {
		// For reservId "R7" the result is "?reservId=R7"; a null id is appended as the text
		// "null".
		StringBuilder sb = new StringBuilder();
		sb.append("?").append("reservId=").append(reservId);
		return sb.toString();
	}

	@Override
	public Class<?> getResponseClass() {
		return CheckCardResponseDto.class;
	}

}
