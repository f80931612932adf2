/*
 * The base of all answers; subclasses add their own payload fields beside the shared header.
 */
package com.obtalor.tcms.tcms.network.response.common;

/**
 * Every answer carries a header with the result code and message.
 */
public class ResponseDto {
    private HeaderDto header;

    public HeaderDto getHeader() {
        return header;
    }
}
