/*
 * Robolectric tests of the device features the main screen relies on. They cover the first
 * location fix reaching initWidget, the location permission's rationale and denial toasts, and the
 * mapping of the device language. They also cover the file chooser with camera and gallery, its
 * camera permission and its state after re-creation, and screen tracking on a single analytics
 * tracker. Most tests first prepare the shadowed device, then open a fresh Page helper and drive
 * it through shadows of the activity, WebView and system services.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.dm.sdk.core.Core;
import com.dm.sdk.utils.GoogleAnalyticsUtils;
import com.dm.sdk.utils.LocaleUtils;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The device's media provider, for the scan that hands the camera a content Uri for its file.
     */
    private static class MediaScanner extends ContentProvider {
        /**
         * Every call, whatever its method, returns a bundle holding one content Uri under
         * EXTRA_STREAM. The other operations return null or zero.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The Robolectric application, whose shadow grants permissions and holds the package manager
     * setup.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstLocationFixGoesToInitWidget() throws Exception {
        // Permission is granted before the page opens, so the screen can register for location
        // updates at start. The fix is then delivered through the shadowed LocationManager.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Page page = Page.open();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);

        shadowOf(manager).simulateLocation(fix);
        Page.idle();

        JSONObject geo = new JSONObject(page.initWidget()).getJSONObject("geo");
        assertEquals("55.75", geo.getString("latitude"));
        assertEquals("37.62", geo.getString("longitude"));
        // No listener is left after the first fix, so location is requested only once per page.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationPermissionIsExplainedAndItsDenialShown() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // With the rationale flag set, opening the page shows an AlertDialog with the location
        // rationale before any request. Its positive button then makes the request.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        Page page = Page.open();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.activity.getString(R.string.dialog_permission_location_rationale),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(location, request.requestedPermissions[0]);

        // The same denial gives two different toasts. While the rationale flag is set it shows the
        // plain denial text. Once the flag is cleared it shows the never-ask text.
        int[] denied = {PackageManager.PERMISSION_DENIED};
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(page.activity.getString(R.string.dialog_permission_location_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(page.activity.getString(R.string.dialog_permission_location_never_ask), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "kk")
    public void deviceLanguageIsMappedForTheAppAndThePage() throws Exception {
        Page page = Page.open();
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", new JSONObject(page.initWidget()).getString("acceptLanguage"));
        assertEquals("ru", LocaleUtils.onAttach(app().getBaseContext()).getResources().getConfiguration()
                .getLocales().get(0).getLanguage());

        // getLocale keeps uk, while German falls back to en.
        Locale.setDefault(new Locale("uk"));
        assertEquals("uk", LocaleUtils.getLocale());
        Locale.setDefault(Locale.GERMAN);
        assertEquals("en", LocaleUtils.getLocale());
    }

    @Test
    public void fileChooserOffersCameraAndGalleryAndAnswersThePage() {
        // Camera permission, a resolvable capture activity and a media provider are all set up
        // before the page opens. That lets the chooser offer the camera next to the gallery.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        MediaScanner scanner = new MediaScanner();
        scanner.attachInfo(app(), media);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
        Page page = Page.open();
        WebView webView = page.webView();
        shadowOf(page.activity).clearNextStartedActivities();
        // answers[0] collects the picked and captured files, and answers[1] the cancelled one.
        // answers[1] is pre-filled with an empty array so that a null answer shows.
        final Uri[][] answers = new Uri[2][];
        Uri picked = Uri.parse("content://media/external/images/1");

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answers[0] = uris, null));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answers[0] = uris, null);
        // An OK result without data counts as a camera shot. It answers with a file Uri whose last
        // segment starts with userpic.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("file", answers[0][0].getScheme());
        assertTrue(answers[0][0].getLastPathSegment().startsWith("userpic"));

        ValueCallback<Uri[]> cancelled = uris -> answers[1] = uris;
        answers[1] = new Uri[0];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cancelled, null);
        // A cancelled result still answers the callback, with null.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(answers[1]);
    }

    @Test
    public void fileChooserAsksForTheCamera() {
        Page page = Page.open();
        WebView webView = page.webView();
        // Without camera permission the chooser returns false and requests the permission, with
        // request code 233.
        assertEquals(false, shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, null));
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(233, request.requestCode);

        // A denial and a grant each show their own toast.
        page.activity.onRequestPermissionsResult(233, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(page.activity.getString(R.string.dialog_permission_camera), ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        page.activity.onRequestPermissionsResult(233, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(page.activity.getString(R.string.dialog_permission_camera_granter), ShadowToast.getTextOfLatestToast());

        // After recreate, the restored WebView's chooser opens, because the permission granted
        // above is still held by the application.
        page.controller.recreate();
        WebView restored = Page.of(page.controller).restoredWebView();
        assertTrue(shadowOf(restored).getWebChromeClient().onShowFileChooser(restored, uris -> { }, null));
    }

    @Test
    public void screensAreTrackedOnOneTracker() {
        // trackScreen sends a screenview hit carrying the screen name and the configured tracking
        // id. Core.tracker returns the same instance on each call, so the hit is read from it.
        GoogleAnalyticsUtils.trackScreen("About");
        Tracker tracker = Core.tracker();
        assertSame(tracker, Core.tracker());
        Map<String, String> hit = tracker.getHits().get(0);
        assertEquals("screenview", hit.get("hitType"));
        assertEquals("About", hit.get("screenName"));
        assertEquals("UA-00000000-1", hit.get("trackingId"));
    }
}
