package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskImpl;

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
    public volatile Object app = "stand-in-sender";

    private final Map<String, String> tokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    /** The single instance. */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * A completed task with the token for sender and scope, minted on first use; fails with
     * IllegalArgumentException for a null or empty sender.
     */
    public Task<InstanceIdResult> getInstanceId(String sender, String scope) {
        TaskImpl<InstanceIdResult> task = new TaskImpl<>();
        if (sender == null || sender.length() == 0) {
            task.setException(new IllegalArgumentException("Sender id must not be empty"));
            return task;
        }
        String token;
        synchronized (tokens) {
            String key = sender + "|" + scope;
            token = tokens.get(key);
            if (token == null) {
                // Minted locally from a random UUID, whereas Firebase fetches tokens from its
                // servers, so their form and lifetime differ.
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
            }
        }
        task.setResult(new InstanceIdResult(token));
        return task;
    }
}
