/*
 * Checks under Robolectric that the app starts with its own application class, and that the main
 * activity's WebView loads the local base URL and exposes a JavaScript bridge named DinectSDK.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dm.dmbook5.app.DinectApplication;
import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.core.WebInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndLoadsBaseUrlWithBridge() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DinectApplication);
        // setup() takes the activity through create, start and resume, so the WebView has already
        // loaded its page when the shadow is read.
        DinectMainActivity<?> activity = Robolectric.buildActivity(DinectMainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("DinectSDK") instanceof WebInterface);
    }
}
