/*
 * Describes a request for the fixed path /fileuploadList, naming FileUploadListResponseDto as its
 * response type, and holds an attFile string set through its accessors.
 */
package com.obtalor.tcms.tcms.network.request;

import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.response.FileUploadListResponseDto;

public class FileUploadListRequestDto extends RequestDto {

	private static final String SERVICE_NAME = "/fileuploadList";

	private String attFile;

	public String getAttFile() {
		return attFile;
	}

	public void setAttFile(String attFile) {
		this.attFile = attFile;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getParam() {
		// Returns null rather than a query string.
		return null;
	}

	@Override
	public Class<?> getResponseClass() {
		return FileUploadListResponseDto.class;
	}
}
