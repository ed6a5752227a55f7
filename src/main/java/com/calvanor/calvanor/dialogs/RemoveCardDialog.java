/*
 * Asks the user to confirm removing a card, with title, message and both button labels from string
 * resources. OK dismisses with DONE and null data; cancel or any other click cancels the dialog.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class RemoveCardDialog extends CalvaNorDialog implements View.OnClickListener{

    public RemoveCardDialog(Context context, CalvaNorDialogListener listener) {
        super(context, listener);
    }

    @Override
    public void onClick(View v) {
        // Only the ok id reports DONE; every other id, including cancel, cancels.
        switch (v.getId()) {
            case R.id.ok:
                notifyDismiss(Result.DONE, null);
                break;
            case R.id.cancel:
            default:
                cancel();
                break;
        }
    }

    @Override
    protected View initLayout() {
        // layout
        View dialog_layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_two_button, null);

        TextView txt_title = dialog_layout.findViewById(R.id.title);
        txt_title.setText(context.getResources().getString(R.string.confirmation_title));

        TextView txt_body = dialog_layout.findViewById(R.id.message);
        txt_body.setText(context.getResources().getString(R.string.confirmation_title_body));

        Button okButton = dialog_layout.findViewById(R.id.ok);
        okButton.setText(context.getResources().getString(R.string.card_removed));
        okButton.setOnClickListener(this);

        Button cancelButton = dialog_layout.findViewById(R.id.cancel);
        cancelButton.setText(context.getResources().getString(R.string.cancel));
        cancelButton.setOnClickListener(this);

        return dialog_layout;
    }
}
