/*
 * Asks the user to confirm deactivation with OK and Cancel buttons. OK closes with Result.DONE and
 * no message; any other click, which here can only be Cancel, calls cancel(). Title, message and
 * button labels are all set in code from string resources because the shared two-button layout
 * carries none of them.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class DeactivateUserDialog extends CalvaNorDialog implements View.OnClickListener {
    private static final int okButtonId = R.id.ok;
    private static final int cancelButtonId = R.id.cancel;

    public DeactivateUserDialog(Context context, CalvaNorDialogListener listener) {
        super(context, listener);
    }

    @Override
    protected View initLayout() {
        // A generic two-button layout is reused, so every text on it is filled in below.
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_two_button, null);

        TextView titleTV = dlgView.findViewById(R.id.title);
        titleTV.setText(context.getResources().getString(R.string.confirm));

        TextView messageTV = dlgView.findViewById(R.id.message);
        messageTV.setText(context.getResources().getString(R.string.deactivate_confirm_message));

        Button ok = dlgView.findViewById(okButtonId);
        ok.setText(context.getResources().getString(R.string.dialog_ok));
        ok.setOnClickListener(this);
        Button cancel = dlgView.findViewById(cancelButtonId);
        cancel.setText(context.getResources().getString(R.string.cancel));
        cancel.setOnClickListener(this);

        return dlgView;
    }

    @Override
    public void onClick(View v) {
        // Only the OK id is checked; every other click goes to cancel().
        if (v.getId() == okButtonId) {
            notifyDismiss(Result.DONE, null);
        } else {
            cancel();
        }
    }
}
