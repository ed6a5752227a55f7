/*
 * Settings switch that turns automatic reload on or off for the stored card of the user's default
 * currency. onSwitchChanged stages a temporary config on AccountManager, then either asks for a
 * PIN (turning on) or sends the update straight away (turning off). updateAutoReloadSettings calls
 * AccountManager.updateAutoReloadConfig, logs the outcome to Flurry and, on failure, flips the
 * switch back and shows an error. Without a card, it offers the add-funds screen and resets the
 * switch. updateUI rebuilds the switch state and subtext from the card's stored config.
 */
package com.calvanor.settings;

import android.app.Activity;
import android.content.Intent;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.AddFundsActivity;
import com.calvanor.calvanor.activity.SecurityWebPageActivity;
import com.calvanor.calvanor.dialogs.AutoReloadPinDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.CalvanorSecurityInfoDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.settings.types.SettingsToogleItem;

import java.util.Map;

public class SettingsAutoReload extends SettingsToogleItem {

    /**
     * May be null, so every use checks it first; it is called with null after each outcome so the
     * settings screen can refresh.
     */
    private final SettingsChangedListener listener;

    public SettingsAutoReload(Activity activity, SettingsChangedListener listener) {
        super(activity, R.string.auto_reload, null, true);
        this.listener = listener;
        // Sets the initial switch state from the stored config rather than from the default passed
        // to super.
        updateUI();
    }

