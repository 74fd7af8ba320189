/*
 * Hosts a WebView that loads a URL, gives its pages a JavaScript bridge object and sends their
 * file-upload requests to a camera-or-gallery chooser. createInstance sets the parent, the bridge
 * and the URL before any view exists. onViewCreated then applies the settings, installs the
 * clients and loads the URL, in that order. For uploads, openFileInput stores one pending callback
 * and a camera target URI, then starts a chooser. onActivityResult later hands the picked or
 * captured URIs to whichever callback is pending and clears it. Links to hosts outside the
 * configured masks are passed to other apps.
 */
package com.dm.sdk.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alexvasilkov.android.commons.utils.Views;
import com.dm.sdk.R;
import com.dm.sdk.core.Core;
import com.dm.sdk.core.DinectWebInterface;
import com.dm.sdk.core.WebInterface;
import com.dm.sdk.logic.inject.InjectSavedState;
import com.dm.sdk.ui.activities.MainActivity;
import com.dm.sdk.utils.GeneralUtils;

import java.io.File;
import java.io.IOException;

import permissions.dispatcher.PermissionUtils;

/**
 * T is the bridge type registered with the page, but both factories build a raw WebViewFragment,
 * so T is not checked when they assign the bridge.
 */
public class WebViewFragment<T extends WebInterface>
        extends BaseFragment {

    protected WebView mWebView;
    protected AppCompatActivity parent;

    /**
     * loadUrl overwrites this field. It therefore holds the last URL passed to loadUrl, not any
     * page the user later reached by navigating inside the WebView.
     */
    @InjectSavedState
    protected String mUrl;
    /**
     * Read only in setupWebView, so it must be set before onViewCreated runs; the factories do
     * this.
     */
    private T mWebInterface;

    /**
     * File URI the camera app writes to. onActivityResult uses it only when the result intent
     * carries no data or clip data.
     */
    private Uri photoURI;
    /**
     * Single-URI callback used by the openFileChooser paths. openFileInput receives one of the two
     * callbacks as null.
     */
    private ValueCallback<Uri> fileUploadCallbackFirst;
    /**
     * Array callback used by onShowFileChooser. Whichever callback is non-null stays pending until
     * onActivityResult delivers a value and clears it.
     */
    private ValueCallback<Uri[]> fileUploadCallbackSecond;
    /**
     * Tags the chooser started in openFileInput so onActivityResult can recognise its reply.
     */
    private final static int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Fields are assigned directly rather than through arguments, so the parent and the bridge
     * exist only on this instance object.
     */
    public static WebViewFragment createInstance(
            @NonNull AppCompatActivity parent,
            @NonNull WebInterface webInterface,
            @NonNull String url) {
        WebViewFragment instance = new WebViewFragment();
        instance.parent = parent;
        instance.mWebInterface = webInterface;
        instance.mUrl = url;
        return instance;
    }

    /**
     * Same body as the overload above; the compiler picks this one when the argument's static type
     * is DinectWebInterface.
     */
    public static WebViewFragment createInstance(
            @NonNull AppCompatActivity parent,
            @NonNull DinectWebInterface webInterface,
            @NonNull String url) {
        WebViewFragment instance = new WebViewFragment();
        instance.parent = parent;
        instance.mWebInterface = webInterface;
        instance.mUrl = url;
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        log("onActivityResult begin");
        // Other request codes are only logged.
        if (REQUEST_CODE_FILE_PICKER == requestCode) {
            log("onActivityResult -> REQUEST_CODE_FILE_PICKER == requestCode");
            if (Activity.RESULT_OK == resultCode) {
                log("onActivityResult -> Activity.RESULT_OK == resultCode");
                Uri[] results = null;
                // Check that the response is a good one; a camera that wrote to photoURI may
                // return no intent or an empty one
                if (null != intent && (null != intent.getData() || null != intent.getClipData())) {
                    log("onActivityResult -> null != intent");
                    // The single-URI callback takes only getData. When just clip data is present,
                    // results becomes a one-element array whose element is null.
                    if (null != fileUploadCallbackFirst) {
                        log("onActivityResult -> null != fileUploadCallbackFirst");
                        results = new Uri[]{intent.getData()};
                    } else if (null != fileUploadCallbackSecond) {
                        log("onActivityResult -> null != fileUploadCallbackSecond");
                        if (null != intent.getData()) {
                            log("onActivityResult -> null != intent.getDataString()");
                            results = new Uri[]{intent.getData()};
                        } else {
                            log("onActivityResult -> null == intent.getDataString()");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                log("onActivityResult -> Build.VERSION.SDK_INT >= 16");
                                // Each clip item gives one URI; for example, two selected items
                                // make n = 2 and a two-element results array.
                                if (null != intent.getClipData()) {
                                    int n = intent.getClipData().getItemCount();
                                    results = new Uri[n];
                                    for (int i = 0; i < n; i++) {
                                        results[i] = intent.getClipData().getItemAt(i).getUri();
                                    }
                                } else {
                                    results = null;
                                }
                            } else {
                                log("Build.VERSION.SDK_INT < 16");
                            }
                        }
                    }
                } else {
                    log("onActivityResult -> no picked file in intent");
                    // With no intent data, the camera is taken to have written to photoURI. If
                    // photoURI is null too, results stays null.
                    if (null != photoURI) {
                        log("onActivityResult -> null != photoURI");
                        results = new Uri[]{photoURI};
                    }
                }
                // The single-URI callback receives results[0] or null. Each callback is cleared
                // after delivery so a later result cannot reach it again. Exceptions thrown by the
                // callbacks are logged, not rethrown.
                try {
                    if (null != fileUploadCallbackFirst) {
                        if (null != results && results.length > 0)
                            fileUploadCallbackFirst.onReceiveValue(results[0]);
                        else {
                            log("onActivityResult -> fileUploadCallbackFirst.onReceiveValue(null);");
                            fileUploadCallbackFirst.onReceiveValue(null);
                        }
                        fileUploadCallbackFirst = null;
                    } else {
                        if (null != fileUploadCallbackSecond) {
                            // results may be null here, for example when the intent had neither
                            // data nor clip data and no photoURI was set.
                            fileUploadCallbackSecond.onReceiveValue(results);
                            fileUploadCallbackSecond = null;
                        }
                    }
                } catch (Exception ex) {
                    log("onActivityResult -> mFileUploadCallback*.onReceiveValue", ex);
                }
            } else {
                // CANCELLED
                log("onActivityResult -> Activity.RESULT_OK != resultCode");
                // On cancel, only one callback is notified; if the single-URI one is pending, the
                // array callback is left untouched.
                if (fileUploadCallbackFirst != null) {
                    fileUploadCallbackFirst.onReceiveValue(null);
                    fileUploadCallbackFirst = null;
                } else if (null != fileUploadCallbackSecond) {
                    fileUploadCallbackSecond.onReceiveValue(null);
                    fileUploadCallbackSecond = null;
                }
            }
        } else {
            log("onActivityResult -> REQUEST_CODE_FILE_PICKER != requestCode");
        }
        log("onActivityResult end");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The WebView has to be found before the setup methods run. Settings and clients are
        // installed before loadUrl so the first load already uses them.
        mWebView = Views.find(view, R.id.webView);

        setupSettings();
        setupWebView();
        loadUrl(mUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupSettings() {
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Geolocation data lives in the app's files directory, and the app cache in its cache
        // directory.
        settings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
        settings.setGeolocationEnabled(true);

        settings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        // LOAD_DEFAULT is replaced below when the device is offline. Connectivity is checked only
        // once, at view creation, so a later change of network state does not switch the mode
        // back.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setSavePassword(false);
        }
        if (!GeneralUtils.isOnline(getActivity())) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // API 21 and above never load mixed content and use a hardware layer. API 19–20 use a
        // hardware layer. API 11–18 use a software layer. Below 11 the layer type is not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                   Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressLint("SetWorldWritable")
    private File createImageFile() throws IOException {
        // Create an image file name
        File imageStorageDir = getActivity().getApplicationContext().getCacheDir();
        // createTempFile adds a generated part between the "userpic" prefix and the ".jpg" suffix,
        // so each call makes a new file in the app cache directory.
        File imageFile = File.createTempFile("userpic", ".jpg", imageStorageDir);
        // File must be world writable as it is passed to the camera app
        if (!imageFile.setWritable(true, false)) {
            // The exception reaches openFileInput, which then offers the chooser without the
            // camera option.
            throw new IOException("Failed set world writable permissions for temp image file");
        }
        return imageFile;
    }

    @SuppressLint("NewApi")
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst,
                                 ValueCallback<Uri[]> fileUploadCallbackSecond) {
        log("openFileInput -> begin");

        // A callback that is still pending receives null before being replaced, so the page
        // waiting on an earlier chooser gets an answer.
        if (this.fileUploadCallbackFirst != null) {
            this.fileUploadCallbackFirst.onReceiveValue(null);
        }
        this.fileUploadCallbackFirst = fileUploadCallbackFirst;

        if (this.fileUploadCallbackSecond != null) {
            this.fileUploadCallbackSecond.onReceiveValue(null);
        }
        this.fileUploadCallbackSecond = fileUploadCallbackSecond;

        // One slot for the camera intent. It stays null when no camera app resolves the intent or
        // the file cannot be created.
        Intent[] intentArr = new Intent[1];
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            photoURI = null;
            // photoURI is cleared first, so a failed file creation does not leave an older URI for
            // onActivityResult to return.
            try {
                photoURI = Uri.fromFile(createImageFile());
                takePictureIntent.putExtra("PhotoPath", photoURI);
                // EXTRA_OUTPUT makes the camera write to this URI. Its result intent may then
                // carry no data, a case onActivityResult handles through photoURI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                log("openFileInput -> takePictureIntent.putExtra -> ok");
                intentArr[0] = takePictureIntent;
                log("openFileInput -> intentArray[0] = takePictureIntent");
            } catch (IOException ex) {
                // Error occurred while creating the File
                log("openFileInput -> Image file creation failed: ", ex);
            }
        }

        // Picker for a single openable image.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        // The gallery picker is the chooser's main intent and the camera intent an extra initial
        // option. Both reply with REQUEST_CODE_FILE_PICKER.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.dialog_open_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArr);

        startActivityForResult(chooserIntent, REQUEST_CODE_FILE_PICKER);
        log("openFileInput -> end");
    }

    @SuppressLint("AddJavascriptInterface")
    private void setupWebView() {
        mWebView.setWebViewClient(new WebViewClient() {

            // URLs whose host is one of the configured masks, or a subdomain of one, stay in the
            // WebView, all others open externally
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean localLoad = false;
                String host = Uri.parse(url).getHost();
                // Example with mask "example.com": host "shop.example.com" ends with
                // ".example.com" and stays local. Host "badexample.com" matches neither test
                // because the dot is required. A URL containing "mailto" stops the loop with
                // localLoad false. An empty mask list also leaves localLoad false, so every URL
                // goes external.
                for (String mask : Core.config().WEB_MASKS) {
                    if (url.contains("mailto")) {
                        break;
                    } else if (host != null && (host.equals(mask) || host.endsWith("." + mask))) {
                        localLoad = true;
                        break;
                    }
                }

                // Returning true tells the WebView the URL was handled, so it does not load it.
                // That holds even when no app can open it. Returning false lets the WebView load
                // the URL itself.
                if (!localLoad) {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        log("No app opens " + url, e);
                    }
                    return true;
                }

                return false;
            }
        });
        // Content debugging is a static, process-wide WebView switch. It is turned on only in the
        // debug configuration and on API 19 and above.
        if (Core.config().DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            // the page's console is logged in debug configuration only
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage message) {
                if (!Core.config().DEBUG) {
                    return super.onConsoleMessage(message);
                }
                // Writes the console text, its line number and its source to the fragment log.
                log(message.message() + " -- From line "
                            + message.lineNumber() + " of "
                            + message.sourceId());
                return true;
            }

            // file upload callback (Android 2.2 (API level 8) -- Android 2.3 (API level 10)) (hidden method)
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                log("file upload callback (Android 2.2 (API level 8) -- Android 2.3 (API level 10)) (hidden method)");
                openFileInput(uploadMsg, null);
            }

            // file upload callback (Android 3.0 (API level 11) -- Android 4.0 (API level 15)) (hidden method)
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType) {
                log("file upload callback (Android 3.0 (API level 11) -- Android 4.0 (API level 15)) (hidden method)");
                // Forwards to the three-argument overload, which ignores acceptType and capture.
                openFileChooser(uploadMsg, acceptType, null);
            }

            // file upload callback (Android 4.1 (API level 16) -- Android 4.3 (API level 18)) (hidden method)
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType,
                                        String capture) {
                log("file upload callback (Android 4.1 (API level 16) -- Android 4.3 (API level 18)) (hidden method)");
                openFileInput(uploadMsg, null);
            }

            // file upload callback (Android 5.0 (API level 21)
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                log("file upload callback (Android 5.0 (API level 21)");
                // The version check guards the framework types used on this path. On older
                // versions false is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    log("onShowFileChooser -> Build.VERSION.SDK_INT >= 21");
                    final String permission = Manifest.permission.CAMERA;
                    // With the camera permission the chooser opens, and true means the callback
                    // will be answered. Without it, the permission is requested under
                    // MainActivity's request code, and false is returned, so this callback is not
                    // stored.
                    if (PermissionUtils.hasSelfPermissions(getActivity(), permission)) {
                        log("onShowFileChooser has camera permission");
                        openFileInput(null, filePathCallback);
                        return true;
                    } else {
                        log("onShowFileChooser does not have camera permission");
                        String[] permissions = new String[]{permission};
                        ActivityCompat.requestPermissions(getActivity(),
                                permissions,
                                MainActivity.WEBVIEW_CAMERA_REQUEST_CODE);
                        return false;
                    }
                } else {
                    log("onShowFileChooser -> Build.VERSION.SDK_INT < 21");
                    return false;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without a prompt; retain is false, so the
                // grant is not remembered.
                callback.invoke(origin, true, false);
            }
        });

        // Page scripts reach the bridge under the name "DinectSDK". It is added here, before
        // loadUrl in onViewCreated, so the first loaded page sees it.
        mWebView.addJavascriptInterface(mWebInterface, "DinectSDK");
    }

    @RequiresPermission(android.Manifest.permission.INTERNET)
    public void loadUrl(@NonNull String url) {
        // The URL is saved before loading. mWebView must already exist, so calls are valid only
        // after onViewCreated.
        mUrl = url;
        mWebView.loadUrl(mUrl);
    }
}
