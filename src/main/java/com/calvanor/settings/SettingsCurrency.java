/*
 * Clickable row whose label shows the user's default currency: Canadian dollar for CAD, US dollar
 * for any other currency, or a select-currency prompt when there is no user or no currency. A tap
 * opens CurrencySelectionDialog. On an OK result whose code PRCurrency recognises, the label
 * changes, the list is redrawn and the listener receives default_currency_changed.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CurrencySelectionDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.settings.types.SettingsClickableItem;

public class SettingsCurrency extends SettingsClickableItem {

    private final SettingsChangedListener settingsChangedListener;

    public SettingsCurrency(Activity activity, SettingsChangedListener settingsChangedListener) {
        // 0 is passed as the label resource because updateCurrencyLabel sets the real one straight
        // after.
        super(activity, 0);
        this.settingsChangedListener = settingsChangedListener;
        if (AccountManager.getInstance().getUser() != null) {
            updateCurrencyLabel(AccountManager.getInstance().getUser().getDefaultCurrency());
        } else {
            updateCurrencyLabel(null);
        }
    }

    private void updateCurrencyLabel(PRCurrency currency) {
        if (currency != null) {
            // Any non-null currency other than CAD shows the US dollar label.
            if (currency.equals(PRCurrency.CAD)) {
                setLabelResourceId(R.string.canadian_dollar);
            } else {
                setLabelResourceId(R.string.us_dollar);
            }
        } else {
            setLabelResourceId(R.string.select_currency);
        }
    }

    @Override
    public void onClick(final SettingsAdapter adapter) {
        new CurrencySelectionDialog(getActivity(), true, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String currencyCode) {
                // The base listener's handling runs first for every result, not only OK.
                super.onDismiss(dialog, result, currencyCode);
                if (CalvaNorDialog.Result.OK.equals(result)) {
                    PRCurrency currency = PRCurrency.createWithCode(currencyCode);
                    // A code for which createWithCode returns null leaves the label unchanged and
                    // the listener uncalled.
                    if (currency != null) {
                        updateCurrencyLabel(currency);
                        adapter.notifyDataSetChanged();
                        // Unlike the operator-mode and play items, this item treats the listener
                        // as optional.
                        if (settingsChangedListener != null) {
                            settingsChangedListener.onSettingsChanged("default_currency_changed");
                        }
                    }
                }
            }
        }).show();
    }
}