    @Override
    public void onSwitchChanged(boolean state) {
        // Falls back to USD when there is no user or no default currency.
        final PRCurrency defaultCurrency = getDefaultCurrency();
        PRCard defaultCard = getCardForDefaultCurrency();
        if (defaultCard != null) {
            // The event carries the newly requested state, not the previous one.
            dropFlurryEvent(state, "started");

            // The config is staged before the update call, which itself receives only the PIN and
            // currency.
            if (AccountManager.getInstance().getUser() != null) {
                // On stages amount 200 and limit 1000; off stages 0 and 0, which updateUI later
                // reads as off because the reload amount is not above 0.
                int amount = state ? 200 : 0;
                int limit = state ? 1000 : 0;
                AccountManager.getInstance().setTempAutoReloadConfigForCurrency(defaultCurrency, new PRAutoReloadConfig(amount, limit));
            }
            if (state) {
                showAutoReloadPinPopUp();
            } else {
                // Turning off needs no PIN, so null is sent as the pin.
                updateAutoReloadSettings(defaultCurrency, null);
            }
        } else {
            new ConfirmDialog(getActivity(),
                    R.string.auto_reload,
                    R.string.auto_reload_card_needed,
                    R.string.add_funds,
                    R.string.dialog_ok,
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                            if (listener != null) {
                                // The listener is notified whichever button dismissed the dialog.
                                listener.onSettingsChanged(null);
                            }
                            // Only DONE opens AddFundsActivity, preselecting the default currency
                            // by its index.
                            if (result.equals(CalvaNorDialog.Result.DONE)) {
                                Intent intent = new Intent(getActivity(), AddFundsActivity.class);
                                intent.putExtra("FUNDING_SOURCE_ACTIVITY", AccountManager.getInstance().getCurrentActivity());
                                intent.putExtra("currencyIndex", defaultCurrency.index());
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            }

                        }
                    }).show();
            // Auto reload cannot be enabled without a card, so the switch goes back to off.
            setChecked(false);
        }
    }

    /**
     * Updates UI with user settings.
     */
    public void updateUI() {
        // With no user, the switch and subtext are left as they are.
        if (AccountManager.getInstance().getUser() != null) {
            PRCard card = getCardForDefaultCurrency();
            boolean status = false;
            if (card != null) {

                if (card.getAutoReloadConfig() != null) {
                    // A null config, or a reload amount of 0 or less, leaves the switch off.
                    status = card.getAutoReloadConfig().getReloadAmount() > 0;
                }
                setChecked(status);
            } else {
                setChecked(false);
            }
            // Runs after setChecked because getAutoReloadMsg picks its text from isChecked().
            setSubText(getAutoReloadMsg(card, getDefaultCurrency()));
        }
    }

    /**
     * Return stored card for user's default currency
     * @return returns null if no card found.
     */
    private PRCard getCardForDefaultCurrency() {
        PRCard card = null;
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            // Uses the user's default currency as stored, without the USD fallback of
            // getDefaultCurrency, so the two can differ when that currency is null.
            card = user.getStoredCard(user.getDefaultCurrency());
        }
        return card;
    }

    /**
     * Returns user default currency
     */
    private PRCurrency getDefaultCurrency() {
        PRCurrency currency = PRCurrency.USD;
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null && user.getDefaultCurrency() != null) {
            currency = user.getDefaultCurrency();
        }
        return currency;
    }

    /**
     * shows autoreload popUp for user to enter pin and accept auto reload settings.
     */
    private void showAutoReloadPinPopUp() {
        final PRCurrency defaultCurrency = getDefaultCurrency();
        new AutoReloadPinDialog(getActivity(), getActivateMsg(defaultCurrency), new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                // On DONE, the dialog's data string is the entered PIN.
                if (result == CalvaNorDialog.Result.DONE) {
                    updateAutoReloadSettings(defaultCurrency, data);
                } else if (result == CalvaNorDialog.Result.CANCEL) {
                    dropFlurryEvent(isChecked(), "canceled");
                    setChecked(false);
                    if (listener != null) {
                        listener.onSettingsChanged(null);
                    }
                }
            }
        }).show();
    }

    /**
     * updates auto reload settings
     */
    private void updateAutoReloadSettings(PRCurrency defaultCurrency, String pin) {
        AccountManager.getInstance().updateAutoReloadConfig(pin, defaultCurrency, new PRApiResultCallback<PRUser>() {

            @Override
            public void onResponse(PRUser response) {
                // isChecked() still holds the requested state, so the event records ON or OFF as
                // asked.
                dropFlurryEvent(isChecked(), "success");
                if (PRLog.ENABLE_LOGS) {
                    Utils.showToast(getActivity().getApplicationContext(), "Auto Reload Settings updated");
                }

                if (listener != null) {
                    listener.onSettingsChanged(null);
                }
            }

            @Override
            public void onError(PRBaseResponse error) {
                dropFlurryEvent(isChecked(), "failure");
                // Inverting the requested state restores the previous one: a failed attempt to
                // turn on leaves the switch off again.
                setChecked(!isChecked());
                String errorTitle = getActivity().getString(R.string.dialog_title_error);
                int statusCode = error.getStatusCode();
                String msg = error.getReason();
                // 101: incorrect PIN
                if (statusCode == 101) {
                    // Both title and message are replaced for an incorrect PIN; otherwise the
                    // server's reason is shown, with the generic text used only when it is null.
                    errorTitle = getActivity().getString(R.string.invalid_pin);
                    msg = getActivity().getString(R.string.error_pin_incorrect);
                } else if (msg == null) {
                    msg = getActivity().getString(R.string.generic_error);
                }

                // Here the listener is notified only once the error dialog is dismissed, not when
                // the error arrives.
                new ErrorDialog(getActivity(), errorTitle, msg, new CalvaNorDialogListenerImpl() {

                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                        if (listener != null) {
                            listener.onSettingsChanged(null);
                        }
                    }
                }).show();

                if (PRLog.ENABLE_LOGS) {
                    Utils.showToast(getActivity().getApplicationContext(), "Failed to update Auto reload config");
                }
            }
        });
    }

    /**
     * Returns autoreload msg
     */
    private String getAutoReloadMsg(PRCard card, PRCurrency currency) {
        // The same 200 and 1000 values staged in onSwitchChanged, passed as longs for formatting
        // in the given currency.
        String maxAmount = Utils.formatValueToDollars(1000L, currency);
        String reloadAmount = Utils.formatValueToDollars(200L, currency);
        String msg;
        // Card details are shown only when a card exists and the switch is on; otherwise the
        // activation hint is shown.
        if (card != null && isChecked()) {
            msg = getActivity().getString(R.string.auto_reload_info, card.getCardType(), card.getLastFour(), maxAmount, reloadAmount);
        } else {
            msg = getActivity().getString(R.string.auto_reload_activate_subtext, maxAmount, reloadAmount);
        }
        return msg;
    }

    /**
     * Returns auto reload message for pop-up
     */
    private String getActivateMsg(PRCurrency currency) {
        // Produces the same text as the off-state subtext in getAutoReloadMsg.
        String maxAmount = Utils.formatValueToDollars(1000L, currency);
        String reloadAmount = Utils.formatValueToDollars(200L, currency);
        return getActivity().getString(R.string.auto_reload_activate_subtext, maxAmount, reloadAmount);
    }

    /**
     * Adds flurry event when AutoReload toggle pressed.
     * @param state AutoReload state
     * @param result Operation result with AutoReload settings
     */
    private void dropFlurryEvent(boolean state, String result) {
        // The map records action ON or OFF, the settings menu as the source, and the given result
        // as status.
        Map<String, String> dataMap = FlurryManager.getDataMap("action", state ? "ON" : "OFF");
        dataMap.put("at", "Menu_Settings");
        dataMap.put("status", result);
        FlurryManager.logEvent("EVENT_AUTORELOAD_TOGGLE", dataMap);
    }

    @Override
    public void onInfoClicked() {
        new CalvanorSecurityInfoDialog(getActivity(), new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String s) {
                // Only CONTINUE opens the security web page; any other result just closes the
                // dialog.
                if (result == CalvaNorDialog.Result.CONTINUE) {

                    Intent intent = new Intent(getActivity(), SecurityWebPageActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                }
            }
        }).show();
    }
}
