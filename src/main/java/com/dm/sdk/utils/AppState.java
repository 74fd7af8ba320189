package com.dm.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dm.sdk.core.Core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide tracking of live activities, the top activity and time spent in background. All
 * state is static, so it starts empty in every new process.
 */
public class AppState {

    /**
     * Pauses shorter than this, such as switching between activities of the app, are not counted
     * as time in background.
     */
    private static final long TIME_BEFORE_INACTIVE = TimeUnit.SECONDS.toMillis(2);
    /**
     * Bundle key that carries an activity's id across recreation, so a recreated activity is
     * counted once in CREATED.
     */
    private static final String EXTRA_ID = "com.itslearning.core.utils.AppState#EXTRA_ID";

    /**
     * Ids of activities created and not yet finished. An id survives a configuration change, so
     * recreation adds no entry.
     */
    private static final Set<String> CREATED = new HashSet<>();
    /**
     * Holds the activity instances until onDestroy removes them.
     */
    private static final Map<Activity, String> ACTIVE = new HashMap<>();

    private static long sLastPaused;
    private static long sTimeInBackground;
    private static Activity sTopActivity;

    public static void init(Application application) {
        ActivityLifecycle.register(application, new ActivityLifecycle.Adapter() {

            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                AppState.onCreate(activity, savedInstanceState);
            }

            @Override
            public void onResume(Activity activity) {
                AppState.onResume(activity);
            }

            @Override
            public void onPause(Activity activity) {
                AppState.onPause(activity);
            }

            @Override
            public void onSaveInstanceState(Activity activity, Bundle outState) {
                AppState.onSaveInstanceState(activity, outState);
            }

            @Override
            public void onDestroy(Activity activity) {
                AppState.onDestroy(activity);
            }

        });
    }

    private static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Reuse the saved id when the activity is recreated; otherwise mint a new random one.
        String id = savedInstanceState == null ? null : savedInstanceState.getString(EXTRA_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        CREATED.add(id);
        ACTIVE.put(activity, id);

        log("Activity created, count = " + CREATED.size() + ", saved = "
                + (savedInstanceState != null));
    }

    private static void onResume(Activity activity) {
        sTopActivity = activity;

        // Only logged. When sLastPaused is 0 this is the uptime since boot, not real background
        // time.
        long timeInBackground = SystemClock.uptimeMillis() - sLastPaused;
        log("Activity resumed, time in background: " + timeInBackground + "ms");

        // sLastPaused is 0 when nothing was paused since the last resume or all activities were
        // destroyed, so no background time is recorded. Example: paused at 10000 ms and resumed at
        // 13500 ms gives 3500 ≥ 2000, which is recorded.
        if (sLastPaused > 0) {
            timeInBackground = SystemClock.uptimeMillis() - sLastPaused;
            if (timeInBackground >= TIME_BEFORE_INACTIVE) {
                sTimeInBackground = timeInBackground;
                log("App is opened from background");
            }
            sLastPaused = 0;
        }
    }

    private static void onPause(Activity activity) {
        sLastPaused = SystemClock.uptimeMillis();
        // Cleared on every pause so the value always describes the latest resume.
        sTimeInBackground = 0;
        log("Activity paused");
    }

    private static void onSaveInstanceState(Activity activity, Bundle outState) {
        outState.putString(EXTRA_ID, ACTIVE.get(activity));
    }

    private static void onDestroy(Activity activity) {
        String id = ACTIVE.remove(activity);
        // A destroy without finishing, as on a configuration change, keeps the id because the
        // recreated activity restores it from saved state.
        if (activity.isFinishing()) {
            CREATED.remove(id);
        }
        // With no activities left, the next resume records no background time.
        if (CREATED.size() == 0) {
            sLastPaused = 0;
        }
        // The top activity is cleared only here, not on pause, so after a pause it still returns
        // the paused activity.
        if (sTopActivity == activity) {
            sTopActivity = null;
        }

        log("Activity destroyed, count = " + CREATED.size() + ", finishing = "
                + activity.isFinishing());
    }

    /**
     * @return The top activity, {@code null} if app is inactive.
     */
    public static Activity getTopActivity() {
        return sTopActivity;
    }

    /**
     * @return True if provided activity is top activity (it is bind to current UI),
     * false if activity is background or inactive.
     */
    public static boolean isTopActivity(Activity activity) {
        return sTopActivity == activity;
    }

    /**
     * @return True if application was inactive (in background or not started at all) for
     * {@link #TIME_BEFORE_INACTIVE} or more before resuming. False if application is always active or
     * it was in background for less than {@link #TIME_BEFORE_INACTIVE}.
     */
    public static boolean isOpenedFromBackground() {
        return sTimeInBackground > 0;
    }

    /**
     * @return Same as {@link #isOpenedFromBackground()} but for custom time.
     */
    public static boolean isOpenedFromBackground(long thresholdInMs) {
        // Strictly greater. sTimeInBackground stays 0 for pauses under 2000 ms, so 1500 ms in
        // background returns false for any threshold of 0 or more.
        return sTimeInBackground > thresholdInMs;
    }

    /**
     * @return Time in ms app spent in background before the last resume, or 0 if it was not
     * opened from background.
     */
    public static long getTimeInBackground() {
        return sTimeInBackground;
    }

    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
    private static void log(@NonNull String message) {
        //noinspection ConstantConditions
        if (Core.config().DEBUG) {
            Log.d("TAG", message);
        }
    }

}
