/*
 * Holds SDK-wide static state: the application context, an immutable configuration, a leak watcher
 * and an analytics tracker created on first use. A caller gets a builder from setup(), sets every
 * field and calls init(application). The builder checks each field, builds a Config and hands it
 * to the private init. That init stores the context and config, passes the context to Events,
 * AppState and Preferences, then picks a leak watcher from the DEBUG flag. The accessors just
 * return the statics, so before init they return null despite their @NonNull marks.
 */
package com.dm.sdk.core;

import android.app.Application;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.alexvasilkov.android.commons.prefs.Preferences;
import com.dm.sdk.logic.eventbus.Events;
import com.dm.sdk.utils.AppState;
import com.dm.sdk.utils.GoogleAnalyticsUtils;
import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class Core {

    // class variables //

    private static Context sApplicationContext;
    /**
     * Replaced by a new Config on each successful builder init; never changed anywhere else.
     */
    private static Config sConfig;
    /**
     * Stays null when init returns early inside the LeakCanary analyzer process.
     */
    private static RefWatcher sRefWatcher;
    /**
     * Null until the first tracker() call; after that the same instance is returned.
     */
    private static Tracker sTracker;

    // constructor //

    private Core() {
        // Throwing here means even a reflective constructor call cannot produce an instance, so
        // all access goes through the static members.
        throw new AssertionError("Error Core constructor call.");
    }

    // methods //

    public static ConfigBuilder setup() {
        return new ConfigBuilder();
    }

    /**
     * Context and config are stored first, so the helpers called below can already read them
     * through Core.
     */
    private static void init(@NonNull Application context, @NonNull Config config) {
        sApplicationContext = context;
        sConfig = config;
        // Core.context() reads sApplicationContext, so this call must stay after the assignment
        // above or Events would receive null.
        Events.setAppContext(Core.context());
        AppState.init(context);
        Preferences.init(sApplicationContext);
        if (LeakCanary.isInAnalyzerProcess(context)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        // Outside the analyzer process a watcher is always assigned: debug(true) installs
        // LeakCanary, debug(false) uses the disabled instance, so refWatcher() is non-null here
        // either way.
        if (sConfig.DEBUG) {
            sRefWatcher = LeakCanary.install(context);
        } else {
            sRefWatcher = RefWatcher.DISABLED;
        }
    }

    @NonNull
    public static Context context() {
        return sApplicationContext;
    }

    @NonNull
    public static Config config() {
        return sConfig;
    }

    @NonNull
    public static RefWatcher refWatcher() {
        return sRefWatcher;
    }

    @NonNull
    public static synchronized Tracker tracker() {
        // The method is synchronized, so two threads making the first call together still create
        // only one tracker.
        if (sTracker == null) {
            sTracker = GoogleAnalyticsUtils.createTrackerInstance();
        }
        return sTracker;
    }

    // nested classes //

    public final static class ConfigBuilder {
        private String applicationName;
        private Class mainActivity;
        private int icLauncher;
        private String applicationId;
        private String applicationVersionName;
        private int applicationVersionCode;
        private String flavor;
        private boolean debug;
        private String[] webMasks;
        private String applicationToken;
        private String baseUrl;
        private String supportEmailAddress;
        private String googleAnalyticsId;
        private String pushSenderId;
        private String deviceModel;
        private String androidVersion;

        private ConfigBuilder() {
        }

        public ConfigBuilder mainActivity(@NonNull Class mainActivity) {
            this.mainActivity = mainActivity;
            return this;
        }

        public ConfigBuilder applicationName(@NonNull String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public ConfigBuilder icLauncher(@DrawableRes int icLauncher) {
            this.icLauncher = icLauncher;
            return this;
        }

        public ConfigBuilder applicationId(@NonNull String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public ConfigBuilder applicationVersionName(@NonNull String applicationVersionName) {
            this.applicationVersionName = applicationVersionName;
            return this;
        }

        public ConfigBuilder applicationVersionCode(int applicationVersionCode) {
            this.applicationVersionCode = applicationVersionCode;
            return this;
        }

        public ConfigBuilder flavor(@NonNull String flavor) {
            this.flavor = flavor;
            return this;
        }

        public ConfigBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ConfigBuilder webMasks(String[] webMasks) {
            this.webMasks = webMasks;
            return this;
        }

        public ConfigBuilder applicationToken(@NonNull String applicationToken) {
            this.applicationToken = applicationToken;
            return this;
        }

        public ConfigBuilder baseUrl(@NonNull String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public ConfigBuilder supportEmailAddress(@NonNull String supportEmailAddress) {
            this.supportEmailAddress = supportEmailAddress;
            return this;
        }

        public ConfigBuilder googleAnalyticsId(@NonNull String googleAnalyticsId) {
            this.googleAnalyticsId = googleAnalyticsId;
            return this;
        }

        public ConfigBuilder pushSenderId(@NonNull String pushSenderId) {
            this.pushSenderId = pushSenderId;
            return this;
        }

        public ConfigBuilder deviceModel(@NonNull String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public ConfigBuilder androidVersion(@NonNull String androidVersion) {
            this.androidVersion = androidVersion;
            return this;
        }

        public void init(@NonNull Application application) {

            // A missing field throws NullPointerException naming that field, and this happens
            // before Core.init runs, so no static state is touched on failure.
            check(applicationName, "applicationName");
            check(mainActivity, "mainActivity");
            // An int or boolean is autoboxed to a non-null object, so the checks for icLauncher,
            // applicationVersionCode and debug never throw; if unset they stay 0 or false.
            check(icLauncher, "icLauncher");
            check(applicationId, "applicationId");
            check(applicationVersionName, "applicationVersionName");
            check(applicationVersionCode, "applicationVersionCode");
            check(flavor, "flavor");
            check(debug, "debug");
            check(webMasks, "webMasks");
            check(applicationToken, "applicationToken");
            check(baseUrl, "baseUrl");
            check(supportEmailAddress, "supportEmailAddress");
            check(googleAnalyticsId, "googleAnalyticsId");
            check(pushSenderId, "pushSenderId");
            check(deviceModel, "deviceModel");
            check(androidVersion, "androidVersion");

            // Config copies the builder's values at this moment, so later setter calls on this
            // builder don't change the stored config.
            Core.init(application, new Config(this));
        }

        /**
         * Takes Object so that both references and autoboxed primitives go through one null test.
         */
        private void check(Object field, @NonNull String fieldName) {
            if (field == null) {
                throw new NullPointerException("Value for " + fieldName + " was not set");
            }
        }
    }

    /**
     * Read-only snapshot of the builder, exposed as public final fields. WEB_MASKS holds the
     * builder's own array reference, so its elements can still be changed.
     */
    public final static class Config {
        public final String DINECT_SDK_VERSION;
        public final String APPLICATION_NAME;
        public final Class MAIN_ACTIVITY;
        public final int IC_LAUNCHER;
        public final String APPLICATION_ID;
        public final String APPLICATION_VERSION_NAME;
        /**
         * Declared long while the builder holds an int, so the value is widened on assignment; for
         * example, 42 becomes 42L.
         */
        public final long APPLICATION_VERSION_CODE;
        public final String FLAVOR;
        public final boolean DEBUG;
        public final String[] WEB_MASKS;
        public final String APPLICATION_TOKEN;
        public final String BASE_URL;
        public final String SUPPORT_EMAIL_ADDRESS;
        public final String GOOGLE_ANALYTICS_ID;
        public final String PUSH_SENDER_ID;
        public final String DEVICE_MODEL;
        public final String ANDROID_VERSION;

        private Config(@NonNull ConfigBuilder builder) {
            // Fixed in code rather than taken from the builder, so every Config carries the same
            // value.
            DINECT_SDK_VERSION = "1.1.1";
            APPLICATION_NAME = builder.applicationName;
            MAIN_ACTIVITY = builder.mainActivity;
            IC_LAUNCHER = builder.icLauncher;
            APPLICATION_ID = builder.applicationId;
            APPLICATION_VERSION_NAME = builder.applicationVersionName;
            APPLICATION_VERSION_CODE = builder.applicationVersionCode;
            FLAVOR = builder.flavor;
            DEBUG = builder.debug;
            WEB_MASKS = builder.webMasks;
            APPLICATION_TOKEN = builder.applicationToken;
            BASE_URL = builder.baseUrl;
            SUPPORT_EMAIL_ADDRESS = builder.supportEmailAddress;
            GOOGLE_ANALYTICS_ID = builder.googleAnalyticsId;
            PUSH_SENDER_ID = builder.pushSenderId;
            DEVICE_MODEL = builder.deviceModel;
            ANDROID_VERSION = builder.androidVersion;
        }
    }
}
