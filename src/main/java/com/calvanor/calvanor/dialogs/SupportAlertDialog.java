/*
 * Shows the alert carried by a PRSupportItem: its title, its message and two buttons whose labels
 * replace the layout defaults only when non-empty. The primary button cancels the dialog. The
 * secondary button dismisses with Result.CONTINUE and is hidden when the alert is a final action.
 * An item with no alert, or one with an empty message, is dismissed at once with Result.DONE.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.models.PRSupportItem;
import com.calvanor.payrangesdk.models.PRSupportItemAlert;

public class SupportAlertDialog extends CalvaNorDialog {

    private final PRSupportItem supportItem;

    public SupportAlertDialog(Activity activity, PRSupportItem supportItem, CalvaNorDialogListener listener) {
        super(activity, listener);

        this.supportItem = supportItem;
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainLayout = inflater.inflate(R.layout.dialog_support_alert, null);

        // This dismisses while the layout is still being built; the inflated view is returned with
        // no text or listeners set.
        if (supportItem.getAlert() == null || TextUtils.isEmpty(supportItem.getAlert().getMessage())) {
            notifyDismiss(Result.DONE, null);
            return mainLayout;
        }

        final PRSupportItemAlert alert = supportItem.getAlert();

        TextView titleView = mainLayout.findViewById(R.id.title);
        // An empty title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(alert.getTitle())) {
            titleView.setText(alert.getTitle());
        }

        TextView messageView = mainLayout.findViewById(R.id.message);
        messageView.setText(alert.getMessage());

        Button primaryBtn = mainLayout.findViewById(R.id.primary_btn);
        if (!TextUtils.isEmpty(alert.getPrimaryButtonLabel())) {
            primaryBtn.setText(alert.getPrimaryButtonLabel());
        }
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the dialog's cancel path instead of notifyDismiss, so no Result
                // is passed from here.
                cancel();
            }
        });

        Button secondaryBtn = mainLayout.findViewById(R.id.secondary_btn);
        if (!TextUtils.isEmpty(alert.getSecondaryButtonLabel())) {
            secondaryBtn.setText(alert.getSecondaryButtonLabel());
        }
        // Final actions leave only the primary button, so the user cannot choose to continue.
        secondaryBtn.setVisibility(alert.isFinalAction() ? View.GONE : View.VISIBLE);
        secondaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDismiss(Result.CONTINUE, null);
            }
        });

        return mainLayout;
    }

}
