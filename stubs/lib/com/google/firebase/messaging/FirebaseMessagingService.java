package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService: the base of the app's push message service.
 * Nothing delivers pushes here; a run or test calls onMessageReceived itself.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, whereas Firebase's service returns a binder.
        return null;
    }

    /** Called with each received message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push token changes. */
    public void onNewToken(String token) {
    }
}
