/*
 * Two-button dialog whose title, message, confirm label and cancel label are all chosen by the
 * constructors. Confirm dismisses through notifyDismiss with Result.DONE and no result string, and
 * any other click cancels the dialog. The two-argument constructor gives a logout confirmation
 * with a yes button.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class ConfirmDialog extends CalvaNorDialog implements View.OnClickListener {

    private static final int okButtonId = R.id.ok;
    private static final int cancelButtonId = R.id.cancel;

    private final int confirmTextResId;
    private final int titleResId;
    /**
     * Either this or messageText supplies the message, depending on the constructor used.
     */
    private int messageResId;
    private String messageText;
    /**
     * -1 means no label was given, so initLayout falls back to R.string.cancel.
     */
    private int cancelTextResId = -1;

    public ConfirmDialog(Context context, CalvaNorDialogListener listener) {
        this(context, R.string.confirm, R.string.logout_confirmation, R.string.dialog_yes, listener);
    }

    @Override
    protected View initLayout() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View confirmView = factory.inflate(R.layout.dialog_two_button, null);

        TextView titleText = confirmView.findViewById(R.id.title);
        titleText.setText(titleResId);


        TextView messageText = confirmView.findViewById(R.id.message);
        // A non-empty messageText wins over messageResId, so the String constructor's text is used
        // whenever it has content.
        if (!TextUtils.isEmpty(this.messageText)) {
            messageText.setText(this.messageText);
        } else {
            messageText.setText(messageResId);
        }

        Button okButton = confirmView.findViewById(R.id.ok);
        okButton.setText(confirmTextResId);
        okButton.setOnClickListener(this);
        Button cancelButton = confirmView.findViewById(R.id.cancel);
        if (cancelTextResId != -1) {
            cancelButton.setText(cancelTextResId);
        } else {
            cancelButton.setText(R.string.cancel);
        }

        cancelButton.setOnClickListener(this);


        return confirmView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == okButtonId) {
            notifyDismiss(Result.DONE, null);
        } else {
            // Only the ok id confirms; the cancel button and any other view routed here cancel the
            // dialog.
            cancel();
        }
    }

    /**
     * Leaves cancelTextResId at -1, which gives the default cancel label.
     */
    public ConfirmDialog(
            Context context,
            int titleResId,
            int messageResId,
            int confirmTextResId,
            CalvaNorDialogListener listener
    ) {

        super(context, listener);
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.confirmTextResId = confirmTextResId;
    }

    @SuppressWarnings("SameParameterValue")
    public ConfirmDialog(Context context, int titleResId, int messageResId, int confirmTextResId, int cancelTextResId, CalvaNorDialogListener listener) {
        super(context, listener);
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.confirmTextResId = confirmTextResId;
        this.cancelTextResId = cancelTextResId;
    }

    @SuppressWarnings("SameParameterValue")
    public ConfirmDialog(Context context, int titleResId, String messageText, int confirmTextResId, int cancelTextResId, CalvaNorDialogListener listener) {
        super(context, listener);
        this.titleResId = titleResId;
        this.messageText = messageText;
        this.confirmTextResId = confirmTextResId;
        this.cancelTextResId = cancelTextResId;
    }
}
