package com.google.android.gms.common.internal;

/**
 * Stand-in for Play services' Preconditions.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** Returns obj; throws NullPointerException(message) if it is null. */
    public static <T> T checkNotNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
