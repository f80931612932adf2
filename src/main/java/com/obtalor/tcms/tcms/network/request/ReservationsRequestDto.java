/*
 * Describes a request for the fixed path /reservations, with an optional reservation id in its
 * query, and names ReservationsResponseDto as its response type.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.ReservationsResponseDto;

public class ReservationsRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/reservations";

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
		// With no reservId the result is null and no query is built; reservId "R7" gives
		// "?&reservId=R7", with "&" placed right after "?".
		String param = null;
		if(reservId != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("?").append("&").append("reservId=").append(reservId);
			param = sb.toString();
		}

		return param;
	}

	@Override
	public Class<?> getResponseClass() {
		return ReservationsResponseDto.class;
	}
}
