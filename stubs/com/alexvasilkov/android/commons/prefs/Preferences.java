/*
 * Stand-in for com.alexvasilkov.android.commons.prefs.Preferences (android-commons), which no
 * registry serves here. Only the members this app calls; it gives the app's default shared
 * preferences.
 */
package com.alexvasilkov.android.commons.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    private static SharedPreferences sPrefs;

    private Preferences() {
    }

    /**
     * Must be called once, with the application context, before prefs().
     */
    public static void init(Context context) {
        sPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences prefs() {
        if (sPrefs == null) {
            throw new IllegalStateException("Preferences.init(context) was not called");
        }
        return sPrefs;
    }
}
