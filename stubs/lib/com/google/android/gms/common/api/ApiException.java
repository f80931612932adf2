package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ApiException: a failure carrying a status.
 */
public class ApiException extends Exception {
    protected final Status mStatus;

    public ApiException(Status status) {
        super("Status code " + status.getStatusCode());
        this.mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
