/*
 * Robolectric tests of scan requests made by the page. QR scans start a scan intent and ask for
 * the camera, while sound reading and monitoring use FrameReceiver, fed here by hear, and ask for
 * the microphone. Results reach the page as scanResponse calls. Sound codes come from a reading
 * thread, so the tests poll lastUrl or the log rather than draining the looper once. sent counts
 * INFO entries in the activity's log to show that a call went out only once, and awaitStops counts
 * the monitor's stop entries.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quietmodem.Quiet.FrameReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private static void grant(String permission) {
        // The permission is marked as held by the application, so the screen's check passes
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static void hear(String code) {
        // The code is fed to FrameReceiver as UTF-8 bytes.
        FrameReceiver.hear(code.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits for the reading thread's answer to reach the page.
     */
    private static String awaitUrl(Page page, String expected) throws InterruptedException {
        // Polls up to 300 times, 20 ms apart, for about 6 s in all. lastUrl drains the looper on
        // each pass so posted results are applied. The last URL is returned even without a match,
        // so a failed assertion shows the actual value.
        for (int i = 0; i < 300 && !expected.equals(page.lastUrl()); i++) {
            Thread.sleep(20);
        }
        return page.lastUrl();
    }

    private static int sent(String call) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Dinect/MA")) {
            // Only INFO entries whose message equals the whole call are counted.
            count += item.type == Log.INFO && item.msg.equals(call) ? 1 : 0;
        }
        return count;
    }

    /**
     * Answers the screen's last permission request as the system would.
     */
    private static void answer(Page page, int result) {
        // The request code and permissions are taken from the last request so the result matches
        // it; the result array has a single entry.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        Page.idle();
    }

    @Test
    public void qrScanSendsTheScannedValueToThePage() {
        grant(Manifest.permission.CAMERA);
        Page page = Page.open();
        page.initWidget();
        shadowOf(page.activity).clearNextStartedActivities();

        page.bridge().scanRequest("card_qr");
        Intent scan = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));

        // A cancelled scan sends nothing, so the last load is still the initial page.
        page.activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("http://localhost:8080/", page.lastUrl());

        page.activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "a b&c").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scanned value is encoded before it is sent; the assertion fixes the exact escaped
        // form.
        assertEquals("javascript:scanResponse(\"card_qr\", \"a+b\\u002526c\")", page.lastUrl());

        // The bridge's scanResponse encodes too; a space becomes a plus sign.
        page.bridge().scanResponse("card_qr", "x y");
        assertEquals("javascript:scanResponse(\"card_qr\", \"x+y\")", page.lastUrl());
    }

    @Test
    public void qrScanAsksForTheCamera() {
        Page page = Page.open();
        shadowOf(page.activity).clearNextStartedActivities();

        page.bridge().scanRequest("card_qr");
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denied without a rationale flag gives the never-ask toast; with the flag set, the next
        // denial gives the denied toast.
        answer(page, DENIED);
        assertEquals(page.activity.getString(R.string.dialog_permission_camera_never_ask), ShadowToast.getTextOfLatestToast());

        page.bridge().scanRequest("card_qr");
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(page, DENIED);
        assertEquals(page.activity.getString(R.string.dialog_permission_camera_denied), ShadowToast.getTextOfLatestToast());

        page.bridge().scanRequest("card_qr");
        // Once the permission is granted and the request is answered, the scan intent starts.
        grant(Manifest.permission.CAMERA);
        answer(page, PackageManager.PERMISSION_GRANTED);
        assertEquals("QR_CODE", shadowOf(page.activity).getNextStartedActivity().getStringExtra("SCAN_FORMATS"));
    }

    @Test
    public void soundReadSendsTheCodeHeard() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        Page page = Page.open();
        page.initWidget();

        // The code is heard before the request is made, and the read still picks it up.
        hear("4815 16");
        page.bridge().scanRequest("card_sound");
        assertEquals("javascript:scanResponse(\"card_sound\", \"4815+16\")", awaitUrl(page, "javascript:scanResponse(\"card_sound\", \"4815+16\")"));

        // Nothing is heard this time. After 5.5 s the last load is the queued action's dispatch,
        // not a scanResponse.
        page.activity.call("HEARD");
        page.bridge().scanRequest("card_sound");
        Thread.sleep(5500);
        assertEquals("javascript:webviewDispatchAction(\"HEARD\")", page.lastUrl());
    }

    @Test
    public void soundMonitorSendsEachNewCodeOnceUntilStopped() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        Page page = Page.open();
        page.initWidget();

        page.bridge().scanRequest("monitor_true");
        // A1 is heard twice in a row but sent only once, and B2, a new code, is sent after it.
        hear("A1");
        hear("A1");
        hear("B2");
        String b2 = "javascript:scanResponse(\"monitor_true\", \"B2\")";
        assertEquals(b2, awaitUrl(page, b2));
        assertEquals(1, sent("javascript:scanResponse(\"monitor_true\", \"A1\")"));

        // monitor_false ends the monitor, which logs one stop, and a B2 heard afterwards is not
        // sent again.
        page.bridge().scanRequest("monitor_false");
        hear("B2");
        assertTrue(awaitStops(1));
        assertEquals(1, sent(b2));

        page.bridge().scanRequest("monitor_true");
        // Destroying the screen also ends a running monitor, which gives the second stop entry.
        page.controller.pause().stop().destroy();
        hear("C3");
        assertTrue(awaitStops(2));
    }

    /**
     * Waits until the monitor thread has ended the given number of times.
     */
    private static boolean awaitStops(long count) throws InterruptedException {
        boolean stopped = false;
        for (int i = 0; i < 300 && !stopped; i++) {
            Thread.sleep(20);
            // Only an exact match counts; once more stops have been logged than expected, it can
            // no longer match.
            stopped = ShadowLog.getLogsForTag("Dinect/QUIET").stream().filter(item -> item.msg.equals("QUIET_MONITOR_STOP")).count() == count;
        }
        return stopped;
    }

    @Test
    public void soundScanAsksForTheMicrophone() {
        Page page = Page.open();
        // Without the microphone permission, a sound scan asks for RECORD_AUDIO; with the
        // rationale flag set, a denial gives the denied toast.
        page.bridge().scanRequest("card_sound");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(page, DENIED);
        assertEquals(page.activity.getString(R.string.dialog_permission_audio_denied), ShadowToast.getTextOfLatestToast());

        page.bridge().scanRequest("monitor_true");
        // A monitor request denied without the rationale flag gives the never-ask toast.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answer(page, DENIED);
        assertEquals(page.activity.getString(R.string.dialog_permission_audio_never_ask), ShadowToast.getTextOfLatestToast());
    }
}
