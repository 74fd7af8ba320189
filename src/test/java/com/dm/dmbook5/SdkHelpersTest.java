/*
 * Robolectric tests of SDK helpers: Core setup checks, the WebView cache mode when offline, the
 * launcher and settings intents, shared library and WebView provider paths, and the activity's
 * animated starts and keyboard hiding. Several tests set up shadow state (network, installed
 * package, global setting, focus) before calling the helper they check.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.core.Core;
import com.dm.sdk.utils.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void setupNamesTheFirstUnsetValueAndKeepsTheConfig() {
        // The config in place before the failing setup, which must still be in place afterwards.
        Core.Config config = Core.config();
        try {
            // The builder never sets mainActivity, so init throws a NullPointerException naming
            // that value.
            Core.setup().applicationName("Other").icLauncher(R.mipmap.ic_launcher).init(app());
            fail();
        } catch (NullPointerException e) {
            assertEquals("Value for mainActivity was not set", e.getMessage());
        }
        assertSame(config, Core.config());
        // The failed setup leaves the earlier application name, not the one passed to the builder.
        assertEquals("Dinect", Core.config().APPLICATION_NAME);
    }

    @Test
    public void offlineThePageLoadsFromCacheOnly() {
        assertEquals(WebSettings.LOAD_DEFAULT, Page.open().webView().getSettings().getCacheMode());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app counts as offline. The cache mode is set when a page
        // opens, so a second page is opened.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(GeneralUtils.isOnline(app()));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, Page.open().webView().getSettings().getCacheMode());
    }

    @Test
    public void launcherAndSettingsAreFound() {
        assertEquals(DinectMainActivity.class.getName(), GeneralUtils.getLauncherActivity().getComponent().getClassName());

        GeneralUtils.openSettings();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        // The settings intent carries FLAG_ACTIVITY_NEW_TASK, which Android needs for a start from
        // the application context.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void sharedLibraryAndWebViewProviderPaths() {
        ApplicationInfo info = new ApplicationInfo();
        // Each call appends a path, and the order of the calls is kept.
        GeneralUtils.addSharedLibrary(info, "/a.apk");
        GeneralUtils.addSharedLibrary(info, "/b.apk");
        assertArrayEquals(new String[]{"/a.apk", "/b.apk"}, info.sharedLibraryFiles);

        // With no provider setting, a default system path is returned.
        assertEquals("/system/app/WebViewGoogle/WebViewGoogle.apk", GeneralUtils.getWebViewProviderApkPath(app()));
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.example.webview";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.sourceDir = "/data/app/webview.apk";
        // Once a package is installed and named in the webview_provider global setting, its
        // sourceDir is returned.
        shadowOf(app().getPackageManager()).installPackage(provider);
        Settings.Global.putString(app().getContentResolver(), "webview_provider", provider.packageName);
        assertEquals("/data/app/webview.apk", GeneralUtils.getWebViewProviderApkPath(app()));
    }

    @Test
    public void animatedStartsAndKeyboard() {
        Page page = Page.open();
        DinectMainActivity<?> activity = page.activity;
        Intent next = new Intent(Intent.ACTION_VIEW);

        // The intent is started as given, with the slide-to-left enter and exit animations, and
        // the screen keeps running.
        activity.startActivityWithAnimation(next);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
        assertEquals(R.anim.slide_to_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_to_left_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        assertFalse(activity.isFinishing());

        View field = activity.findViewById(R.id.fl_content);
        // The keyboard is shown for the focused view; hideKeyBoard hides it.
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.hideKeyBoard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The finishing variant starts the same intent and also finishes the screen.
        activity.startActivityWithAnimationAndFinish(next);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
