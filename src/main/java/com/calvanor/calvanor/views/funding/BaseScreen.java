/*
 * Base RelativeLayout that gives funding screens a set of shared helpers: one reusable progress
 * dialog, error and info dialogs, keyboard hiding, a Google Pay readiness check, analytics events
 * and storage of the chosen funding source. The progress dialog is the only state.
 * showProgressDialog builds it once and then reuses it. dismissProgressDialog hides it and drops
 * it, and it also runs before any error dialog appears, so the next show builds a new one.
 */
package com.calvanor.calvanor.views.funding;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.Utils;

public class BaseScreen extends RelativeLayout {

    /**
     * The single progress dialog this screen owns; null while none is held.
     */
    private ProgressDialog progressDialog;

    public BaseScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void dismissProgressDialog() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Cleared even when the dialog is not showing, so the next showProgressDialog creates
            // a new dialog instead of reusing this one.
            this.progressDialog = null;
        }
    }

    protected void displayErrorDialog(String message) {
        // Any running progress dialog is closed first, so the error does not appear alongside a
        // spinner.
        dismissProgressDialog();
        ErrorDialog errorDialog = new ErrorDialog(getContext(), message, null);
        errorDialog.show();
    }

    protected void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks which window's keyboard to hide, so the view must be
        // attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showInfoDialog(String message) {
        // The title comes from the R.string.info resource, and the call goes to the two-argument
        // overload.
        showInfoDialog(getResources().getString(R.string.info), message);
    }

    protected void showProgressDialog(int title, int message) {
        // A value of zero or below counts as unset, so showProgressDialog(0, 0) shows the
        // processing title with the please-wait message.
        if (title <= 0) {
            title = R.string.progress_processing;
        }

        if (message <= 0) {
            message = R.string.progress_please_wait;
        }

        if (this.progressDialog == null) {
            this.progressDialog = Utils.showProgressDialog(getContext(), title, message);
        } else {
            this.progressDialog.setTitle(title);
            // The message id is resolved to a string here, while the title is passed as a resource
            // id.
            this.progressDialog.setMessage(getResources().getString(message));
            this.progressDialog.show();
        }
    }

    @RequiresApi(api = 21)
    public BaseScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void showInfoDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog(getContext(), message, title);
        alertDialog.show();
    }

    protected boolean isGooglePaySupported() {
        return GooglePayManager.getInstance().isGooglePayReady();
    }

    protected void logFlurryEventUponFunding(String method){
        FlurryManager.logEvent("EVENT_ADD_FUNDS_SCREEN_FUNDING_BUTTON_TAPPED",
                FlurryManager.getDataMap("method",method));
    }

    protected void logFundingMethodSelectionFlurryEvent(String method){
        FlurryManager.logEvent("EVENT_FUNDING_METHODS_SCREEN_FUNDING_METHOD_SELECTED",
                FlurryManager.getDataMap("method",method));
    }

    /**
     * FundingBar.getPreferedFundingMethod reads these codes back: 0 means credit, 1 means
     * android_pay and 2 means ach. The preference is stored through the application context.
     */
    protected void storeFundingMethodPreference(int fundingSource){
        Utils.setSharedPrefInt(getContext().getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", fundingSource);
    }
}
