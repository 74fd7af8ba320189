/*
 * Adds navigation and menu click callbacks to the web view contract; of these, DinectWebInterface
 * forwards only openNavigationView.
 */
package com.dm.sdk.core;

public interface DinectWebViewInterface extends WebViewInterface {

    void openNavigationView();

    void onProfileClick();

    void onAskQuestionClick();

    void onHowItWorksClick();

    void onFaqClick();

    void onLoginClick();

    void onHomeClick();

    void onOfferClick();

    @Override
    void destroy();
}
