/*
 * Builds and uses the analytics tracker: createTrackerInstance configures a new one from app
 * config, and trackScreen reports through the shared tracker that Core.tracker() returns.
 */
package com.dm.sdk.utils;

import android.support.annotation.NonNull;

import com.dm.sdk.core.Core;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtils {

    public static Tracker createTrackerInstance() {

        Tracker tracker = GoogleAnalytics.getInstance(Core.context())
                .newTracker(Core.config().GOOGLE_ANALYTICS_ID);
        // The timeout is in seconds, so a session ends after five idle minutes.
        tracker.setSessionTimeout(300);
        tracker.enableAutoActivityTracking(true);
        return tracker;
    }

    public static void trackScreen(@NonNull String screenName) {
        Tracker tracker = Core.tracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
