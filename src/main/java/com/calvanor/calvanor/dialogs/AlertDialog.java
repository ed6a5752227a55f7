/*
 * Error-style dialog with a title: it reuses the parent layout and sets the title from a given
 * string or resource, falling back to a generic alert title.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class AlertDialog extends ErrorDialog {

    /**
     * Set only by the title-taking constructors; null selects the default title in initLayout.
     */
    private String title2;

    public AlertDialog(Context context, int messageId) {
        super(context, messageId, null);
    }

    @Override
    protected View initLayout() {
        View view = super.initLayout();

        TextView titleText = view.findViewById(R.id.title);
        if (title2 != null) {
            titleText.setText(title2);
        } else {
            titleText.setText(R.string.dialog_alert_title);
        }
        return view;
    }

    public AlertDialog(Context context, String message) {
        super(context, message, null);
    }

    public AlertDialog(Context context, String message, String title) {
        super(context, message, null);
        this.title2 = title;
    }

    /**
     * Resolves the title resource here, so initLayout only has to handle a string.
     */
    public AlertDialog(Context context, int message, int title) {
        super(context, message, null);
        this.title2 = context.getString(title);
    }
}
