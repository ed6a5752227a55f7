/*
 * Funding panel that pairs a BalanceView header with a WebView showing a web add-funds page, plus
 * a popup WebView for outside sign-in flows. The host calls updateUI to set the wallet, activity
 * and mode, then onShow loads the page. Once an http(s) page finishes loading, the bar pushes user
 * and wallet data as JSON and injects a launch token. The page calls back through a JavaScript
 * bridge into onJSMethod, which resizes the sheet, opens browsers, starts Google Pay, reloads the
 * user or switches the wallet. The main web view is blanked whenever the balance view reports the
 * bar closed.
 */
package com.calvanor.calvanor.views.funding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabsIntent;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.SecurityWebPageActivity;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BalanceView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBNPLConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRGetLaunchUrl;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRWallet;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FundingBar extends LinearLayout implements FundingBarScreensListener, BalanceView.BalanceViewListener, GooglePayManager.GooglePayListener {

    private BalanceView balanceView;
    private WebView webView;
    /**
     * Second web view that loads the URLs Utils routes to a popup; its text is polled until a
     * completion phrase appears.
     */
    private WebView popupWebView;
    /**
     * A single client serves both web views, so each callback compares the view to tell them
     * apart.
     */
    private WebViewClient webViewClient;
    /**
     * Null until updateUI runs; bridge methods that use it depend on that call coming first.
     */
    private Activity activity;
    private ProgressBar spinner;
    /**
     * Lowercase phrases, matched against the popup's lowercased text to detect that its flow has
     * finished.
     */
    private final String[] completionTexts = {"connected to coinbase", "continue to examplepay"};
    /**
     * Null means USD in getCurrentCurrency; onExitEBT sets it to "USD", and setWalletId sets it to
     * whatever the page sends.
     */
    private String walletId;
    private boolean showWalletsMode;
    private FundingBarListener listener;

    public FundingBar(Context context) {
        this(context, null);
    }

    public FundingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FundingBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private PRCurrency getCurrentCurrency(){
        PRUser user = AccountManager.getInstance().getUser();
        PRCurrency currency = PRCurrency.USD;
        // With a wallet id set, the currency comes from that wallet, so the user must be loaded
        // and must contain the wallet.
        if (walletId != null){
            currency = user.getWallet(walletId).getCurrency();
        }
        return currency;
    }

    private JSONObject bnplToJson(PRWallet wallet) {
        JSONObject bnplObject = new JSONObject();
        PRBNPLConfig bnplc = wallet.getBnplConfig();
        // A wallet without a BNPL config yields an empty object, {}.
        if (bnplc == null) {
            return bnplObject;
        }
        try {
            bnplObject.put("enabled", bnplc.isEnabled());
            bnplObject.put("blocked", bnplc.isBlocked());
            bnplObject.put("maxAmount", bnplc.getMaxAmount());
            bnplObject.put("payDate", bnplc.getPayDate());
            bnplObject.put("bnplFee", bnplc.getBnplFee());
            bnplObject.put("last4", bnplc.getLast4());
            bnplObject.put("cardType", bnplc.getCardType());
            bnplObject.put("funding", bnplc.getFunding());

        } catch (Exception e) { }
        return bnplObject;
    }

    private void notifyFundingBarState(boolean opened, boolean animated) {
        if (!opened) {
            // Closing loads about:blank into the main view; the next onShow loads the page again.
            clearWebView();
        }
        if (listener != null) listener.onFundingBarStateChange(opened);
    }

    private void initViews() {
        // The layout is inflated with this bar as its root, and the views below are looked up from
        // it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_funding_bar, this);
        balanceView = findViewById(R.id.balance_view);
        spinner = findViewById(R.id.afWebSpinner);
        popupWebView = findViewById(R.id.popupWebView);
        webView = findViewById(R.id.afWebView);

        final FundingBar bar = this;

        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                final boolean isPopup = (view == popupWebView);
                spinner.setVisibility(View.GONE);
                if (isPopup) {
                    // For the popup, only completion URLs start polling; popup pages never trigger
                    // the data push below.
                    if (Utils.isFlowCompletionUrl(url)) {
                        checkPopupForCompletion();
                    }
                    return;
                }
                // Pages that are not http(s), such as the about:blank that clearWebView loads, do
                // not push data.
                if (!url.startsWith("http")) return;
                /**
                 * We want to wait for a small time before pushing funding data
                 */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bar.pushFundingData();
                        bar.fetchLaunchUrl();
                    }
                }, 100);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Utils decides for each SSL error whether the load continues or is cancelled.
                if (Utils.shouldProceedWithSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isPopup = (view == popupWebView);

                // In the main view, a URL opens in a custom tab or in the popup, and returning
                // true keeps the main view from loading it.
                if (!isPopup) {
                    if (Utils.shouldOpenInChromeTab(url)) {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
                        return true;
                    } else if (Utils.shouldOpenInPopupWebView(url)) {
                        // The popup gets a plain Object as its JavaScript interface rather than
                        // WebAppInterface, but it shares the same client.
                        Utils.prepareWebView(popupWebView, new Object(), webViewClient);
                        popupWebView.loadUrl(url);
                        return true;
                    }
                } else {
                    // For example, a popup redirect containing "?oauth_state_id=abc" is not
                    // loaded; polling for the completion text starts instead.
                    int flowCompletionIdx = url.indexOf("oauth_state_id=");
                    if (flowCompletionIdx > -1) {
                        checkPopupForCompletion();
                        return true;
                    }
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }
        };

        Utils.prepareWebView(webView, new WebAppInterface(this), webViewClient);
    }

    @Override
    public void showWallets(){
        runJavascript("window.showWalletsView()");
    }

    /**
     * Polls the popup page text until it shows a completion message, then hides the popup.
     */
    private void checkPopupForCompletion() {
        // The textContent result arrives as a JSON-encoded string. It is lowercased and scanned,
        // and the check runs again every 1000 ms until a phrase is found.
        ValueCallback<String> callBack = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String jsonString) {
                boolean isFlowComplete = false;
                String txt = jsonString.toLowerCase();
                for (int i = 0; i < completionTexts.length; i++) {
                    if (txt.indexOf(completionTexts[i]) > -1) isFlowComplete = true;
                }

                if (isFlowComplete) {
                    popupWebView.setVisibility(View.GONE);
                    // The popup is hidden and blanked, so the next popup flow starts from an empty
                    // page.
                    popupWebView.loadUrl("about:blank");
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPopupForCompletion();
                        }
                    }, 1000);
                }
            }
        };
        // The check reads the popup's page text, not the main view's.
        evaluateJs("document.body.textContent", popupWebView, callBack);
    }

    private void loadWebView() {
        Log.d("loadWebView", "" + showWalletsMode);
        PRPublicConfig config = AccountManager.getInstance().getPublicConfig();
        String baseUrl = "https://manage.funding.example";
        // The manage URL from the public config replaces the built-in default whenever a config is
        // loaded.
        if (config != null) {
            baseUrl = config.getManageUrl();
        }
        baseUrl = baseUrl + "/oneui/index.html#addfunds";
        if (showWalletsMode) {
            // The mode parameter comes after the fragment, giving for example
            // "/oneui/index.html#addfunds?mode=showwallets".
            baseUrl = baseUrl + "?mode=showwallets";
        }
        // The spinner is hidden again by onPageFinished.
        spinner.setVisibility(View.VISIBLE);
        webView.loadUrl(baseUrl);
    }

    private void setSheetHeight(boolean full) {
        // The cast requires that the parent lays this bar out with RelativeLayout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int vh = (int) getResources().getDimension(R.dimen.bottom_bar_expanded_height);
        int wbh = (int) getResources().getDimension(R.dimen.funding_screens_height);
        if (full) {
            vh = (int) getResources().getDimension(R.dimen.bottom_bar_fullscreen_height);
            wbh = (int) getResources().getDimension(R.dimen.funding_screens_fullscreen_height);
        }

        // When the height already matches, nothing changes, so repeated expand or collapse
        // messages do nothing.
        if (vh != params.height) {
            params.height = vh;
            setMinimumHeight(vh);
            webView.setMinimumHeight(wbh);

        }

    }

    private void pushFundingData() {
        PRUser user = AccountManager.getInstance().getUser();
        // Without a loaded user nothing is pushed, and the page keeps whatever data it already
        // had.
        if (user == null) return;
        List<PRWallet> wallets = user.getWallets();

        JSONArray walletsArray = new JSONArray();
        for (int i = 0; i < wallets.size(); i++) {
            walletsArray.put(walletToJson(wallets.get(i)));
        }
        PRCurrency currency = getCurrentCurrency();

        JSONObject data = new JSONObject();
        try {
            // The reload amount defaults to 2500 when the preference has never been saved.
            long reloadAmount = Utils.getSharedPrefInt(getContext(), "user_chose_relaod_amount", 2500);
            data.put("selectedWallet", walletId);
            data.put("androidPaySupported", GooglePayManager.getInstance().isGooglePayReady());
            // The stored preference code is sent as a method name, for example 2 is sent as "ach".
            data.put("fundMethod", getPreferedFundingMethod(currency));
            data.put("fundAmount", reloadAmount);
            data.put("wallets", walletsArray);
            data.put("hasEBTDevices", CalvaNorSDK.INSTANCE.getDeviceManager().hasEBTDevices());
            data.put("hasSnapDevices", CalvaNorSDK.INSTANCE.getDeviceManager().hasSNAPDevices());
            data.put("deviceId", CalvaNorSDK.INSTANCE.getApiManager().getPRDeviceId());
            data.put("campusId", CalvaNorSDK.INSTANCE.getDeviceManager().getCampusId());
            data.put("tenytefas", CalvaNorSDK.INSTANCE.getApiManager().getCurrentNonce());
            data.put("userId", user.getId());


        } catch (Exception e) {

        }
        // Passed as a properly escaped JS string literal so quotes in the data cannot break the script
        runJavascript("window.setFundingData(" + JSONObject.quote(data.toString()) + ");");
    }

    private JSONObject walletToJson(PRWallet wallet) {
        JSONObject wallObj = new JSONObject();
        try {
            wallObj.put("id", wallet.getId());
            wallObj.put("currency", wallet.getCurrency().code());
            wallObj.put("balance", wallet.getBalance());
            wallObj.put("sessionEndTime", wallet.getSessionEndTime());
            wallObj.put("label", wallet.getLabel());
            List<String> supportedResources = wallet.getSupportedSources();
            JSONArray supResArray = new JSONArray();
            for (int i = 0; i < supportedResources.size(); i++) supResArray.put(supportedResources.get(i));
            wallObj.put("supportedSources",supResArray);
            List<Object> source = wallet.getSources();
            JSONArray sourceArray = new JSONArray();
            for (int i = 0; i < source.size(); i++) {
                // An element that is not a Map throws here, and the catch returns the wallet
                // object with only the fields put so far.
                Map map = (Map)source.get(i);
                JSONObject sObj = new JSONObject(map);
                sourceArray.put(sObj);
            }
            wallObj.put("sources", sourceArray);
            wallObj.put("bnpl", bnplToJson(wallet));
        } catch (Exception e) { }
        return wallObj;
    }

    @Override
    public void goTo(int screen) {

    }

    @Override
    public void onCloseFullScreen(int screen) {
        // Restores the header and the expanded height after full-screen mode.
        balanceView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.bottom_bar_expanded_height);
    }

    @Override
    public void onCloseFundingBar() {
        balanceView.changeIconState(true);
    }

    @Override
    public void onFullScreen(int screen) {
        balanceView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // The bar fills its parent, and the slide-up animation is loaded through the activity, so
        // updateUI must have run first.
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        startAnimation(slideUp);
    }

    @Override
    public void onGooglePayTokenRecieved(String tk, int fee, int totalAmount, JSONObject resp) {
        String token = tk;
        JSONObject object = new JSONObject();
        // A non-null token replaces resp, so a token "abc" sends {"token":"abc"}; with a null
        // token, resp is forwarded as given and must not be null.
        if (token != null) {
            try {
                object.put("token", token);
                resp = object;
            } catch (Exception e) {}
        }
        // JSONObject.quote turns the JSON into a JavaScript string literal, so the page receives
        // it as a string.
        runJavascript("window.nativePayDone(" + JSONObject.quote(resp.toString()) + ");");
    }

    @Override
    public void doGooglePay() {

    }

    protected String getPreferedFundingMethod(PRCurrency currency){
        // -1 marks that no preference was saved; it and any code other than 0, 1 or 2 produce "".
        int preferedFundingMethod = Utils.getSharedPrefInt(getContext()
                .getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", -1);

        if (preferedFundingMethod != -1) {
            if (preferedFundingMethod == 0) {
                return "credit";
            } else if (preferedFundingMethod == 1) {
                return "android_pay";
            } else if (preferedFundingMethod == 2) {
                return "ach";
            }
        }
        return "";
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google Pay request code is handled, and this bar is passed in as the manager's
        // listener.
        if (requestCode == GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE) {
            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }
    /**
     * Bridge object registered on the main web view; the page posts a JSON message naming a method
     * and its params.
     */
    private class WebAppInterface {

        FundingBar host;

        WebAppInterface(FundingBar b) {
            host = b;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            JSONObject jo = null;
            String method = null;
            String params = null;
            try {
                jo = new JSONObject(message);
                method = jo.getString("method");
                params = jo.getString("params");

            } catch (Exception e) { }
            host.onJSMethod(method, params);
        }
    }

    public void onJSMethod(String method, String params) {
        if (method == null) return;

        // Each method name has its own independent check; since the names differ, one message
        // triggers at most one branch.
        if (method.equals("launchInAppBrowser") && params != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(activity, Uri.parse(params));

        }
        if (method.equals("launchExternalBrowser") && params != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
            activity.startActivity(intent);
        }

        if (method.equals("doNativePayment")) {
            try {
                // currency, country, amount and convenienceFee must all be present; a missing one
                // throws before startPayment, so no payment starts.
                JSONObject data = new JSONObject(params);
                String currencyCode = data.getString("currency");
                String countryCode = data.getString("country");
                int amount = data.getInt("amount");
                int fee = data.getInt("convenienceFee");
                String merchantId = null;
                if (data.has("merchantId")) merchantId = data.getString("merchantId");
                GooglePayManager.getInstance().startPayment(activity, PRCurrency.createWithCode(currencyCode), amount, 0, merchantId);
            } catch (Exception e) {

            }
        }
        if (method.equals("expandSheet")) {
            final FundingBar bar = this;
            // Layout changes are posted to the UI thread because bridge calls run on another
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setSheetHeight(true);
                }
            });
        }
        if (method.equals("collapseSheet")) {
            final FundingBar bar = this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setSheetHeight(false);
                }
            });
        }
        if (method.equals("refreshUserData") || method.equals("updateEBTBalance")) {
            final FundingBar bar = this;
            // The user is reloaded, then the header is refreshed and the wallet data is pushed to
            // the page again; errors leave both unchanged.
            AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                    bar.refreshBalanceView();
                    bar.pushFundingData();
                }

                @Override
                public void onError(PRBaseResponse prBaseResponse) { /* ignored */ }
            });
        }
        if (method.equals("setWalletId")) {
            // walletId is set straight away on the bridge thread, while the header refresh and the
            // listener call are posted to the UI thread.
            this.walletId = params;
            final FundingBar bar = this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.refreshBalanceView();
                    bar.onWalletChange(bar.walletId);
                }
            });
        }

        if (method.equals("exitEBTMode")) {
            onExitEBT();
        }

        if (method.equals("showSecurityScreen")) {
            Intent intent = new Intent(getContext(), SecurityWebPageActivity.class);
            getContext().startActivity(intent);
        }

        if (method.equals("closeFundingSheet")) {
            /** closes the funding sheet by switching the balance view icon state */
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCloseFundingBar();
                }
            });
        }
    }

    @Override
    public void onExitEBT(){
        // Switches to the "USD" wallet id, refreshes the header and notifies the host on the UI
        // thread, then reloads the user and refreshes the header once more.
        walletId = "USD";
       final FundingBar bar = this;
       activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.refreshBalanceView();
                    bar.onWalletChange("USD");
                }
            });

        AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) { bar.refreshBalanceView(); }

                @Override
                public void onError(PRBaseResponse prBaseResponse) { /* ignored */ }
            });
    }

    public void onShow() {
        // Loading on every show means each opening reloads the page and pushes data again.
        loadWebView();
    }

    /**
     * Must run before onShow and before any page message, because the activity is used by those
     * paths.
     */
    public void updateUI(String walletId, Activity activity, boolean showWalletsMode){
        this.walletId = walletId;
        this.activity = activity;
        this.showWalletsMode = showWalletsMode;
        refreshBalanceView();
    }



    private void runJavascript(String jsCode) {
        // JavaScript sent through this helper always goes to the main web view.
        WebView wv = webView;
        evaluateJs(jsCode, wv, null);
    }

    private void evaluateJs(String js, WebView wv, ValueCallback<String> vcb) {
        // vcb is null when the script's result is not needed.
        wv.evaluateJavascript(js, vcb);
    }

    private void fetchLaunchUrl() {
        final FundingBar bar = this;
        // Asks for an "add_funds" launch URL; the returned token is placed inside a single-quoted
        // JavaScript literal.
        CalvaNorSDK.INSTANCE.getApiManager().getLaunchUrl("add_funds", "", null, new PRApiResultCallback<PRGetLaunchUrl>() {
            @Override
            public void onResponse(PRGetLaunchUrl prGetLaunchUrl) {
                bar.runJavascript("window.setUserToken('" + prGetLaunchUrl.getToken() + "');");
            }

            @Override
            public void onError(PRBaseResponse prBaseResponse) { /* ignored */ }
        });
    }

    private void clearWebView() { webView.loadUrl("about:blank"); }

    private void refreshBalanceView() {
        // The header shows the current walletId, with this bar receiving its toggle and
        // wallet-change callbacks.
        balanceView.updateUI(walletId, this);
    }

    @Override
    public void onBalanceViewToggle(boolean visible, boolean animate) {
        // A toggle from the balance view drives open and close; closing blanks the page before the
        // host is told.
        notifyFundingBarState(visible, animate);
    }

    @Override
    public void onWalletChange(String newWallet) {
        if(listener != null) listener.onWalletChange(newWallet);
    }

    public void openFundingBar(){
        // Opening goes through the balance view's toggle icon animation.
        balanceView.animateToggleIcon(false);
    }

    public void setFundingBarListener(FundingBarListener listener) { this.listener = listener; }

    public void setAllowCurrencyChange(boolean allowChange){
        balanceView.setAllowCurrencyChange(allowChange);
    }

    /**
     * Host callbacks for the bar opening or closing and for wallet switches.
     */
    public interface FundingBarListener {
        void onFundingBarStateChange(boolean open);
        void onWalletChange(String newWallet);
    }
}
