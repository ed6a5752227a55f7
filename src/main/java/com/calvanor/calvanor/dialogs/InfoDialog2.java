/*
 * Shows a message dialog in one of two modes chosen by the model: a full-screen web page in a
 * WebView, or an image, heading, message, subtext and one action button. The action button either
 * closes with Result.DONE or, when the model has both a URL and a label, first reports
 * ACTION_TAPPED to the listener and opens that URL. URLs with the app's own scheme or a download
 * link go to CustomUrlHelper; others open in a Custom Tab. The close icon closes with
 * Result.CANCEL.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.squareup.picasso.Picasso;

public class InfoDialog2 extends CalvaNorDialog implements View.OnClickListener {
    /**
     * Event name sent to the listener's onEvent just before an action URL is opened.
     */
    public static final String ACTION_TAPPED = "action_tapped";

    private final InfoDialog2Model model;
    private ImageView imageView;
    private TextView headingView;
    private TextView messageView;
    private TextView subTextView;
    private ImageView closeButton;
	private WebView webView;
	private Button actionButton;
	/**
	 * Handles app-specific links from the action button; it is built once per dialog with an
	 * Activity.
	 */
	private CustomUrlHelper customUrlHelper;

	public InfoDialog2(Activity activity, InfoDialog2Model model, CalvaNorDialogListener listener) {
        super(activity, listener);
        this.model = model;
        // Of the callbacks, only coupon redemption does anything, and that just clears the stored
        // custom URL; the rest are left empty.
        customUrlHelper = new CustomUrlHelper(activity, new CustomUrlHelper.CustomUrlResultListener() {
	        @Override
	        public void onPhoneLogin(String phoneNumber) {

	        }

	        @Override
	        public void openFundingBar() {

	        }

	        @Override
	        public void onCouponRedemption(boolean shouldLaunchCoupon) {
		        CustomUrlHelper.clearCustomUrlPref();
	        }

	        @Override
	        public void onScanToPay(String qrCode) {

	        }

	        @Override
		    public void hideFundingBar() {
	        }
        });
    }

    private void populateContent() {
        // A full-screen URL is shown in the web view; otherwise the image, texts and action button are shown
        if (model.isFullScreenUrl()) {
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is turned on only in full-screen mode, the only mode that loads a page.
            webSettings.setJavaScriptEnabled(true);

            String url = model.getUrl();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                	// Whether to continue past a certificate error is decided by
                	// Utils.shouldProceedWithSslError; otherwise the load is cancelled.
                	if (Utils.shouldProceedWithSslError(sslError)) {
		                sslErrorHandler.proceed();
	                } else {
                		sslErrorHandler.cancel();
	                }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links clicked inside the page load in this same WebView instead of leaving
                    // the app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }
            });
            webView.loadUrl(url);
        } else {
            if (!TextUtils.isEmpty(model.getImageUrl())) {
                imageView.setVisibility(View.VISIBLE);
                // Picasso loads the remote image asynchronously straight into the view.
                Picasso.with(getContext()).load(model.getImageUrl()).into(imageView);
            }

            if (!TextUtils.isEmpty(model.getHeading())) {
                headingView.setText(model.getHeading());
                headingView.setVisibility(View.VISIBLE);
            }

	        if (!TextUtils.isEmpty(model.getMessage())) {
		        messageView.setText(model.getMessage());
		        messageView.setVisibility(View.VISIBLE);
	        }

	        if (!TextUtils.isEmpty(model.getSubText())) {
		        subTextView.setText(model.getSubText());
		        subTextView.setVisibility(View.VISIBLE);
	        }

	        // In card mode the button is always shown: labelled with urlLabel when there is an
	        // action URL, otherwise with the OK string.
	        actionButton.setVisibility(View.VISIBLE);
	        if (hasActionUrl()) {
				actionButton.setText(model.getUrlLabel());
	        } else {
	        	actionButton.setText(R.string.dialog_ok);
	        }
        }
    }

    @Override
    protected View initLayout() {
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert_message, null);
        imageView = dlgView.findViewById(R.id.dialog_info_image);
        headingView = dlgView.findViewById(R.id.dialog_info_title);
        messageView = dlgView.findViewById(R.id.dialog_info_message);
        subTextView = dlgView.findViewById(R.id.dialog_info_subtext);
        closeButton = dlgView.findViewById(R.id.dialog_info_close_btn);
        webView = dlgView.findViewById(R.id.alert_dlg_webview);
        actionButton = dlgView.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Runs after every view is looked up, since populateContent uses them all.
        populateContent();
        return dlgView;
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.action_btn) {
			if (hasActionUrl()) {
				// The listener may be null, so the event is sent only when one exists.
				if (getListener() != null) {
					getListener().onEvent(this, ACTION_TAPPED);
				}

				String url = model.getUrl();
				// The app's own scheme, or a URL containing the download path at an index above 0,
				// is handled inside the app; any other URL opens in a Custom Tab.
				if (url.startsWith("payr://") ||
						url.indexOf("calvanor.com/download") > 0) {
					customUrlHelper.parseCustomUrl(url, false);
					customUrlHelper.handleCustomUrl();
				} else {
					CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
					customTabsIntent.launchUrl(getContext(), Uri.parse(url));
				}
			}
			// Result.DONE is sent whether or not a URL was opened, so the plain OK button also
			// closes the dialog.
			notifyDismiss(Result.DONE, null);
		}

		if (view.getId() == R.id.dialog_info_close_btn) {
			notifyDismiss(Result.CANCEL, null);
		}
    }

    private boolean hasActionUrl() {
    	// Both a URL and a label are required; a URL without a label is treated as having no
    	// action.
    	return !TextUtils.isEmpty(model.getUrl()) && !TextUtils.isEmpty(model.getUrlLabel());
    }
}
