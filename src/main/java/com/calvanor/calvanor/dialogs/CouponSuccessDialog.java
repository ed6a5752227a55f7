/*
 * Success dialog for an applied coupon. It reuses the error dialog layout with the coupon_success
 * message and a success title, and its OK button dismisses with Result.DONE.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class CouponSuccessDialog extends ErrorDialog implements View.OnClickListener {


    private final String successTitle;

    public CouponSuccessDialog(Context context, CalvaNorDialogListener listener) {
        super(context, R.string.coupon_success, listener);
        successTitle = context.getString(R.string.success);
    }

    @Override
    protected View initLayout() {
        View view = super.initLayout();

        TextView suc = view.findViewById(R.id.title);
        // Falls back to the generic alert title if successTitle is still null when the layout is
        // built.
        if (successTitle != null) {
            suc.setText(successTitle);
        } else {
            suc.setText(R.string.dialog_alert_title);
        }

        Button okButton = view.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        notifyDismiss(Result.DONE, null);
    }
}
