/*
 * The abstract description of one server call: each subclass supplies the service path, an
 * optional query string and the class the answer is parsed into.
 */
package com.obtalor.tcms.tcms.network.request.common;

/**
 * One server call: NetworkManager posts to the server's protocol path plus getServiceName() and
 * getParam(), and parses the answer as getResponseClass().
 */
public abstract class RequestDto {

    public abstract String getServiceName();

    /** Query string appended as is after the service name, or null for none. */
    public abstract String getParam();

    public abstract Class<?> getResponseClass();
}
