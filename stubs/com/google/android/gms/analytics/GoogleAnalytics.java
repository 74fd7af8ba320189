/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: an analytics
 * service whose implementation no registry serves here. Only the members this app calls; it makes
 * trackers that keep and log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
