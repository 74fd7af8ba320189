/*
 * A bridge object whose @JavascriptInterface methods can be called by a page's script. Each method
 * passes its arguments unchanged to the WebViewInterface given at construction. initWidget and
 * getPushNotification hand that callback's string back to the script as a return value.
 */
package com.dm.sdk.core;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

public class WebInterface {
    private WebViewInterface webView;

    public WebInterface(@NonNull WebViewInterface webView) {
        this.webView = webView;
    }

    /**
     * Script calls arrive on the WebView's bridge thread rather than the main thread, so
     * implementations that touch views must post their work there.
     */
    @JavascriptInterface
    public void loginComplete(String json) {
        webView.loginComplete(json);
    }

    @JavascriptInterface
    public void logoutComplete() {
        webView.logoutComplete();
    }

    @JavascriptInterface
    public void profileUpdated(String json) {
        // The script-side name profileUpdated maps to the callback method profileUpdate.
        webView.profileUpdate(json);
    }

    @JavascriptInterface
    public void scanRequest(String json) {
        webView.scanRequest(json);
    }

    @JavascriptInterface
    public void scanResponse(String id, String json) {
        webView.scanResponse(id, json);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        webView.setItem(key, value);
    }

    @JavascriptInterface
    public void getItem(String key) {
        // Returns void, so the script gets no value from this call itself.
        webView.getItem(key);
    }

    @JavascriptInterface
    public void setItemResponse(String key, String value) {
        webView.setItemResponse(key, value);
    }

    @JavascriptInterface
    public void getItemResponse(String key, String value) { }

    @JavascriptInterface
    public String initWidget() {
        return webView.initWidget();
    }

    @JavascriptInterface
    public void getTokenOauth(String token) {
        webView.getTokenOauth(token);
    }

    @JavascriptInterface
    public void showToast(String json) {
        webView.showToast(json);
    }

    @JavascriptInterface
    public String getPushNotification() {
        return webView.getPushNotification();
    }

    /**
     * Lets the page script trigger the callback's destroy directly.
     */
    @JavascriptInterface
    public void destroy() {
        webView.destroy();
    }

    @Override
    public String toString() {
        // A fixed name; DinectWebInterface overrides it with DinectApp.
        return "DinectSDK";
    }
}
