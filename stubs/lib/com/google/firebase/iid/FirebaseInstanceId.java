package com.google.firebase.iid;

import c.b.a.a.j.f;
import c.b.a.a.j.y;
import c.b.b.g.a_2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: mints push tokens locally, one per sender and
 * scope, kept for the life of the process. The push service itself is not rebuilt.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The sender configuration: the sender id as a String. */
    public volatile Object e = "stand-in-sender";

    private final Map<String, String> tokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    /** The single instance. */
    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /**
     * A completed task with the token for sender and scope, minted on first use; fails with
     * IllegalArgumentException for a null or empty sender.
     */
    public f<a_2> c(String sender, String scope) {
        y<a_2> task = new y<>();
        if (sender == null || sender.length() == 0) {
            task.setException(new IllegalArgumentException("Sender id must not be empty"));
            return task;
        }
        String token;
        synchronized (tokens) {
            String key = sender + "|" + scope;
            token = tokens.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
            }
        }
        task.setResult(new a_2(token));
        return task;
    }
}
