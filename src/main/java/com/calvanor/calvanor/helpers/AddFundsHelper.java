/*
 * Runs the add-funds flow for one currency and amount. promptForPin shows a PIN dialog, and its
 * DONE result feeds the PIN and optional zip code into fund, which picks a payment source and
 * calls AccountManager.fundAccount with a FundAccountListener. On success the listener notifies
 * the caller through OnFundsListener, reports the new balance by popup or local broadcast, and may
 * send a staged auto-reload change; on failure it maps the status code to a dialog. The
 * updateUserforAutoReload flag is shared by the dialog callbacks and the funding callbacks, and is
 * cleared once an auto-reload update request is sent.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.AddCardActivity;
import com.calvanor.calvanor.activity.AddFundsActivity;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.CustomerSupportDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PinEntryDialog;
import com.calvanor.calvanor.dialogs.ResetPinHandler;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRUser;

/**
 * Each instance serves one funding attempt: currency and amount are fixed at construction, while
 * the progress dialog, PIN dialog and update flag change as the flow runs.
 */
public class AddFundsHelper {
    private final Activity activity;
    private final PRCurrency currency;
    private final int amount;
    private ProgressDialog progressDialog;
    /**
     * Set when the user flips the auto-reload toggle in the PIN dialog; while true,
     * updateAutoReloadSettings sends the staged config, and the cancel path warns that the change
     * was not saved.
     */
    private boolean updateUserforAutoReload = false;

    public interface OnFundsListener {
        public void onFundsAdded();
    }

    /**
     * May be null; it is checked before onFundsAdded is called.
     */
    private final OnFundsListener listener;

    public AddFundsHelper(Activity activity, PRCurrency currency, int amount, OnFundsListener listener) {
        this.activity = activity;
        this.currency = currency;
        this.amount = amount;
        this.listener = listener;
    }

