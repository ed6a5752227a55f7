/*
 * Informational dialog with no listener that shows an optional purchase-time message.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class TwoTierInfoDialog extends CalvaNorDialog {

    private final String purchaseTimeMessage;

    public TwoTierInfoDialog(Context context, String purchaseTimeMessage) {
        super(context, null);
        this.purchaseTimeMessage = purchaseTimeMessage;
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainLayout = inflater.inflate(R.layout.dialog_two_tier_info, null);

        TextView purchaseTimeTV = mainLayout.findViewById(R.id.two_tier_purchase_time_msg);
        // Null and "" both hide the view entirely, so the layout keeps no blank gap for it.
        if (!TextUtils.isEmpty(purchaseTimeMessage)) {
            purchaseTimeTV.setText(purchaseTimeMessage);
        } else {
            purchaseTimeTV.setVisibility(View.GONE);
        }

        return mainLayout;
    }
}
