/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService: Google's push service (FCM),
 * served only in androidx-based versions that can't stand beside the app's android.support stack.
 * Only the callbacks the app's service overrides; the push service, or a test playing it, calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * A new registration token for this app's pushes.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
