/*
 * Describes a request for the fixed path /reservUpdate carrying one uuid, and names the common
 * ResponseDto as its response type rather than a dedicated subclass.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class ReservUpdateRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/reservUpdate";
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getParam() {
		// A uuid "u1" gives "?uuid=u1", and a null uuid gives "?uuid=null".
		StringBuilder sb = new StringBuilder();
		sb.append("?").append("uuid=").append(uuid);
		return sb.toString();
	}

	@Override
	public Class<?> getResponseClass() {
		return ResponseDto.class;
	}

}
