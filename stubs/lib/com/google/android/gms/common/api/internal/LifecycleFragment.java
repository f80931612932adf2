package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Play services' LifecycleFragment: keeps callbacks by tag for the lifetime of an
 * activity.
 */
public interface LifecycleFragment {

    /** The callback registered under tag if it is a type, else null. */
    <T> T getCallbackOrNull(String tag, Class<T> type);

    /** Registers callback under tag; throws IllegalArgumentException if the tag is taken. */
    void addCallback(String tag, StopCallback callback);
}
