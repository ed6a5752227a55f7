/*
 * Wraps a platform AlertDialog around a view that each subclass builds in initLayout, plus an
 * optional ProgressDialog. The alert is created on the first show and then reused, so initLayout
 * runs at most once per instance. Every close path ends in notifyDismiss, which tells the listener
 * and then closes the alert. Back-button and outside-touch cancels reach onCancel, and dismiss()
 * goes through cancel(), so these report CANCEL with an empty message.
 */
package com.calvanor.calvanor.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

abstract public class CalvaNorDialog implements DialogInterface.OnCancelListener {

    /**
     * Outcome passed to onDismiss; of these, the base class itself only produces CANCEL.
     */
    public enum Result {
        CANCEL, DONE, SAVE, CONTINUE, OK, USE, SCAN, TEXT, SUCCESS, ERROR
    }

    /**
     * onDismiss is called from notifyDismiss before the alert is closed.
     */
    public interface CalvaNorDialogListener {

        void onDismiss(CalvaNorDialog dialog, Result result, String message);

        void onEvent(CalvaNorDialog dialog, String event);
    }

    /**
     * May be null (LoyaltyProgramDialog passes null); notifyDismiss checks for it before calling.
     */
    private final CalvaNorDialogListener listener;
    final Context context;
    /**
     * Null until the first show; never reset afterwards, so later shows reuse the same view.
     */
    private android.app.AlertDialog alertDialog;
    /**
     * Non-null only from showProgress until dismissProgress.
     */
    private ProgressDialog progressDialog;

    public CalvaNorDialog(Context context, CalvaNorDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Closes only a visible alert and ignores any exception dismiss throws, so the close path
     * carries on. A plain dismiss does not fire the cancel listener, so this does not loop back
     * into onCancel.
     */
    private void dismissAlert() {
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null flag leaves the outside-touch setting as it already is, so a plain show() keeps what
     * an earlier call set.
     */
    private void ensureAlertDialog(Boolean canceledOnTouchOutside) {

        if (alertDialog == null) {

            android.app.AlertDialog.Builder localBuilder = new android.app.AlertDialog.Builder(context);
            localBuilder.setView(initLayout());
            alertDialog = localBuilder.create();
            // Registering this object sends back-button and outside-touch cancels to onCancel.
            alertDialog.setOnCancelListener(this);
        }

        if (canceledOnTouchOutside != null) {
            alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    /**
     * The finally clears the field even when dismiss throws, so the next showProgress builds a new
     * dialog.
     */
    void dismissProgress() {

        try {
            if (progressDialog != null && context != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
    }

    void notifyDismiss(Result result, String message) {
        if (listener != null) {
            listener.onDismiss(this, result, message);
        }
        dismissAlert();
    }

    /**
     * Does nothing if the alert was never shown or is hidden; otherwise the listener receives
     * CANCEL.
     */
    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            cancel();
        }

    }

    /**
     * Needs the alert to exist, since it reads the alert's window without a null check.
     */
    void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(alertDialog.getWindow().getDecorView().getApplicationWindowToken(), 0);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Asks for the soft keyboard to stay visible on the alert's window; needs the alert to exist.
     */
    void setAdjustResize(){
        if (alertDialog.getWindow() != null){
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Ids of zero or below fall back to defaults, so showProgress(0, 0) shows the processing title
     * and please-wait message. An existing dialog is updated and shown again instead of being
     * rebuilt.
     */
    void showProgress(int title, int message) {
        if (title <= 0) {
            title = R.string.progress_processing;
        }

        if (message <= 0) {
            message = R.string.progress_please_wait;
        }

        if (progressDialog == null) {
            progressDialog = Utils.showProgressDialog(getContext(), title, message);
        } else {
            progressDialog.setTitle(title);
            progressDialog.setMessage(getContext().getResources().getString(message));
            progressDialog.show();
        }
    }

    public void show() {
        show(null);
    }

    public void show(Boolean canceledOnTouchOutside) {
        ensureAlertDialog(canceledOnTouchOutside);
        if (context != null) {
            if (!alertDialog.isShowing()) {
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * With largeLayout true the window is resized after it is shown, to full width and 85% of
     * screen height; on a 2000 px tall screen that is 1700 px.
     */
    void show(Boolean canceledOnTouchOutside, Boolean largeLayout) {
        ensureAlertDialog(canceledOnTouchOutside);
        if (context != null) {
            if (!alertDialog.isShowing()) {
                try {
                    alertDialog.show();


                    if(largeLayout != null && largeLayout) {
                        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

                        double dialogHeightPercent = 0.85;  //85% of total height
                        // The int cast truncates, so 1999 px gives 1699.15 and then 1699.
                        int height = (int) (displayMetrics.heightPixels * dialogHeightPercent);
                        int width = displayMetrics.widthPixels;
                        alertDialog.getWindow().setLayout(width, height);
                    }

                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Final, so every cancel reports CANCEL with an empty message.
     */
    final void cancel() {
        notifyDismiss(Result.CANCEL, "");
    }

    CalvaNorDialogListener getListener() {
        return listener;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract View initLayout();

    public boolean isShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }

}
