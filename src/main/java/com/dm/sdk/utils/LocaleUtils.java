/*
 * Picks the app's UI language from the device locale and applies it to a Context. getLocale
 * reduces the device language to one of three codes through a lookup table. onAttach passes that
 * code to setLocale, which builds the configured Context by one of two paths chosen by API level.
 * Both paths also replace the process-wide default Locale.
 */
package com.dm.sdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleUtils {

    private static final String FALLBACK_LOCALE = "en";
    private static final String TAG = "Dinect/LU";

    /**
     * Languages in RU map to "ru" and those in UK map to "uk"; any other language falls back to
     * "en", so "kk" gives "ru" and "de" gives "en".
     */
    private static final String[] RU = new String[]{"ab", "av", "az", "ba", "be", "ce", "cu", "cv", "hy", "ka", "kk", "kv", "ky", "mn", "os", "tg", "tk", "tt", "ug", "uz", "ru"};
    private static final String[] UK = new String[]{"uk"};

    private static LocaleUtils ourInstance = new LocaleUtils();
    private static Map<String, String> map = new HashMap<>();

    static {
        for (String lang : RU) {
            map.put(lang, "ru");
        }
        for (String lang : UK) {
            map.put(lang, "uk");
        }
    }

    public static LocaleUtils getInstance() {
        return ourInstance;
    }

    private LocaleUtils() {
    }

    public static @NonNull
    String getLocale() {
        String deviceLanguage;
        Locale currentLanguage;

        // From API 24 (N), the system locales are only logged and the first entry of the default
        // list is used; before that, the single configuration locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < locales.size(); i++) {
                Log.d(TAG, String.format("Locales: %s, %s", locales.get(i).getDisplayLanguage(), locales.get(i).getLanguage()));
            }
            currentLanguage = LocaleList.getDefault().get(0);
        } else {
            currentLanguage = Resources.getSystem().getConfiguration().locale;
        }
        // Only the language part is mapped, so uk_UA maps the same as uk.
        deviceLanguage = map(currentLanguage.getLanguage());
        Log.d(TAG, String.format("Locale [%s] mapped to [%s]", currentLanguage, deviceLanguage));
        return deviceLanguage;
    }

    private static @NonNull
    String map(String lang) {
        String mapped = map.get(lang);
        if (mapped == null) mapped = FALLBACK_LOCALE;
        return mapped;
    }

    /**
     * Callers must use the returned Context in place of the one passed in; from N on, only the
     * returned Context carries the locale.
     */
    public static Context onAttach(Context context) {
        String lang = getLocale();
        return setLocale(context, lang);
    }

    public static Context setLocale(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return updateResources(context, language);

        return updateResourcesLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // The given context is left untouched and a new one is returned with the configuration
        // applied.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        // The shared Resources configuration is changed in place, so the same context is returned.
        configuration.locale = locale;

        // setLayoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
