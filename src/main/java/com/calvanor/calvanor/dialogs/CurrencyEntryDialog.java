/*
 * Lets the user choose a reload amount in cents, first from a list of preset amounts, with 2500
 * marked popular. Its last "other" entry hides the list and reveals a number picker of whole
 * amounts from 5 to 100 in steps of 5, starting at the account's current funding amount. Both
 * paths log an analytics event and dismiss with the amount in cents as the result data. They then
 * broadcast the same cents value.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.PopularAmountListAdapter;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

public class CurrencyEntryDialog extends CalvaNorDialog implements View.OnClickListener{
    private final Activity activity;
    private final PRCurrency currency;
    /**
     * Display strings shared by the picker and onClick, which parses the selected one back into a
     * number.
     */
    private String[] pickerAmountValues;
    private ListView predefinedAmountsListView;
    private View currencyPickerLayout;
    private NumberPicker mPrimaryPicker;

    /**
     * Amount in cents plus a popular flag; 0 stands for the "other" entry the adapter labels.
     */
    public class PopularAmount{
        private final int amountInCents;
        private final boolean isPopular;

        private PopularAmount(int amountInCents){
            this(amountInCents, false);
        }

        private PopularAmount(int amountInCents, boolean isPopular){
            this.amountInCents = amountInCents;
            this.isPopular = isPopular;
        }

        public int getAmountInCents(){
            return amountInCents;
        }

        public boolean isPopular(){
            return isPopular;
        }
    }

    public CurrencyEntryDialog(Activity activity, PRCurrency currency, CalvaNorDialogListener listener){
        super(activity, listener);
        this.activity = activity;
        this.currency = currency;
    }

    @Override
    protected View initLayout() {
        // layout
        View dialog_layout = LayoutInflater.from(context).inflate(R.layout.dialog_currency_entry, null);

        predefinedAmountsListView = dialog_layout.findViewById(R.id.popular_amount_listview);
        currencyPickerLayout = dialog_layout.findViewById(R.id.currency_picker_layout);

        initSelector();
        initPrimaryPicker(dialog_layout);


        // done button
        Button doneButton = dialog_layout.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        return dialog_layout;
    }

    /**
     * The last entry has amount 0, which the adapter labels "other" and which brings the picker
     * into view here.
     */
    private void initSelector() {
        List<PopularAmount> popularAmounts = new ArrayList<>();
        popularAmounts.add(new PopularAmount(1000));
        popularAmounts.add(new PopularAmount(2500, true));
        popularAmounts.add(new PopularAmount(5000));
        popularAmounts.add(new PopularAmount(10000));
        popularAmounts.add(new PopularAmount(0));

        PopularAmountListAdapter adapter = new PopularAmountListAdapter(activity, popularAmounts,
                currency, new PopularAmountListAdapter.PopularAmountSelectionListener() {
            @Override
            public void amountSelected(int amount) {
                // 0 means "other amount"
                if(amount <= 0){
                    currencyPickerLayout.setVisibility(View.VISIBLE);
                    predefinedAmountsListView.setVisibility(View.GONE);
                }
                else{
                    logAmountChangeFlurryEvent(true, amount);
                    // The dismiss data is the cents value as a string, e.g. "2500"; the broadcast
                    // follows the dismiss.
                    notifyDismiss(CalvaNorDialog.Result.DONE, Integer.toString(amount));
                    LocalBroadCastHelper.sendLocalBroadcastAddFundsAmountChanged(
                            getContext(), amount);
                }
            }
        });

        predefinedAmountsListView.setAdapter(adapter);
        predefinedAmountsListView.setDivider(null);
    }

    private void initPrimaryPicker(View dialog_layout) {
        mPrimaryPicker = dialog_layout.findViewById(R.id.picker_primary);
        pickerAmountValues = new String[20];

        // Values are i*5+5 formatted to two digits: index 0 is "05", index 1 is "10" and index 19
        // is "100".
        for(int i = 0 ; i < 20 ; i++) {
            Formatter amountFormatter = new Formatter();
            pickerAmountValues[i] = amountFormatter.format("%02d", ((i * 5) + 5)).toString();
            amountFormatter.close();
        }
        mPrimaryPicker.setDisplayedValues(pickerAmountValues);
        // The 0 to 19 range matches the 20 display strings.
        mPrimaryPicker.setMinValue(0);
        mPrimaryPicker.setMaxValue(19);

        // picker index of the current funding amount, in steps of 500 cents
        int currentAmountDollars = AccountManager.getInstance().getFundingAmount() / 500;
        currentAmountDollars -= 1;
        mPrimaryPicker.setValue(currentAmountDollars);
    }

    @Override
    public void onClick(View v) {
        // Parsing the display string gives whole units, e.g. "05" becomes 5 and then 500 cents.
        int selectedAmountDollars = Integer
                .valueOf(pickerAmountValues[mPrimaryPicker
                        .getValue()]);
        int selectedAmount = selectedAmountDollars * 100;

        logAmountChangeFlurryEvent(false, selectedAmount);

        Formatter formatter = new Formatter();

        notifyDismiss(CalvaNorDialog.Result.DONE, String.valueOf(selectedAmount));

        // This broadcast receives cents, matching the preset path.
        LocalBroadCastHelper.sendLocalBroadcastAddFundsAmountChanged(
                getContext(), selectedAmount);

        formatter.close();
    }

    /**
     * quickPick is "yes" for a preset row and "no" for the picker; the session id is added only
     * when it is non-empty.
     */
    private void logAmountChangeFlurryEvent(boolean isPreselectedAmount, int amount){
        Map<String, String> params = FlurryManager.getDataMap("quickPick",
                isPreselectedAmount ? "yes" : "no");
        params.put("amount", String.valueOf(amount));

        String sessionId = AccountManager.getInstance().getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            params.put("_id", sessionId);
        }
        FlurryManager.logEvent("User_ReloadAmountChanged", params);
    }
}
