/*
 * Callbacks for screen navigation, full-screen changes, closing the bar and Google Pay.
 */
package com.calvanor.calvanor.views.funding;

public interface FundingBarScreensListener {

    void goTo(int screen);
    void onCloseFullScreen(int screen);
    void onCloseFundingBar();
    void onFullScreen(int screen);
    void doGooglePay();
}
