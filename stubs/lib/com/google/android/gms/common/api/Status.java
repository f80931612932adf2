package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' Status: a status code and, when the user can fix the problem, the
 * PendingIntent that opens the fix.
 */
public class Status {
    /** Status code; 6 means the user must change a setting. */
    private final int statusCode;
    /** Opens the screen that resolves the status, or null. */
    private final PendingIntent resolution;

    public Status(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
