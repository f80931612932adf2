package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' ResolvableApiException: a failure whose status holds the
 * PendingIntent that lets the user resolve it.
 */
public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    public PendingIntent getResolution() {
        return mStatus.getResolution();
    }
}
