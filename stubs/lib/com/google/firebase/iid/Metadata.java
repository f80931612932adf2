package com.google.firebase.iid;

/**
 * Stand-in for Firebase's Metadata: the sender id lookup.
 */
public final class Metadata {

    private Metadata() {
    }

    /** The sender id held by the sender configuration, or null. */
    public static String getDefaultSenderId(Object configuration) {
        return configuration == null ? null : configuration.toString();
    }
}
