/*
 * Offers to reset a forgotten PIN with Reset and Cancel buttons. Reset closes with
 * Result.CONTINUE; any other click closes with Result.CANCEL. Both paths pass an empty string
 * rather than null.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.calvanor.calvanor.R;

public class ForgotPinDialog extends CalvaNorDialog implements View.OnClickListener {
    private static final int resetButtonId = R.id.dialog_reset;
    private static final int cancelButtonId = R.id.cancel;

    public ForgotPinDialog(Context context, CalvaNorDialogListener listener) {
        super(context, listener);
    }

    @Override
    protected View initLayout() {
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forgot_pin, null);
        Button dialogReset = dlgView.findViewById(resetButtonId);
        dialogReset.setOnClickListener(this);
        Button cancel = dlgView.findViewById(cancelButtonId);
        cancel.setOnClickListener(this);

        return dlgView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Anything but the reset id, here the cancel button, yields Result.CANCEL.
        if (id == resetButtonId) {
            notifyDismiss(Result.CONTINUE, "");
        } else {
            notifyDismiss(Result.CANCEL, "");
        }
    }
}