    // fundingMethod 2 is Masterpass
    public void promptForPin(final int fundingMethod) {
        // The Masterpass dialog gets no auto-reload message, so its toggle text comes only from
        // getAutoReloadMsg for the other methods.
        final boolean isMasterPassFunding = fundingMethod == 2;
        pinEntryDialog = new PinEntryDialog(activity,
                isMasterPassFunding ? null : getAutoReloadMsg(),
                currency,
                isMasterPassFunding,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                        // Data such as "1234:98765" gives pin "1234" and zip "98765", and "1234"
                        // alone gives a null zip; empty data makes parsePinDialog return null, so
                        // fund is not called and the dialog just closes.
                        if (result == CalvaNorDialog.Result.DONE) {
                            String[] parsed = parsePinDialog(data);
                            if (parsed != null) {
                                String pin = parsed.length > 0 ? parsed[0] : null;
                                String zip = parsed.length > 1 ? parsed[1] : null;
                                fund(pin, zip, null, fundingMethod);
                            }
                        } else if (result == CalvaNorDialog.Result.CONTINUE) {
                            if (pinEntryDialog != null)
                                pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                            if (isMasterPassFunding) {
                                launchAddFundsActivity(activity);
                            } else {
                                handleForgotPinResult(activity, currency);
                            }
                        } else {
                            if (pinEntryDialog != null && updateUserforAutoReload && pinEntryDialog.isToggleButtonOn()) {
                                pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                                new AlertDialog(activity, R.string.auto_reload_not_saved, R.string.warning).show();
                            }
                        }
                    }

                    @Override
                    public void onEvent(CalvaNorDialog dialog, String event) {
                        // Only this event is handled; any other event string is ignored.
                        if (event.equals("auto_reload_toggled")) {
                            updateUserforAutoReload = true;
                            // The toggled state is staged as the settings row does: on reloads 200 at 1000.
                            boolean on = pinEntryDialog.isToggleButtonOn();
                            AccountManager.getInstance().setTempAutoReloadConfigForCurrency(currency, new PRAutoReloadConfig(on ? 200 : 0, on ? 1000 : 0));
                            // When toggled off both config values are zero, so the reload amount
                            // is zero and the update is sent at once with a null PIN; when toggled
                            // on, the change stays staged until funding succeeds and then goes out
                            // with the entered PIN.
                            if (!isAutoReloadEnabledForCurrency(currency))
                                updateAutoReloadSettings(currency, null);
                        }
                    }
                }
        );

        pinEntryDialog.show();
    }


    /**
     * Null until promptForPin runs; callbacks that may outlive or precede the dialog check it
     * before use.
     */
    private PinEntryDialog pinEntryDialog;

    /**
     * Starts the reset-PIN flow and logs its outcome; only success leads anywhere further.
     */
    private void handleForgotPinResult(final Context ctx, final PRCurrency currency) {

        new ResetPinHandler(ctx, new ResetPinHandler.ResetPinListener() {
            @Override
            public void onResetPinSuccess(String zipCode) {
                FlurryManager.logEvent("User_ForgotPin", FlurryManager.getDataMap("status", "success"));
                // Refreshes the controls only when the flow was started from AddFundsActivity.
                if (ctx instanceof AddFundsActivity) {
                    ((AddFundsActivity) ctx).refreshControls();
                }
                // After a successful reset the user is sent to add a card for the same currency.
                launchAddCardActivity(ctx, currency);
            }

            @Override
            public void onCanceled() {
                FlurryManager.logEvent("User_ForgotPin", FlurryManager.getDataMap("status", "canceled"));
            }
        }).go();
    }


    private void launchAddCardActivity(Context ctx, PRCurrency currency) {
        Intent intent = new Intent(ctx, AddCardActivity.class);
        // The currency travels as its index under "currencyIndex", not as the enum itself.
        intent.putExtra("currencyIndex", currency.index());
        ctx.startActivity(intent);
    }

    private void launchAddFundsActivity(Context ctx) {
        Intent intent = new Intent(ctx, AddFundsActivity.class);
        // The action string is carried as the EXTRA_INTENT extra rather than set with setAction.
        intent.putExtra(Intent.EXTRA_INTENT, "INTENT_ACTION_MP_DELETE_CARD");
        ctx.startActivity(intent);
    }


    // fundingOption 1 is Android Pay, 2 is Masterpass, anything else the stored card
    public void fund(String pin, String zipCode, String androidPayToken, int fundingOption) {

        // Shown before the request; both FundAccountListener callbacks dismiss it through
        // dismissProgressDialog.
        progressDialog = Utils.showProgressDialog(activity, R.string.progress_processing, R.string.progress_please_wait);

        String paymentToken;
        String paymentSource;
        String gateway;
        boolean isCardPayment;

        // The Android Pay branch needs both a token and option 1; option 1 with an empty token
        // falls into the next branch and is charged as a stored card with isCardPayment true.
        if (!TextUtils.isEmpty(androidPayToken) && fundingOption == 1) {
            paymentToken = androidPayToken;
            paymentSource = "android_pay";
            gateway = "stripe";
            isCardPayment = false;
        } else if (fundingOption != 2) {
            paymentSource = "credit_card";
            paymentToken = null;
            gateway = null;
            isCardPayment = true;
        } else {
            gateway = "masterpass";
            paymentSource = "credit_card";
            paymentToken = null;
            isCardPayment = false;
        }

        // The listener is built in the argument list, so it reads hasFunded before the request is
        // made.
        AccountManager.getInstance().fundAccount(currency, amount, pin, paymentSource, paymentToken, gateway, null, zipCode,
                new FundAccountListener(amount, currency, pin, isCardPayment));
    }

    /**
     * With prompt true the result is shown as a popup and no broadcast is sent.
     */
    private void sendLocalBroadcastUpdateFunds(int amount, int balance, PRCurrency currency, boolean hasFundedBefore, boolean prompt) {

        String amountStr = Utils.formatValueToDollars(amount, currency);
        String balanceStr = Utils.formatValueToDollars(balance, currency);
        if (prompt) {
            showFundsUpdatedDialogwithZipCodeWarning(amountStr, balanceStr);
        } else {
            LocalBroadCastHelper.sendLocalBroadcastUpdateFunds(activity,
                    amountStr,
                    balanceStr,
                    hasFundedBefore,
                    "bb",
                    AccountManager.getInstance().getCurrentActivity());
        }
    }

    private class FundAccountListener implements PRApiResultCallback<PRUser> {

        private final int amount;
        private final PRCurrency currency;
        private final String pin;
        private final boolean isCardPayment;

        /**
         * Snapshot of whether the user had funded before this request, passed on to the broadcast.
         */
        private final boolean hasUserFundedBefore;

        private FundAccountListener(int amount, PRCurrency currency, String pin, boolean isCardPayment) {
            this.amount = amount;
            this.currency = currency;
            this.pin = pin;
            this.isCardPayment = isCardPayment;
            PRUser user = AccountManager.getInstance().getUser();
            this.hasUserFundedBefore = user != null && user.hasFunded();
        }

        @Override
        public void onResponse(PRUser user) {

            dismissProgressDialog();

            Utils.showToast(activity, activity.getString(R.string.reload_successful));

            long balance = 0;
            PRUser updatedUser = AccountManager.getInstance().getUser();
            PRCard card = null;
            if (updatedUser != null) {
                // Uses the outer currency field; it equals this listener's currency because fund
                // passes that field in.
                balance = updatedUser.getBalance(AddFundsHelper.this.currency);

                // The stored card is looked up only for card payments; otherwise card stays null
                // and the event gets a null card type.
                if (isCardPayment) {
                    card = updatedUser.getStoredCard(currency);
                }
                Utils.dropFundsReloadedFlurryEvent(updatedUser, card != null ? card.getCardType() : null);
            }
            if (listener != null) {
                listener.onFundsAdded();
            }

            boolean usedStoredCard = false;
            // Only a card payment whose stored card has isAskForZip set takes the popup path, and
            // that path does not call updateAutoReloadSettings.
            if (isCardPayment && card != null && card.isAskForZip()) {
                usedStoredCard = true;
            }

            //show notification popup and do nothing else
            if (usedStoredCard) {
                sendLocalBroadcastUpdateFunds(amount, (int) balance, AddFundsHelper.this.currency, hasUserFundedBefore, true);
            } else {
                sendLocalBroadcastUpdateFunds(amount, (int) balance, AddFundsHelper.this.currency, hasUserFundedBefore, false);
                // The PIN from this funding is reused, so a staged toggle-on change is sent with
                // the same PIN.
                updateAutoReloadSettings(currency, pin);
            }
        }

        @Override
        public void onError(PRBaseResponse prBaseResponse) {
            dismissProgressDialog();
            // Logs the failure of a staged auto-reload change, since that change will not be sent
            // after a failed funding.
            if (updateUserforAutoReload) {
                pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "failure");
            }

            String message;
            int errorCode = prBaseResponse.getStatusCode();
            String errorMsg = prBaseResponse.getReason();

            // Status 303 opens the support dialog instead of an error dialog and returns;
            // dismissing that dialog with CANCEL triggers checkUserSuspension.
            if (errorCode == 303) {

                new CustomerSupportDialog(activity, R.string.unusal_reload, AccountManager.getInstance().getUser(), new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                        super.onDismiss(dialog, result, data);
                        if (result.equals(CalvaNorDialog.Result.CANCEL)) {
                            AccountManager.getInstance().checkUserSuspension(activity);
                        }
                    }
                }).show();

                return;

            } else {
                int errorResource = R.string.error_unknown;

                switch (errorCode) {
                    case 101:
                        errorResource = R.string.error_pin_incorrect;
                        break;
                    case 205:
                        errorResource = R.string.card_declined;
                        break;
                }
                // Known codes always use their string, e.g. 205 shows card_declined; any other
                // code shows the server reason, or error_unknown when that reason is empty.
                message = errorResource != R.string.error_unknown ?
                        activity.getString(errorResource) :
                        (TextUtils.isEmpty(errorMsg) ? activity.getString(errorResource) : errorMsg);
                new ErrorDialog(activity, activity.getString(R.string.dialog_title_error), message, null).show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // The field is nulled after dismissing, so a second call does nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Does nothing unless a toggle change is staged; pin may be null when called from onEvent.
     */
    private void updateAutoReloadSettings(PRCurrency currency, String pin) {

        if (updateUserforAutoReload) {
            if (PRLog.ENABLE_LOGS)
                Utils.showToast(activity, "calling update as the auto load settings have changed");
            AccountManager.getInstance().updateAutoReloadConfig(pin, currency, new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "success");
                    }
                    if (PRLog.ENABLE_LOGS)
                        Utils.showToast(activity.getApplicationContext(), "Auto Reload Settings updated");
                }

                @Override
                public void onError(PRBaseResponse prBaseResponse) {
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "failure");
                        // On failure the toggle is flipped back so the dialog matches the stored
                        // setting.
                        pinEntryDialog.toggleToggleButtonState();
                    }
                    if (PRLog.ENABLE_LOGS)
                        Utils.showToast(activity.getApplicationContext(), "Failed to update Auto reload config");
                }
            });
            // Cleared as soon as the request is issued, not in its callbacks, so a second call
            // before the response sends nothing.
            updateUserforAutoReload = false;
        }
    }

    /**
     * Returns null when there is no user or no stored card for the currency, and the PIN dialog
     * then receives a null message.
     */
    private String getAutoReloadMsg() {
        String text = null;

        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            PRCard card = user.getStoredCard(currency);
            if (card != null) {
                text = activity.getString(
                        R.string.auto_reload_info,
                        card.getCardType(),
                        card.getLastFour(),
                        Utils.formatValueToDollars(1000L, currency),
                        Utils.formatValueToDollars(200L, currency)
                );
            }
        }
        return text;
    }

    /**
     * Reads the temporary config staged in onEvent, not the saved user settings; a missing config
     * counts as disabled.
     */
    private boolean isAutoReloadEnabledForCurrency(PRCurrency currency) {
        PRAutoReloadConfig config = AccountManager.getInstance().getTempAutoReloadConfig(currency);
        return config != null && config.getReloadAmount() > 0;
    }

    /**
     * Shown on the stored-card path in place of the local broadcast, with the formatted amount and
     * balance.
     */
    private void showFundsUpdatedDialogwithZipCodeWarning(String amountStr, String balanceStr) {
        new AlertDialog(
                activity,
                activity.getString(R.string.balance_updated, amountStr, balanceStr),
                activity.getString(R.string.success)
        ).show();
    }

    /**
     * The split limit of 2 keeps any later colons inside the zip part, so at most two parts are
     * returned.
     */
    private String[] parsePinDialog(String data) {
        return !TextUtils.isEmpty(data) ? data.split(":", 2) : null;
    }
}
