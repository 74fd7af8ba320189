/*
 * Sets up the app process. attachBaseContext wraps the context with the locale from LocaleUtils.
 * On Android N and newer, onCreate adds the WebView provider APK path to this app's shared library
 * list. It then configures the SDK core through a builder, feeding it the app identity, values
 * from string resources and device details, and finishes with init(this).
 */
package com.dm.dmbook5.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dm.dmbook5.R;
import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.core.Core;
import com.dm.sdk.utils.GeneralUtils;
import com.dm.sdk.utils.LocaleUtils;

public class DinectApplication extends Application {

    private static final String TAG = "Dinect/App";

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here means later resource lookups, including the getString
        // calls in onCreate, go through the context that LocaleUtils returned.
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The shared library change runs only from API 24 (N) upward. Older devices skip it and go
        // straight to the core setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Try modify system shared library array");
            String webViewProviderApkPath = GeneralUtils.getWebViewProviderApkPath(getApplicationContext());
            Log.d(TAG, String.format("webview_provider: %s, try add it to sharedLibraries", webViewProviderApkPath));
            GeneralUtils.addSharedLibrary(getApplicationInfo(), webViewProviderApkPath);
            Log.d(TAG, "Success...");
        }

        // The builder ends with init(this), after every value has been set. webMasks splits one
        // comma-separated resource string, so "a,b" becomes two masks.
        Core.setup()
                .applicationName(getString(R.string.app_name))
                .mainActivity(DinectMainActivity.class)
                .icLauncher(R.mipmap.ic_launcher)
                .applicationId("com.dinect.mysport")
                .applicationVersionName("3.11")
                .applicationVersionCode(403)
                .flavor("app")
                .debug(false)
                .webMasks(getString(R.string.web_masks).split(","))
                .applicationToken(getString(R.string.application_token))
                .baseUrl(getString(R.string.base_url))
                .supportEmailAddress(getString(R.string.support_email))
                .googleAnalyticsId(getString(R.string.ga_id))
                .pushSenderId(getString(R.string.push_sender_id))
                .deviceModel(Build.MODEL)
                .androidVersion(Build.VERSION.RELEASE)
                .init(this);
    }

}
