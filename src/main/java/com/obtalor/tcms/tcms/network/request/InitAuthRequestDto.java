/*
 * Describes a field-less request for the fixed path /init; it supplies no query string, returning
 * null from getParam, and names InitAuthResponseDto as its response type.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.InitAuthResponseDto;

public class InitAuthRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/init";

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getParam() {
		return null;
	}

	@Override
	public Class<?> getResponseClass() {
		return InitAuthResponseDto.class;
	}

}
