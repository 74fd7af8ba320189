/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: an analytics service
 * whose implementation no registry serves here. Only the members this app calls; each hit it is
 * sent gets the tracker's id and current screen name, and is kept and logged, not sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;
    private long mSessionTimeout;
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setSessionTimeout(long seconds) {
        mSessionTimeout = seconds;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("trackingId", mTrackingId);
        hit.put("screenName", mScreenName);
        mHits.add(hit);
        Log.i(TAG, "Hit " + hit + " (session timeout " + mSessionTimeout + " s, auto activity tracking "
                + mAutoActivityTracking + ")");
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
