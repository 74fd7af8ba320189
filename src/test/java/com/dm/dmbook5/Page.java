package com.dm.dmbook5;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.core.DinectWebInterface;
import com.dm.sdk.ui.fragments.WebViewFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the page: starts the app's screen as Android would and calls the bridge that
 * WebViewFragment registered as "DinectSDK", reading back the URLs loaded into the WebView.
 */
final class Page {

    final ActivityController<DinectMainActivity> controller;
    final DinectMainActivity<?> activity;

    private Page(ActivityController<DinectMainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Page open() {
        return new Page(Robolectric.buildActivity(DinectMainActivity.class).setup());
    }

    static Page open(Intent intent) {
        return new Page(Robolectric.buildActivity(DinectMainActivity.class, intent).setup());
    }

    /**
     * The screen that the controller holds now, as after a re-creation.
     */
    static Page of(ActivityController<DinectMainActivity> controller) {
        return new Page(controller);
    }

    /**
     * The WebView of the fragment that the app sends its calls to.
     */
    WebView webView() {
        return activity.getSupportFragmentManager().findFragmentByTag("main_fragment").getView().findViewById(R.id.webView);
    }

    /**
     * The WebView of the fragment that the system restored on a re-creation, beside the new one.
     */
    WebView restoredWebView() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof WebViewFragment && fragment != fragments.findFragmentByTag("main_fragment")) {
                return fragment.getView().findViewById(R.id.webView);
            }
        }
        return null;
    }

    DinectWebInterface bridge() {
        return (DinectWebInterface) shadowOf(webView()).getJavascriptInterface("DinectSDK");
    }

    /**
     * The page's handshake; the app is ready for the page's calls after it.
     */
    String initWidget() {
        String json = bridge().initWidget();
        idle();
        return json;
    }

    String lastUrl() {
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
