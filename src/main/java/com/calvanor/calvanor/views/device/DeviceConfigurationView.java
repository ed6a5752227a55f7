/*
 * Registration step that shows the device's configuration page in a WebView, keeping a loader up
 * until the last page of a redirect chain has loaded. updateUI builds the page URL from the public
 * config's manage URL, the auth token and the device id. The page reports back through a
 * JavaScript object named Android, whose methods either finish the activity or tell it the
 * configuration was cancelled.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

public class DeviceConfigurationView extends BaseDeviceRegistrationView {

  private ProgressBarHandler progressBar;

  private LinearLayout loaderLayout;

  private LinearLayout webViewContainer;

  private WebView harnessWebView;

  /**
   * These initializers run after init, which the superclass constructor calls, and init does not
   * read these flags.
   */
  private boolean pageLoaded = true;

  /**
   * Set when a new URL is requested while the previous page is still loading.
   */
  private boolean redirectPending = false;

  /**
   * Keeps showLoader from showing the loader again while it is already up; showContent clears it.
   */
  private boolean loading = false;

  public DeviceConfigurationView(DeviceRegistration activity) {
    super(activity);
  }

  private void showContent() {
    loading = false;
    loaderLayout.setVisibility(GONE);
    progressBar.hide();
    webViewContainer.setVisibility(VISIBLE);
  }

  private void showLoader() {
    if(!loading) {
      loading = true;
      loaderLayout.setVisibility(VISIBLE);
      progressBar.show();
      webViewContainer.setVisibility(GONE);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_harness_configuration, this);

    loaderLayout = findViewById(R.id.loader);
    progressBar = new ProgressBarHandler(getContext(), loaderLayout);

    webViewContainer = findViewById(R.id.web_view_container);
    webViewContainer.setVisibility(GONE);

    harnessWebView = findViewById(R.id.harness_profile_wv);
    harnessWebView.getSettings().setJavaScriptEnabled(true);
    harnessWebView.setWebViewClient(new WebViewClient() {
      // Trace: page A starts loading and pageLoaded goes false. A redirect to B arrives mid-load,
      // which sets redirectPending. When A finishes, only the flag is cleared and the loader
      // stays. When B then finishes with nothing pending, pageLoaded turns true and the content
      // appears.
      public void onPageFinished(WebView view, String url) {
        // Change the flag only if we have not been redirected.
        if(!redirectPending) {
          pageLoaded = true;
        }

        // If no pending redirect, just go over and present the view.
        if (pageLoaded && !redirectPending) {
          showContent();
        } else {
          redirectPending = false; // reset for the next load.
        }
      }

      public void onPageStarted(WebView view, String url,
                                Bitmap loadedIcon) {
        // The page is loading again, so it is no longer loaded.
        pageLoaded = false;

        showLoader();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // We may get redirected on a local URL (i.e new page), so update the pending redirect state.
        if (!pageLoaded) {
          redirectPending = true;
        }

        pageLoaded = false;

        // Load the url in this webview.
        view.loadUrl(url);

        // Loading the URL here and returning true keeps every navigation inside this WebView.
        return true;
      }

    });
    // Exposes the interface to page scripts as the global "Android"; only its @JavascriptInterface
    // methods are callable.
    harnessWebView.addJavascriptInterface(new DeviceConfigurationView.WebAppInterface(getContext()), "Android");
  }

  @Override
  public void updateUI(PRDeviceInfo deviceInfo, boolean isEdit) {
    Utils.hideKeyboard(getActivity(), this);

    // deviceInfo must be non-null, since its id goes into the URL.
    String url = getActivity().getString(R.string.dev_reg_harness_profile_web_url,
            AccountManager.getInstance().getPublicConfig().getManageUrl(),
            AccountManager.getInstance().getCalvaNorAuthToken(), deviceInfo.getId());
    harnessWebView.loadUrl(url);

    // onPageStarted also calls showLoader; the loading flag keeps the second call from repeating
    // the work.
    showLoader();
  }

  @Override
  public int getTitle(boolean isEdit) {
    return (isEdit ? R.string.dev_edit_step6_title : R.string.dev_reg_step6_title);
  }

  @Override
  public ViewSection getViewSection() {
    return ViewSection.CONFIGURATION;
  }

  class WebAppInterface {

    final Context context;

    WebAppInterface(Context context) {
      this.context = context;
    }

    @JavascriptInterface
    public void harnessProfileSubmitSuccess() {
      // Shows a success toast and then closes the registration activity.
      Toast.makeText(context, R.string.harness_profile_save_success, Toast.LENGTH_LONG).show();
      getActivity().finish();
    }

    @JavascriptInterface
    public void cancelHarnessProfile() {
      Toast.makeText(context, R.string.harness_profile_canceled, Toast.LENGTH_SHORT).show();
      getActivity().onHarnessConfigCancel();
    }
  }
}
