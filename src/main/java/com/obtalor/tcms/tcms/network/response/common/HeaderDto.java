/*
 * The result code and message of an answer, exposed read-only.
 */
package com.obtalor.tcms.tcms.network.response.common;

public class HeaderDto {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
