/*
 * Robolectric tests of push handling that run the messaging service directly. One pair of tests
 * hands it a new token and checks the page call, the initWidget JSON, the preferences and the
 * activity's log, including the case where the token arrives while the screen is stopped. The
 * other pair hands it a data map and checks the posted notification. The activity is then opened
 * with the intent saved in the notification, to see what the page receives.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.services.DinectMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A service is created, the message is delivered to it, and the first notification is read
     * back from the shadow NotificationManager.
     */
    private static Notification notify(Map<String, String> data) {
        Robolectric.setupService(DinectMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static JSONObject shownPush(String url) throws Exception {
        String prefix = "javascript:showPushNotification(";
        assertTrue(url, url.startsWith(prefix));
        // Drops the call's prefix and its closing parenthesis and parses what is left as JSON; for
        // example, a load of showPushNotification with a JSON object as its argument yields that
        // object.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    @Test
    public void newTokenReachesPrefsThePageAndInitWidget() throws Exception {
        Page page = Page.open();
        page.initWidget();

        // A token that arrives while the screen is running reaches the page at once as a
        // changeSettings call.
        Robolectric.setupService(DinectMessagingService.class).onNewToken("fcm-token");
        Page.idle();

        assertEquals("javascript:changeSettings({\"pushToken\":\"fcm-token\"})", page.lastUrl());
        assertEquals("fcm-token", new JSONObject(page.initWidget()).getString("pushToken"));
        // The flag that marks the token as sent is set, and the activity logs that the token was
        // sent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page.activity).getBoolean("is_token_send_to_server", false));
        assertTrue(ShadowLog.getLogsForTag("Dinect/MA").stream().anyMatch(item -> item.msg.equals("Token was sent")));
    }

    @Test
    public void tokenArrivingInTheBackgroundReachesTheScreenWhenItResumes() {
        Page page = Page.open();
        page.initWidget();
        // Pausing, stopping and saving state puts the screen in the background before the token
        // arrives.
        page.controller.pause().stop().saveInstanceState(new Bundle());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page.activity);
        Robolectric.setupService(DinectMessagingService.class).onNewToken("late-token");
        Page.idle();
        // While the screen is stopped, the token is not yet in the default preferences; it is only
        // written after restart and resume.
        assertEquals(null, prefs.getString("pushToken", null));

        page.controller.restart().resume();
        Page.idle();
        assertEquals("late-token", prefs.getString("pushToken", null));
    }

    @Test
    public void pushNotificationOpensTheAppWithThePush() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Sale");
        data.put("text", "20% off");
        data.put("pageURL", "http://localhost:8080/sale");
        Notification notification = notify(data);
        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        assertEquals("20% off", shadowOf(notification).getContentText().toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        // The saved intent of the content PendingIntent is what a tap on the notification would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DinectMainActivity.class.getName(), tap.getComponent().getClassName());
        Page page = Page.open(tap);
        page.initWidget();
        // After initWidget the page is sent showPushNotification with the push data, and the
        // bridge also returns that payload.
        assertEquals("http://localhost:8080/sale", shownPush(page.lastUrl()).getString("pageURL"));
        assertEquals("Sale", new JSONObject(page.bridge().getPushNotification()).getString("title"));

        // An action is queued, then the same intent is delivered again; the last load is still
        // showPushNotification with the push text.
        page.activity.call("LATER");
        page.controller.newIntent(tap);
        assertEquals("20% off", shownPush(page.lastUrl()).getString("text"));
    }

    @Test
    public void pushWithoutTitleIsTitledWithTheAppName() {
        Map<String, String> data = new HashMap<>();
        data.put("text", "News");
        // With no title in the data, the notification is titled with the application name.
        assertEquals("Dinect", shadowOf(notify(data)).getContentTitle().toString());
    }
}
