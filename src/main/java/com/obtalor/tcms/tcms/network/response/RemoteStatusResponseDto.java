/*
 * An answer carrying only the common header, with no fields of its own.
 */
package com.obtalor.tcms.tcms.network.response;

import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

public class RemoteStatusResponseDto extends ResponseDto {
}
