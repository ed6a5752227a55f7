/*
 * Redeems a coupon code for the signed-in user through AccountManager, showing a progress dialog
 * during the request and then a success or error dialog. The boolean outcome goes to an optional
 * CouponRedemptionListener. A 521 status opens a mobile onboarding dialog instead, and confirming
 * it calls redeemCoupon again with the same arguments. One ProgressDialog is created lazily and
 * reused across calls.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CouponSuccessDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.MobileOnBoardDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;

public class CouponRedemptionHelper {

    private final Activity activity;
    private final CouponRedemptionListener listener;

    private ProgressDialog progressDialog;

    public CouponRedemptionHelper(Activity activity, CouponRedemptionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public interface CouponRedemptionListener {
        void onRedemption(boolean result);
    }

    /**
     * A null listener is allowed; results are then just dropped.
     */
    private void notifyListener(boolean result) {
        if(listener != null) {
            listener.onRedemption(result);
        }
    }

    private void showOnBoardDialog(String couponCode, boolean showSuccess) {
        MobileOnBoardDialog dialog = new MobileOnBoardDialog(activity, true,
            new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                    // Any result other than OK ends the flow without notifying the listener.
                    if(result.equals(CalvaNorDialog.Result.OK)) {
                        redeemCoupon(couponCode, showSuccess);
                    }
                }
            });
        dialog.show();
    }

    public void redeemCoupon(final String couponCode) {
        redeemCoupon(couponCode, false);
    }

    public void redeemCoupon(final String couponCode, final boolean showSuccess) {

        // Without auth credentials the call returns silently: no dialog and no listener callback.
        if(!AccountManager.getInstance().hasAuthCredentials()) return;

        // The dialog is created on first use and shown again on later calls, including the retry
        // after onboarding.
        if(progressDialog == null) {
            progressDialog = Utils.showProgressDialog(activity,
                    R.string.progress_redeeming_coupon, R.string.progress_please_wait);
        } else if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

        AccountManager.getInstance().redeemCouponCode(couponCode, new PRApiResultCallback<PRUser>() {

            @Override
            public void onResponse(PRUser user) {

                progressDialog.dismiss();

                CalvaNorDialogListenerImpl listener = null;

                // With showSuccess, the listener is notified only when the success dialog is
                // dismissed; otherwise it is notified right after the dialog is shown.
                if(showSuccess) {
                    listener = new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                            notifyListener(true);
                        }
                    };
                }

                CouponSuccessDialog successDialog = new CouponSuccessDialog(activity, listener);
                successDialog.show();

                if(listener == null) {
                    notifyListener(true);
                }
            }

            @Override
            public void onError(PRBaseResponse response) {

                progressDialog.dismiss();

                int status = response.getStatusCode();

                // the mobile number has to be on-boarded first
                if(status == 521) {
                    // The listener is not notified here; the outcome is reported by the retried
                    // redemption, if any.
                    showOnBoardDialog(couponCode, showSuccess);
                    return;
                }

                int titleId = R.string.error_sorry;
                int messageId = R.string.error_invalid_coupon;
                String reason = response.getReason();
                switch(status) {
                    case 2:
                        if(reason.contains("PHONE")) {
                            messageId = R.string.status_code_invalid_mobile;
                        } else if(reason.contains("code")) {
                            messageId = R.string.status_code_coupon_invalid;
                        } else {
                            messageId = R.string.unexpected_error;
                        }
                        break;
                    // 500 and 501 keep the default invalid-coupon message.
                    case 500:
                    case 501:
                        break;
                    case 502:
                        messageId = R.string.error_coupon_already_used;
                        break;
                    case 503:
                        messageId = R.string.error_free_vend_already_used;
                        break;
                    case 100:
                        messageId = R.string.error_number_already_registered;
                        break;
                    case 504:
                        messageId = R.string.error_text_message_send_failed;
                        break;
                    case -101:
                    case -1:
                        messageId = R.string.server_unreachable;
                        titleId = R.string.network_error;
                        break;
                    case -103:
                        messageId = R.string.error_check_internet_connection;
                        titleId = R.string.network_error;
                        break;
                    default:
                        messageId = R.string.unexpected_error;
                        break;
                }
                // A mapped message replaces the server's reason; for unmapped codes the server's
                // reason is shown if non-empty, e.g. status 999 with reason "Expired" shows
                // "Expired", otherwise the generic unexpected-error text.
                if(messageId != R.string.unexpected_error) {
                    reason = activity.getString(messageId);
                } else if(TextUtils.isEmpty(reason)) {
                    reason = activity.getString(R.string.unexpected_error);
                }
                ErrorDialog errorDialog = new ErrorDialog(activity, activity.getString(titleId), reason, null);
                errorDialog.show();
                // Called after the error dialog is shown, without waiting for it to be dismissed.
                notifyListener(false);
            }
        });
    }

}
