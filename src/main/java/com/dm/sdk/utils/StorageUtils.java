/*
 * Stores app and user data in shared preferences and builds the device payload.
 * getApplicationAndPhoneData combines config values with the stored location, auth token and push
 * token into one JSON string, and updateLocation supplies its geo values. getUserData and
 * saveUserData store any object as Gson JSON, keyed by its class's simple name.
 */
package com.dm.sdk.utils;

import android.location.Location;
import android.support.annotation.NonNull;

import com.alexvasilkov.android.commons.prefs.Preferences;
import com.dm.sdk.core.Core;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageUtils {

    private static final Gson GSON = new GsonBuilder().create();

    private StorageUtils() {
        throw new AssertionError("Not allowed constructor call");
    }

    public static String getApplicationAndPhoneData() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appToken", Core.config().APPLICATION_TOKEN);

        JSONObject os = new JSONObject();
        os.put("platform", "android");
        os.put("version", Core.config().ANDROID_VERSION);
        json.put("os", os);

        JSONObject hostApp = new JSONObject();
        hostApp.put("id", Core.config().APPLICATION_ID);
        hostApp.put("name", Core.config().APPLICATION_NAME);
        // Joins the version name and code with a dot: name 1.2 and code 34 give 1.2.34.
        hostApp.put("version", Core.config().APPLICATION_VERSION_NAME
                + "." + Core.config().APPLICATION_VERSION_CODE);
        json.put("hostApp", hostApp);

        json.put("SdkVersion", Core.config().DINECT_SDK_VERSION);

        JSONObject geo = new JSONObject();
        // Until updateLocation has run, both coordinates are the four-letter text null, not a JSON
        // null.
        geo.put("latitude", Preferences.prefs().getString("latitude", "null"));
        geo.put("longitude", Preferences.prefs().getString("longitude", "null"));
        json.put("geo", geo);

        json.put("acceptLanguage", LocaleUtils.getLocale());
        json.put("GAId", Core.config().GOOGLE_ANALYTICS_ID);
        // With no saved auth token, putting null removes the key, so UserToken is absent from the
        // output; pushToken instead defaults to an empty string.
        json.put("UserToken", Preferences.prefs().getString("auth_token", null));
        json.put("pushToken", Preferences.prefs().getString("pushToken", ""));
        return json.toString();
    }

    public static void updateLocation(Location location) {
        // Each coordinate is stored as decimal text by its own asynchronous apply.
        Preferences.prefs().edit().putString("latitude", String.valueOf(location.getLatitude())).apply();
        Preferences.prefs().edit().putString("longitude", String.valueOf(location.getLongitude())).apply();
    }

    public static void saveCurrentLanguage(@NonNull String language) {
        Preferences.prefs().edit().putString("current_accept_language", language).apply();
    }

    public static <T> T getUserData(@NonNull Class<T> clazz) {

        // Keyed by simple class name, so classes with the same simple name in different packages
        // share one entry; returns null when nothing is saved.
        String saved = Preferences.prefs().getString(clazz.getSimpleName(), null);
        if (saved == null) {
            return null;
        }
        return GSON.fromJson(saved, clazz);
    }

    public static <T> void saveUserData(@NonNull T data) {

        Preferences.prefs().edit()
                .putString(data.getClass().getSimpleName(), GSON.toJson(data))
                .apply();
    }

    public static boolean isInitWidgetCalled() {
        return Preferences.prefs().getBoolean("is_init_widget_called", false);
    }

    public static void saveIsInitWidgetCalled(boolean isInitWidgetCalled) {
        Preferences.prefs().edit().putBoolean("is_init_widget_called", isInitWidgetCalled).apply();
    }
}
