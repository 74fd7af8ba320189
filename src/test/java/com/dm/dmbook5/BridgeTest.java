/*
 * Robolectric tests of the bridge between the main screen and its page. Each test opens a fresh
 * Page helper. The tests check the app data initWidget hands the page, and how calls are queued or
 * dispatched as javascript: URLs. They also cover the setItem and getItem storage answers, which
 * links stay in the WebView or open outside, and the background and foreground signals on pause
 * and resume. Assertions read the last loaded URL, started intents, toasts, preferences and
 * AppState.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dm.dmbook5.db.DbHelper;
import com.dm.sdk.utils.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void handshakeGivesAppDataAndOpensThePageToCalls() throws Exception {
        Page page = Page.open();
        // A call made before initWidget sends nothing to the page, so the last URL is still the
        // start page.
        page.activity.call("EARLY");
        assertEquals("http://localhost:8080/", page.lastUrl());

        // initWidget returns the app data as a JSON string. With no location fix, latitude is the
        // string "null". With no push token, pushToken is empty. With no stored login, UserToken
        // is absent.
        JSONObject json = new JSONObject(page.initWidget());
        assertEquals("local-application-token", json.getString("appToken"));
        assertEquals("android", json.getJSONObject("os").getString("platform"));
        assertEquals("3.11.403", json.getJSONObject("hostApp").getString("version"));
        assertEquals("1.1.1", json.getString("SdkVersion"));
        assertEquals("null", json.getJSONObject("geo").getString("latitude"));
        assertEquals("en", json.getString("acceptLanguage"));
        assertEquals("UA-00000000-1", json.getString("GAId"));
        assertEquals("", json.getString("pushToken"));
        assertFalse(json.has("UserToken"));

        page.activity.call("LATE", "a\"b");
        // After the handshake, a call goes out at once. The action name and argument are
        // JSON-quoted, so the inner quote of a"b arrives escaped.
        assertEquals("javascript:webviewDispatchAction(\"LATE\", \"a\\\"b\")", page.lastUrl());
    }

    @Test
    public void legacyTokenMovesFromTheSessionTableToPreferences() throws Exception {
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("login", "anna");
        row.put("token", "legacy-token");
        db.insert("SESSION", null, row);

        Page page = Page.open();

        assertEquals("legacy-token", PreferenceManager.getDefaultSharedPreferences(page.activity)
                .getString("auth_token", null));
        // After the move the table row is gone, and the token sits in preferences under auth_token
        // and in initWidget's UserToken.
        assertNull(helper.getSession(db));
        assertEquals("legacy-token", new JSONObject(page.initWidget()).getString("UserToken"));
    }

    @Test
    public void setItemAndGetItemAnswerThePage() {
        Page page = Page.open();
        page.initWidget();

        // Each storage call answers with a javascript: URL naming the key. A key that was never
        // set answers with the string "null".
        page.bridge().setItem("card", "42 1");
        assertEquals("javascript:setItemResponse(\"card\", \"42 1\")", page.lastUrl());
        page.bridge().getItem("card");
        assertEquals("javascript:getItemResponse(\"card\", \"42 1\")", page.lastUrl());
        page.bridge().getItem("never");
        assertEquals("javascript:getItemResponse(\"never\", \"null\")", page.lastUrl());
    }

    @Test
    public void linksOutsideTheMasksAndMailOpenOutside() {
        Page page = Page.open();
        WebView webView = page.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(page.activity).clearNextStartedActivities();

        // A URL under the local page returns false and stays in the WebView without starting
        // anything. Other https links, mail links and unknown schemes return true and are handed
        // to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/offers"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/rules"));
        Intent outside = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/rules", outside.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@localhost"));
        assertEquals("mailto:support@localhost", shadowOf(page.activity).getNextStartedActivity().getDataString());

        // Having the host text in the path does not make a link local.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/localhost"));
        assertEquals("https://example.org/localhost", shadowOf(page.activity).getNextStartedActivity().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // With checkActivities on, starting an activity that nothing resolves throws. The unknown
        // scheme still returns true, so that failure does not reach the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:card"));
    }

    @Test
    public void otherCallsReachThePageOrTheScreen() {
        Page page = Page.open();
        page.initWidget();

        page.bridge().showToast("Saved");
        Page.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        page.activity.changeSettings("{\"pushToken\":\"t%1\"}");
        assertEquals("javascript:changeSettings({\"pushToken\":\"t\\u00251\"})", page.lastUrl());
        page.activity.changeSettings("{not json");
        assertEquals("javascript:changeSettings({\"pushToken\":\"t\\u00251\"})", page.lastUrl());

        // The provider name is sent quoted and its data as a raw JSON object.
        page.activity.loginOauth("vk", "{\"access\":\"abc\"}");
        assertEquals("javascript:loginOauth(\"vk\",{\"access\":\"abc\"})", page.lastUrl());

        // destroy, called from the page, finishes the activity.
        page.bridge().destroy();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePageAndAppState() {
        Page page = Page.open();
        page.initWidget();

        page.controller.pause();
        assertEquals("javascript:webviewDispatchAction(\"APP_GO_BACKGROUND\")", page.lastUrl());
        // After one second in the background, resuming does not count as opened from background;
        // after two seconds it does. The threshold lies between those.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.controller.resume();
        assertEquals("javascript:webviewDispatchAction(\"APP_GO_FOREGROUND\")", page.lastUrl());
        assertTrue(AppState.isTopActivity(page.activity));
        assertFalse(AppState.isOpenedFromBackground());

        page.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page.controller.resume();
        assertTrue(AppState.isOpenedFromBackground());
    }
}
