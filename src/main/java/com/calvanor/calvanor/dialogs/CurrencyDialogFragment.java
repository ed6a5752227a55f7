/*
 * Offers a single-choice list of currencies and reports the picked or last-picked currency to a
 * listener. The listener lives only in a field and is not stored in the arguments, so a recreated
 * fragment closes itself. In default-currency mode a pick also becomes the signed-in user's
 * default and is sent through AccountManager.updateUser. Otherwise it is only passed back. A pick
 * that differs from the user's current default is logged as an analytics event first.
 */
package com.calvanor.calvanor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.Map;

public class CurrencyDialogFragment extends DialogFragment{
    /**
     * Read from the arguments in onCreateDialog; it decides whether a pick changes the user's
     * default or is only returned.
     */
    private boolean isDefaultCurrency;
    /**
     * Stays null until a list item is tapped, so a cancel before any pick reports null.
     */
    private PRCurrency selectedCurrency;
    private OnDismissListener listener;

    /**
     * Both flags go into the arguments so they survive recreation; the listener is only assigned
     * to the field.
     */
    public static CurrencyDialogFragment newInstance(CurrencyDialogFragment.OnDismissListener listener,
                                                     boolean isDefaultCurrency, boolean isHasCanceled){
        CurrencyDialogFragment fragment = new CurrencyDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean("isDefaultCurrency", isDefaultCurrency);
        args.putBoolean("hasCancel", isHasCanceled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the fragment has no listener to report to, so it closes. The
        // screen shows the picker again where a currency is still needed.
        if (listener == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets a tap outside close the dialog, which reaches onCancel.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        isDefaultCurrency = bundle.getBoolean("isDefaultCurrency");
        boolean hasCancel = bundle.getBoolean("hasCancel");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // The title is shown only when the pick is not saved as the default.
        if(!isDefaultCurrency)
            alertBuilder.setTitle(R.string.select_wallet);
        alertBuilder.setItems(R.array.languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // A tap does nothing, not even a listener call, when there is no AccountManager
                // instance or no user.
                AccountManager accountManager = AccountManager.getInstance();
                if(accountManager != null && accountManager.getUser() != null) {
                    PRUser user = accountManager.getUser();
                    // A missing default or one whose index is 0 or less counts as index 0 when it
                    // is compared with the tapped item.
                    int oldCurrency = 0;
                    if(user.getDefaultCurrency() != null){
                        oldCurrency = user.getDefaultCurrency().index() > 0 ?
                                user.getDefaultCurrency().index() : 0;
                    }
                    // For example, a default at index 2 and a tap on item 1 logs the old and new
                    // currency codes; tapping item 2 logs nothing. A missing default is logged as
                    // USD.
                    if(oldCurrency != item) {
                        PRCurrency oldCurrencyEnum = user.getDefaultCurrency() != null ?
                                user.getDefaultCurrency() : PRCurrency.USD;
                        Map<String, String> params = FlurryManager.getDataMap("oldValue", oldCurrencyEnum.code());
                        params.put("newValue", PRCurrency.createWithIndex(item).code());
                        FlurryManager.logEvent("EVENT_CURRENCY_SWITCH", params);
                    }

                    // Tapped item positions map to currencies through PRCurrency.createWithIndex,
                    // so the array's order must match the currency indexes.
                    if (isDefaultCurrency) {
                        user.setDefaultCurrency(PRCurrency.createWithIndex(item));
                        selectedCurrency = user.getDefaultCurrency();
                        accountManager.updateUser(user, null);
                    } else {
                        selectedCurrency = PRCurrency.createWithIndex(item);
                    }
                    if(listener != null) {
                        listener.onDimiss(selectedCurrency);
                    }
                }
            }
        });
        if(hasCancel) {
            // The handler is empty; the dialog closes through the builder's own button handling.
            alertBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        //cancel clicked
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        return alertBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener != null) {
            listener.onDimiss(selectedCurrency);
        }
    }

    public interface OnDismissListener{
        void onDimiss(PRCurrency currency);
    }
}
