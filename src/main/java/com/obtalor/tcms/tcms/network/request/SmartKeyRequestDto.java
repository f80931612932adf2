/*
 * Describes a request for the fixed path /smartkey whose query carries a command and a reservation
 * id, and names SmartKeyResponseDto as its response type.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.SmartKeyResponseDto;

public class SmartKeyRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/smartkey";

	/**
	 * Read and written through getCmd and setCmd, yet sent under the query key "command".
	 */
	private String command;

	private String reservId;

	public String getCmd() {
		return command;
	}

	public void setCmd(String command) {
		this.command = command;
	}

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
		// Command "open" and reservId "R7" give "?command=open&reservId=R7"; an unset value is
		// appended as "null".
		final StringBuilder sb = new StringBuilder();
		sb.append("?").append("command").append("=").append(command).append("&").append("reservId").append("=").append(reservId);
		return sb.toString();
	}

	@Override
	public Class<?> getResponseClass() {
		return SmartKeyResponseDto.class;
	}
}
