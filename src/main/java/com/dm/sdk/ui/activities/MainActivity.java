/*
 * Hosts the SDK's web page in a WebViewFragment tagged "main_fragment" and acts as the native side
 * of its bridge. Calls arriving through WebViewInterface store preferences, track login, scan QR
 * codes or read ultrasonic frames with the Quiet receiver. Every answer goes back as a
 * "javascript:" URL that loadUrlInWebFragment posts to the main thread. Answers reach the page
 * only after initWidget has set the stored init flag, which onCreate clears, and while the
 * fragment is present. Location, camera and microphone access go through the generated
 * MainActivityPermissionsDispatcher, and onDestroy stops location updates, the monitor loop and
 * the receiver.
 */
package com.dm.sdk.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.alexvasilkov.android.commons.prefs.Preferences;
import com.dm.sdk.R;
import com.dm.sdk.core.Core;
import com.dm.sdk.core.WebInterface;
import com.dm.sdk.core.WebViewInterface;
import com.dm.sdk.data.UserData;
import com.dm.sdk.logic.eventbus.Event;
import com.dm.sdk.logic.eventbus.Events;
import com.dm.sdk.logic.inject.InjectSavedState;
import com.dm.sdk.ui.fragments.WebViewFragment;
import com.dm.sdk.utils.StorageUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.quietmodem.Quiet.FrameReceiver;
import org.quietmodem.Quiet.FrameReceiverConfig;
import org.quietmodem.Quiet.ModemException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity
        implements WebViewInterface, LocationListener {

    /*
     * Quiet constants
     */
    private static final String QUIET_TAG = "Dinect/QUIET";
    /**
     * Size of the buffer each quietRead allocates. Only the byte count the receiver reports is
     * decoded from it.
     */
    private static final int QUIET_BUFFER_SIZE = 1024;

    /*
     * Quiet helpful defs
     */
    private FrameReceiverConfig receiverConfig = null;
    /**
     * Created lazily, once, by initQuiet and shared by single reads and the monitor thread. It is
     * closed in onDestroy and stays null if creation failed.
     */
    private FrameReceiver receiver = null;
    /**
     * Read by the monitor thread and written from the UI thread. Being atomic, a clear from
     * quietMonitoringStop or onDestroy is seen by the loop.
     */
    final AtomicBoolean quietMonitor = new AtomicBoolean(false);
    /**
     * A one-element array so the anonymous thread can update it. It lives as long as the screen,
     * so after a monitor restart a value already sent is not sent again until a different one
     * arrives in between.
     */
    final String[] quietLastRead = new String[1];
	/**
	 * The last operation passed to scanRequest. onActivityResult reuses it as the operation name
	 * when it reports a QR result.
	 */
	private String scanRequest = null;
	private static final int QUIET_TIMEOUT = 5;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "Dinect/MA";
    /**
     * onRequestPermissionsResult answers this request code itself with a toast instead of handing
     * it to the dispatcher.
     */
    public static final int WEBVIEW_CAMERA_REQUEST_CODE = 233;
    /**
     * Created in setupFcmPushes, registered in onResume and unregistered in onPause, so it only
     * hears broadcasts while the screen is resumed.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Stays null until setupLocation runs with permission; onDestroy checks for that.
     */
    private LocationManager mLocationManager;

    /**
     * Set by loginComplete and cleared by logoutComplete. The injector saves and restores it
     * across re-creation, as it does mPush.
     */
    @InjectSavedState protected boolean mIsLoggedIn = false;
    /**
     * Push payload from the launching intent. initWidget forwards it to the page and
     * getPushNotification returns it; pushes arriving later through onNewIntent do not replace it.
     */
    @InjectSavedState protected String mPush = null;


    /**
     * Limits the scanner started by qrScannerInit to QR codes.
     */
    static final Collection<String> CODE_TYPES = list("QR_CODE");

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_without_navigation_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push is stored before the fragment is added so that initWidget can forward it. The
        // init flag is cleared last on every creation, so calls to the page wait until this page
        // calls initWidget.
        savePushIfApplicationOpenFromNotification();
        setupMainFragment();
        setupFcmPushes();
        // The generated dispatcher calls setupLocation when permission is held; otherwise it asks
        // for it, showing the rationale dialog when needed.
        MainActivityPermissionsDispatcher.setupLocationWithPermissionCheck(this);
        StorageUtils.saveIsInitWidgetCalled(false);
    }

    private void savePushIfApplicationOpenFromNotification() {
        if(getIntent().hasExtra("push")) {
            mPush = getIntent().getStringExtra("push");
        }
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    protected void setupMainFragment() {
        // The tag "main_fragment" is how isWebViewLoaded and loadUrlInWebFragment find the
        // fragment later.
        getSupportFragmentManager().
                beginTransaction().
                add(R.id.fl_content, createWebViewFragment(), "main_fragment").
                commit();
    }

    /**
     * Protected so a subclass can supply another fragment. The fragment gets a WebInterface bound
     * to this screen and starts at the configured BASE_URL.
     */
    protected WebViewFragment createWebViewFragment() {
        return WebViewFragment.createInstance(
                this,
                new WebInterface(this),
                Core.config().BASE_URL);
    }

    private void setupFcmPushes() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only logs whether the stored flag "is_token_send_to_server" is true when the
                // broadcast arrives; nothing else reacts to it.
                boolean isTokenSendToServer = Preferences.prefs()
                        .getBoolean("is_token_send_to_server", false);
                if(isTokenSendToServer) {
                    Log.i(TAG, "Token was sent");
                } else {
                    Log.i(TAG, "Error. Token wasn't sent");
                }
            }
        };
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    protected void setupLocation() {
        //noinspection ResourceType
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are asked for updates with zero time and distance limits. Whichever
        // reports first triggers onLocationChanged, which removes all updates, so one fix is
        // stored.
        if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    protected void showRationaleForLocation(final PermissionRequest request) {
        // Only the positive button lets the permission request go ahead; the dialog offers no
        // other button.
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_permission_location_rationale)
                .setPositiveButton(R.string.dialog_permission_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.proceed();
                            }
                        })
                .show();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    protected void showDeniedForLocation() {
        Toast.makeText(this, R.string.dialog_permission_location_denied, Toast.LENGTH_LONG).show();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    protected void showNeverAskForLocation() {
        Toast.makeText(this, R.string.dialog_permission_location_never_ask, Toast.LENGTH_LONG).show();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
         @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera requests made for the web view are answered here with a toast. Every other code
        // goes to the dispatcher, which calls the annotated location, camera or audio methods.
        if (requestCode == WEBVIEW_CAMERA_REQUEST_CODE) {
            if (!PermissionUtils.hasSelfPermissions(this,
                    Manifest.permission.CAMERA)) {
                Toast.makeText(this, R.string.dialog_permission_camera,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.dialog_permission_camera_granter,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            MainActivityPermissionsDispatcher.onRequestPermissionsResult(this,
                    requestCode, grantResults);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the updates after the first fix makes location a one-shot read per
        // setupLocation call.
        StorageUtils.updateLocation(location);
        mLocationManager.removeUpdates(this);
        Log.d(TAG, "Location = " + location.getLatitude() + " " + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A push received while the screen is running is shown at once rather than stored. If the
        // page is not ready, showPushNotification drops it.
        if (intent.hasExtra("push")) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                showPushNotification(bundle.getString("push"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("is_gcm_registration_complete"));
        // Tells the page APP_GO_FOREGROUND on each resume; onPause sends the matching background
        // call.
        setVisible();
    }


    protected void loadUrlInWebFragment(@NonNull final String url) {
        try {
            // Readiness is checked on the calling thread, which may be a Quiet worker thread. The
            // load itself is posted to the main looper because a WebView is driven from the UI
            // thread.
            if (isWebViewLoaded()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebViewFragment fr = (WebViewFragment) getSupportFragmentManager().
                                findFragmentByTag("main_fragment");
                        // A screen destroyed meanwhile, as on re-creation, has no fragment left.
                        if (fr != null) {
                            fr.loadUrl(url);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected boolean isWebViewLoaded() {
        // Both conditions are needed: the page must have called initWidget, and the fragment must
        // still be attached under its tag.
        return StorageUtils.isInitWidgetCalled()
                && getSupportFragmentManager().findFragmentByTag("main_fragment") != null;
    }

    @Override
    protected void onPause() {
        // The broadcast receiver is unregistered before super.onPause, mirroring its registration
        // after super.onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        setInvisible();
    }

    @Override
    protected void onDestroy() {
        // Neither the location updates nor the monitor loop outlive this screen, and the
        // microphone is released.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        quietMonitor.set(false);
        if (receiver != null) {
            receiver.close();
        }
        super.onDestroy();
    }

    @Events.Receiver(keys = "change_push_token")
    private void onChangeTokenReceived(Event event) {
        // The token is always stored under "pushToken", even when the page is not ready yet. For a
        // token abc the page receives javascript:changeSettings({"pushToken":"abc"}).
        String token = (String) event.getData();
        Preferences.prefs().edit().putString("pushToken", token).apply();
        try {
            if(isWebViewLoaded()) {
                JSONObject object = new JSONObject();
                object.put("pushToken", token);
                changeSettings(object.toString());
            } else {
                Log.w(TAG, "CHANGE_PUSH_TOKEN: Call changeSettings before widgets initialized.");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Catch exception while send push token, reason: " + e.getMessage(), e);
        }
    }

    @Override
    public void getTokenOauth(String token) {
        Log.d(TAG, "Get token oauth");
    }

    @Override
    public String initWidget() {
        try {
            // Returns the application and phone data JSON to the page. The init flag is set before
            // the stored push is shown, so isWebViewLoaded can pass for it. On a JSONException the
            // result is null and the flag stays unset.
            String resultJson = StorageUtils.getApplicationAndPhoneData();
            StorageUtils.saveIsInitWidgetCalled(true);
            Log.i(TAG, "Init widget: " + resultJson);
            if(mPush != null) {
                showPushNotification(mPush);
            }
            return resultJson;
        } catch (JSONException e) {
            Log.e(TAG, "Catch exception while get application data, reason: " +e.getMessage(),e);
        }
        return null;
    }

    @Override
    public void loginComplete(String userData) {
        Log.i(TAG, "Login complete: " + userData);
        JSONObject userDataJson = null;
        try {
            // Only the "name" field is read. If it is missing or the text is not a JSON object,
            // the error is logged and mIsLoggedIn keeps its old value.
            userDataJson = new JSONObject(userData);
            final UserData result = new UserData(
                    userDataJson.getString("name"),
                    null);
            StorageUtils.saveUserData(result);
            mIsLoggedIn = true;
        } catch (JSONException e) {
            Log.e(TAG, "JSONException in MainActivity, reason: " + e.getMessage(), e);
        }

    }

    @Override
    public void profileUpdate(String userData) {
        Log.i(TAG, "Profile update");
        // Reuses loginComplete, so a profile update also marks the user as logged in.
        loginComplete(userData);
    }

    @Override
    public void logoutComplete() {
        Log.i(TAG, "Logout complete");
        // Stored user data is replaced with the null user data rather than removed.
        StorageUtils.saveUserData(UserData.createNullUserData());
        mIsLoggedIn = false;
    }

    @Override
    public String getPushNotification() {
        Log.i(TAG, "Get push notification");
        return mPush;
    }

    @Override
    public void loginOauth(@NonNull String social, @NonNull String token) {
        Log.i(TAG, "LoginOauth : (\""+social+"\")");
        if (isWebViewLoaded()) {
            try {
                // The network name is sent as a quoted string, while the token is parsed as a JSON
                // value. A token that does not parse is logged and nothing is sent.
                loadUrlInWebFragment("javascript:loginOauth(" + jsString(social) + "," + jsonLiteral(token) + ")");
            } catch (JSONException e) {
                Log.e(TAG, "Invalid oauth token, reason: " + e.getMessage(), e);
            }
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private static String jsonLiteral(String data) throws JSONException {
        if (data == null) {
            return "null";
        }
        // Only the first JSON value in the text is read and written back out. Objects, arrays,
        // numbers and booleans use their own text form, and a string is re-quoted. A bare word
        // such as hello is read as a string and comes out as "hello".
        Object value = new JSONTokener(data).nextValue();
        String text = value instanceof String
                ? JSONObject.quote((String) value)
                : String.valueOf(value);
        return text.replace("%", "\\u0025");
    }

    @Override
    public void goBack() {
        Log.i(TAG, "Go back");
    }

    @Override
    public void showPushNotification(String data) {
        Log.i(TAG, "Show push notification: " + data);
        if (isWebViewLoaded()) {
            try {
                loadUrlInWebFragment("javascript:showPushNotification(" + jsonLiteral(data) + ")");
            } catch (JSONException e) {
                Log.e(TAG, "Invalid push notification data, reason: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void changeSettings(String data) {
        Log.i(TAG, "Change settings: " + data);
        if (isWebViewLoaded()) {
            try {
                loadUrlInWebFragment("javascript:changeSettings(" + jsonLiteral(data) + ")");
            } catch (JSONException e) {
                Log.e(TAG, "Invalid settings data, reason: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void call(String operation, String... params) {
        // Each argument is quoted with jsString. For example, call("APP_GO_FOREGROUND") yields
        // javascript:webviewDispatchAction("APP_GO_FOREGROUND"). The ready check is left to
        // loadUrlInWebFragment.
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:webviewDispatchAction(");
        builder.append(jsString(operation));
        if (params.length > 0) {
            for (String param : params)
                builder.append(", ").append(jsString(param));
        }
        builder.append(")");
        String str = builder.toString();
        Log.d(TAG, str);
        loadUrlInWebFragment(str);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "Destroy called from MainActivity");
        // Only finishes the screen; the cleanup of location, monitor and receiver happens in
        // onDestroy.
        finish();
    }

    @Override
    public void scanRequest(String operation) {
		this.scanRequest = operation;
        Log.d(TAG, operation);
        // Plain substring tests, in this order. Any operation containing "qr" opens the scanner,
        // even one that also contains "monitor". One without "monitor" does a single ultrasonic
        // read. "monitor" together with "true" starts monitoring, and any other "monitor"
        // operation stops it.
        if(operation.contains("qr")) {
            qrScannerInit();
        } else if(!operation.contains("monitor")) {
            quietReceive(operation);
        } else if(operation.contains("true")) {
            quietMonitoringStart(operation);
        } else {
            quietMonitoringStop();
        }
    }

    protected void quietMonitoringStart(String operation) {
        Log.e(QUIET_TAG, String.format("QUIET_MONITOR_START_REQUEST: %s", operation));
        // The flag is set before the thread starts so its first loop check passes. Each start
        // request launches a new monitor thread.
        quietMonitor.set(true);
        quietMonitor(operation);
    }

    protected void quietMonitoringStop() {
        Log.e(QUIET_TAG, "QUIET_MONITOR_STOP_REQUEST");
        // Only clears the flag; the running loop exits after its current blocking read returns.
        quietMonitor.set(false);
    }


	@Override
    public void scanResponse(String operation, String value) {
        final String call = ("javascript:scanResponse(" + jsString(operation) + ", " + jsString(URLEncoder.encode(value)) + ")").trim();
        Log.i(TAG, call);
        loadUrlInWebFragment(call);
	}

    @Override
    public void setVisible() {
        call("APP_GO_FOREGROUND");
    }

    @Override
    public void setInvisible() {
        call("APP_GO_BACKGROUND");
    }

    private static List<String> list(String... values)
    {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    @Override
    public void setItem(String key, String value) {
        // The value goes to the default preferences and is echoed back to the page unchanged
        // through setItemResponse.
        Preferences.prefs().edit().putString(key, value).apply();
        setItemResponse(key, value);
    }

    @Override
    public void getItem(String key) {
        // A missing key yields the text "null", which jsString quotes, so the page receives the
        // string null rather than a JS null.
        String val = Preferences.prefs().getString(key, "null");
        getItemResponse(key, val);
    }

    @Override
    public void setItemResponse(String key, String value) {
        final String call = "javascript:setItemResponse(" + jsString(key) + ", " + jsString(value) + ")";
        Log.i(TAG, call);
        loadUrlInWebFragment(call);
    }

    @Override
    public void getItemResponse(String key, String value) {
        final String call = "javascript:getItemResponse(" + jsString(key) + ", " + jsString(value) + ")";
        Log.i(TAG, call);
        loadUrlInWebFragment(call);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void qrScannerInit() {
        // Scans directly when the camera permission is held. Otherwise the dispatcher requests it
        // and calls this method again once it is granted. The scan result arrives in
        // onActivityResult.
        if(PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA)) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("");
            integrator.setDesiredBarcodeFormats(CODE_TYPES);
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(false);
            integrator.setCameraId(0);
            integrator.initiateScan();
        } else {
            MainActivityPermissionsDispatcher.qrScannerInitWithPermissionCheck(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanner's parser returns null for other request codes, and those go to super. A
        // cancelled scan has null contents and sends nothing to the page.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents == null) {
                log("Cancelled scan");
            } else {
                log("Scanned: " + contents);
                scanResponse(scanRequest, contents);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    protected void showDeniedForCamera() {
        Toast.makeText(this, R.string.dialog_permission_camera_denied, Toast.LENGTH_LONG).show();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    protected void showNeverAskForCamera() {
        Toast.makeText(this, R.string.dialog_permission_camera_never_ask, Toast.LENGTH_LONG).show();
    }

    /**
     * The dispatcher calls these two when microphone access for quietReceive or quietMonitor is
     * refused.
     */
    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    protected void showDeniedForAudio() {
        Toast.makeText(this, R.string.dialog_permission_audio_denied, Toast.LENGTH_LONG).show();
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    protected void showNeverAskForAudio() {
        Toast.makeText(this, R.string.dialog_permission_audio_never_ask, Toast.LENGTH_LONG).show();
    }

    /*
     *  QUIET METHODS
     */

    protected void initQuiet() {
        try {
            // The config and receiver are built from the "ultrasonic" profile at most once. If
            // either step fails, receiver stays null, callers skip reading, and the next call
            // tries again.
            if(null == receiver) {
                receiverConfig = new FrameReceiverConfig(this, "ultrasonic");
                receiver = new FrameReceiver(receiverConfig);
            }
        } catch (IOException e) {
            Log.e(QUIET_TAG, "Failed build config for profile ultrasonic");
        } catch (ModemException e) {
            Log.d(QUIET_TAG, "Failed init ultrasonic receiver");
        }
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    protected void quietReceive(final String operation) {
        Log.d(QUIET_TAG, "quietReceive()");
        // The blocking read runs off the UI thread. If data arrives within the timeout, one
        // scanResponse is sent; a timeout sends nothing.
        if(PermissionUtils.hasSelfPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            initQuiet();
            if(null != receiver) {
                new Thread() {
                    @Override public void run() {
                        String receivedData = quietRead(QUIET_TIMEOUT);
                        if(null != receivedData) {
                            scanResponse(operation, receivedData);
                        }
                    }
                }.start();
            }
        } else {
            MainActivityPermissionsDispatcher.quietReceiveWithPermissionCheck(this, operation);
        }
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    protected void quietMonitor(final String operation) {
        // Without permission, the dispatcher requests it and calls this again. The flag set by
        // quietMonitoringStart stays on meanwhile.
        if(PermissionUtils.hasSelfPermissions(
                this, Manifest.permission.RECORD_AUDIO)) {
            Log.d(QUIET_TAG, "Start ultrasonic monitoring");
            initQuiet();
            final String[] lastReceivedData = new String[1];
            new Thread() {
                @Override public void run() {
                    // Loops until quietMonitoringStop or onDestroy clears the flag. A result is
                    // sent only when it differs from the last one sent, so a repeating signal
                    // reaches the page once.
                    while(quietMonitor.get()) {
                        lastReceivedData[0] = quietRead(QUIET_TIMEOUT);

                        // Got data -> scan request
                        if(null != lastReceivedData[0]) {
                            String read = lastReceivedData[0];
                            if(!read.equals(quietLastRead[0])) {
                                scanResponse(operation, read);
                                quietLastRead[0] = read;
                            }
                        } else {
                            Log.d(QUIET_TAG, "QUIET_TIMEOUT");
                        }
                    }
                    Log.d(QUIET_TAG, "QUIET_MONITOR_STOP");
                }
            }.start();
        } else {
            Log.d(QUIET_TAG, "Failed start monitoring due lack of permissions");
            MainActivityPermissionsDispatcher.quietMonitorWithPermissionCheck(
                this, operation);
        }
    }

    protected String quietRead(int timeout) {
        String receivedData = null;
        try {
            if(null != receiver) {
                // The read blocks for up to QUIET_TIMEOUT as set by setBlocking. Only the first
                // read bytes are decoded as UTF-8; for example, a receive returning 5 decodes
                // bytes 0 to 4. An IOException yields null.
                receiver.setBlocking(timeout, 0);
                // Each read has its own buffer, as a single read may run beside the monitor.
                byte[] quietBuffer = new byte[QUIET_BUFFER_SIZE];
                int read = (int) receiver.receive(quietBuffer);
                byte[] buffer = Arrays.copyOf(quietBuffer, read);
                receivedData = new String(buffer, Charset.forName("UTF-8"));
                Log.e(QUIET_TAG, String.format("Received message: %s", receivedData));
            } else {
                Log.d(QUIET_TAG, "Receiver not initialzied");
            }
        } catch (IOException e) {
            Log.e(QUIET_TAG, e.getLocalizedMessage());
        }
        return receivedData;
    }
}
