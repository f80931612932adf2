package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Play services' lifecycle callback base: a callback registered with a lifecycle
 * fragment that is told when the host activity stops.
 */
public interface StopCallback {

    /** Called when the host activity stops. */
    void onStop();
}
