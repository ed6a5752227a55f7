/*
 * Shows the operator's PTC Home dashboard in a web view. onCreate configures the web view and
 * requests a temporary authorization for the chosen operator. On success it loads the returned
 * path joined to the API base URL, and on error it shows the reason in an error dialog. Page views
 * are logged as a timed analytics event between onStart and onStop.
 */
package com.calvanor.calvanor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRTempAuthorizeInfo;

/**
 * Manages the PTC Home dashboard.
 */

public class PTCHomeActivity extends CalvaNorBaseActivity {

    private WebView webView;

    /**
     * When no operator has been chosen this does nothing, shows no progress dialog and leaves the
     * web view empty.
     */
    private void loadOperatorTempAuth() {
        String operatorId = AccountManager.getInstance().getChosenOperatorId();
        if (!TextUtils.isEmpty(operatorId)) {
            showDefaultProgress();
            CalvaNorSDK.INSTANCE.getApiManager().getTempAuthforOperator(operatorId,
                    new PRApiResultCallback<PRTempAuthorizeInfo>() {
                @Override
                public void onError(PRBaseResponse error) {
                    dismissProgressDialog();
                    new ErrorDialog(PTCHomeActivity.this, error.getReason(), null).show();
                }
                @Override
                public void onResponse(PRTempAuthorizeInfo response) {
                    dismissProgressDialog();
                    // response.getUrl() is appended directly to the API base URL, so it is treated
                    // as a path on that server.
                    webView.loadUrl(CalvaNorSDK.INSTANCE.getApiUrl() + response.getUrl());
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        setActionBarTitle(R.string.ptc_home);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Database and DOM storage are enabled on top of the settings the outage page uses.
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setNeedInitialFocus(true);
        webView.setWebViewClient(new WebViewClient() {
            // Link navigation stays inside this same web view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
        });
        loadOperatorTempAuth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The third argument marks this as a timed event. endTimedEvent in onStop closes it before
        // super.onStop, so the timing covers only the visible period.
        FlurryManager.logEvent("PAGE_VIEW_PTC_HOME", null, true);
    }

    @Override
    protected void onStop() {
        FlurryManager.endTimedEvent("PAGE_VIEW_PTC_HOME", null);
        super.onStop();
    }
}
