package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult: the push token.
 */
public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    /** The push token. */
    public String getToken() {
        return token;
    }
}
