/*
 * The callback contract that WebInterface forwards script calls into. Each method corresponds to
 * one page event or request, and two of them return strings to the script. Implementations are
 * called from the WebView's bridge thread when reached through WebInterface.
 */
package com.dm.sdk.core;

public interface WebViewInterface {
    void loginComplete(String json);

    void logoutComplete();

    void changeSettings(String json);

    void profileUpdate(String json);

    void scanRequest(String json);

    void scanResponse(String id, String json);

    void loginOauth(String id, String token);

    void setItem(String key, String value);

    void getItem(String key);

    void setItemResponse(String key, String value);

    void getItemResponse(String key, String value);

    /**
     * The returned string goes straight back to the page script through WebInterface.initWidget.
     */
    String initWidget();

    void getTokenOauth(String id);

    void showToast(String json);

    void showPushNotification(String json);

    /**
     * The result becomes the return value of the script's getPushNotification call.
     */
    String getPushNotification();

    void goBack();

    void setInvisible();

    void setVisible();

    void destroy();

    /**
     * params is varargs, so it may be empty and implementations must not assume an element.
     */
    void call(String operation, String... params);
}
