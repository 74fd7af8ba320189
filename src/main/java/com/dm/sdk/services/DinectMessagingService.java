package com.dm.sdk.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alexvasilkov.android.commons.prefs.Preferences;
import com.dm.sdk.core.Core;
import com.dm.sdk.data.PushNotification;
import com.dm.sdk.logic.eventbus.Events;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Feeds the app from the push service: a new token goes to the live screens as the event
 * "change_push_token", and a push becomes a notification whose tap opens the main activity with
 * the push's data as JSON in the extra "push".
 */
public class DinectMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Dinect/FCM";
    private static final String CHANNEL_ID = "push";

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "New push token");
        Events.post("change_push_token", token);
        Preferences.prefs().edit().putBoolean("is_token_send_to_server", true).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("is_gcm_registration_complete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "Push received: " + message.getData());
        PushNotification push = new PushNotification(message.getData());
        Intent open = new Intent(this, Core.config().MAIN_ACTIVITY)
                .putExtra("push", new JSONObject(message.getData()).toString());
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    Core.config().APPLICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // One notification at a time: a new push replaces the one before, with its tap.
        manager.notify(0, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(Core.config().IC_LAUNCHER)
                .setContentTitle(push.getTitle() != null ? push.getTitle() : Core.config().APPLICATION_NAME)
                .setContentText(push.getText())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
