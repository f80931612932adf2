/*
 * Describes a request for the fixed path /beacon/fwver whose query string joins a Bluetooth
 * address and a firmware version, with FwVersionResponseDto named as the response type.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.FwVersionResponseDto;

public class FwVersionRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/beacon/fwver";

	private String btAddress;

	private String fwVersion;

	public String getBtAddress() {
		return btAddress;
	}

	public void setBtAddress(String btAddress) {
		this.btAddress = btAddress;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getParam() {
		// Both values are added in a fixed order exactly as set: address "AA:BB" and version "1.2"
		// give "?btAddress=AA:BB&fwVersion=1.2", and an unset value appears as "null".
		StringBuilder sb = new StringBuilder();
		sb.append("?").append("btAddress=").append(btAddress).append("&").append("fwVersion=").append(fwVersion);
		return sb.toString();
	}

	@Override
	public Class<?> getResponseClass() {
		return FwVersionResponseDto.class;
	}

}
