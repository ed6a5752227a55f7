/*
 * Lets the user pick a funding amount from a wheel of preset values and returns the chosen amount
 * as a string through notifyDismiss. initLayout builds the amount table by currency, preselects
 * the account's current funding amount, and shows a convenience-fee note for USD amounts under a
 * configured threshold. On Done, a visible fee note needs a per-user stored agreement; without it
 * a confirmation dialog runs first and records the agreement before finishing.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.Formatter;

public class AmountSelectionDialog extends CalvaNorDialog implements View.OnClickListener {

    /**
     * Filled in initLayout; each picker index maps to one entry here.
     */
    private long amounts[];
    //small USD amounts stay below this value
    private static final int maxAmount = 500;

    private PRCurrency currency;
    private NumberPicker picker;
    private TextView feeInfo;


    public AmountSelectionDialog(Context context, PRCurrency currency, CalvaNorDialogListener listener) {
        super(context, listener);
        this.currency = currency;
    }

    private String[] formatAmounts(long[] amounts) {
        String[] valuesFormatted = new String[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            valuesFormatted[i] = Utils.formatValueToDollarsNoDecimals((int) amounts[i], currency);
        }
        return valuesFormatted;
    }

    /**
     * Falls back to index 0, the smallest amount, when the stored funding amount matches no
     * preset.
     */
    private int getFundingIndex() {
        int fundingAmount = AccountManager.getInstance().getFundingAmount();
        for (int i = 0; i < amounts.length; i++) {
            long amount = amounts[i];
            if (amount == fundingAmount) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Only USD can show a fee. Defaults of 25 for both the threshold and the fee apply until the
     * public config is loaded, and then both come from it. With the defaults no preset qualifies,
     * because the smallest preset is 100.
     */
    private void updateFeeInfo(int index) {
        String text = null;
        if (PRCurrency.USD.equals(currency)) {
            int minWithFee = 25;
            int fee = 25;
            if (AccountManager.getInstance().getPublicConfig() != null) {
                minWithFee = AccountManager.getInstance().getPublicConfig().getConvenienceFeeChargedBelow();
                fee = AccountManager.getInstance().getPublicConfig().getConvenienceFee();
            }
            if (amounts[index] < minWithFee) {
                text = getContext().getString(R.string.m_fees, Utils.formatValueToCents(fee));
            }
        }
        if (TextUtils.isEmpty(text)) {
            feeInfo.setVisibility(View.GONE);
        } else {
            feeInfo.setText(text);
            feeInfo.setVisibility(View.VISIBLE);
        }
    }

    private void finishWithAmount(long amount) {
        Formatter formatter = new Formatter();
        notifyDismiss(Result.DONE, String.valueOf(amount));
        formatter.close();
    }

    private void showFeeConfirmation(final long amount) {
        new ConfirmDialog(getContext(), R.string.convenience_fee, R.string.instant_deposit_fees, R.string.agree, R.string.cancel, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, Result state, String result) {
                if (Result.DONE.equals(state)) {
                    // The agreement key includes the user id, so each signed-in user is asked
                    // separately.
                    Utils.setSharedPrefBool(context, "CONVENIENCE_FEE_AGREED_BY_" + AccountManager.getInstance().getUser().getId(), true);
                    finishWithAmount(amount);
                }
            }
        }).show();
    }

    @Override
    protected View initLayout() {
        LayoutInflater factory = LayoutInflater.from(context);
        View currencyDialogView = factory.inflate(R.layout.dialog_currency_entry, null);
        picker = currencyDialogView.findViewById(R.id.amount_picker);

        int curIdx = 0;
        // USD example: the first loop fills 100, 125, ... 475 in steps of 25 (16 entries, so
        // curIdx ends at 16), and the next loop fills the remaining 20 slots with 500, 1000, ...
        // 10000. Other currencies skip the small steps and get only 500 through 10000.
        int maxIdx = 20;
        if (PRCurrency.USD.equals(currency)) {
            maxIdx = 36;
            amounts = new long[maxIdx];
            for (long i = 100; i < maxAmount; i += 25) {
                amounts[curIdx] = i;
                curIdx++;
            }
        } else {
            amounts = new long[maxIdx];
        }
        for (int i = 0; i < maxIdx - curIdx; i++) {
            amounts[i + curIdx] = 500 * (i + 1);
        }

        picker.setDisplayedValues(formatAmounts(amounts));
        picker.setMinValue(0);
        // The index range runs from 0 to length-1 and the displayed strings match amounts one to
        // one; with wrapping off, the wheel stops at both ends.
        picker.setMaxValue(amounts.length - 1);
        picker.setWrapSelectorWheel(false);


        int fundingIdx = getFundingIndex();

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateFeeInfo(newVal);
            }
        });

        picker.setValue(fundingIdx);
        feeInfo = currencyDialogView.findViewById(R.id.fee_info);


        // Called directly here because it writes to feeInfo, which is only looked up after the
        // picker value is set.
        updateFeeInfo(fundingIdx);

        Button doneBtn = currencyDialogView.findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
        return currencyDialogView;
    }


    @Override
    public void onClick(View v) {
        // Amounts that show the fee note need a stored fee agreement before finishing. Otherwise the
        // confirmation is shown first.
        final long amount = amounts[picker.getValue()];
        if (feeInfo.getVisibility() == View.VISIBLE &&
                !Utils.getSharedPrefBool(getContext(), "CONVENIENCE_FEE_AGREED_BY_" + AccountManager.getInstance().getUser().getId())) {
            showFeeConfirmation(amount);
        } else {
            finishWithAmount(amount);
        }
    }
}
