/*
 * Shows the system status web page during an outage and keeps the user on it until the account
 * manager reports the outage closed. Back is ignored and the up icon is hidden. The refresh icon
 * asks the account manager to fetch the outage status again.
 */
package com.calvanor.calvanor.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

@SuppressWarnings("deprecation")
public class OutageActivity extends CalvaNorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outage);
        setActionBarTitle(R.string.system_status);

        WebView mWebView = findViewById(R.id.outage_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Utils.shouldProceedWithSslError decides, for each error, whether the page load
                // continues or is cancelled.
                if (Utils.shouldProceedWithSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
        mWebView.loadUrl("https://status.vendor.example");
    }

    @Override
    public boolean needsBackButton() {
        return false;
    }

    @Override
    public boolean needsRefreshButton() {
        return true;
    }

    /**
     * With no call to super, the back key neither finishes the screen nor plays the slide
     * transition.
     */
    @Override
    public void onBackPressed() {
        // Disallow going back
    }

    /**
     * Arrives through the listener that the base class registers with the account manager, and is
     * the only path here that finishes the screen.
     */
    @Override
    public void onOutageClosed() {
        // Close system status screen.
        finish();
    }

    @Override
    public void onRefreshPressed() {
        AccountManager am = AccountManager.getInstance();
        am.fetchOutageStatus();
    }
}
