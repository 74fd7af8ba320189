/*
 * Extends the JavaScript bridge with a call that forwards openNavigationView to the Dinect view
 * callback, and names itself DinectApp instead of the base DinectSDK.
 */
package com.dm.sdk.core;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

public class DinectWebInterface extends WebInterface {

    private DinectWebViewInterface mDinectWebViewInterface;

    public DinectWebInterface(@NonNull DinectWebViewInterface webViewInterface) {
        super(webViewInterface);
        // A second reference typed as the subinterface is kept because the base class field is
        // private and typed as WebViewInterface.
        mDinectWebViewInterface = webViewInterface;
    }

    @JavascriptInterface
    public void openNavigationView() {
        mDinectWebViewInterface.openNavigationView();
    }

    @Override
    public String toString() {
        return "DinectApp";
    }
}
