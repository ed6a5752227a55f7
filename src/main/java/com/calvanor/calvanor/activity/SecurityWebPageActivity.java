/*
 * Opens the security page, whose address comes from a string resource, in an in-app WebView with
 * JavaScript enabled. Its WebViewClient keeps link navigation inside the view and leaves to
 * Utils.shouldProceedWithSslError whether a page with an SSL error keeps loading or is cancelled.
 */
package com.calvanor.calvanor.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

public class SecurityWebPageActivity extends CalvaNorBaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        setActionBarTitle(R.string.app_name);
        WebView myWebView = this.findViewById(R.id.webView1);

        myWebView.getSettings().setJavaScriptEnabled(true);
        // Get the link from a string resource.
        String hyperLink = getResources().getText(R.string.calvanor_security_url).toString();
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same view, and returning true stops the WebView
                // from handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Each SSL error is resolved one way or the other: proceed when the helper returns
                // true, cancel otherwise.
                if (Utils.shouldProceedWithSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
        myWebView.loadUrl(hyperLink);
    }

}
