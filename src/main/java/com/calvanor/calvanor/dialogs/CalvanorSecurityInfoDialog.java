/*
 * Shows a security statement as HTML with tappable links and reports the user's choice to the
 * listener. The OK button dismisses with Result.CONTINUE and the cancel button with Result.CANCEL,
 * both with no value.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class CalvanorSecurityInfoDialog extends CalvaNorDialog implements View.OnClickListener {
    private final String securityStatement;

    public CalvanorSecurityInfoDialog(final Context context,
                                      final CalvaNorDialog.CalvaNorDialogListener listener) {
        super(context, listener);
        // The statement is read once at construction, so initLayout only has to format and bind
        // it.
        this.securityStatement = getContext().getResources().getString(R.string.security_statement);
    }

    @Override
    protected View initLayout() {
        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_card_security, null);
        final TextView warning = view.findViewById(R.id.message);
        warning.setText(Html.fromHtml(securityStatement));
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps; without it
        // they would render but do nothing when tapped.
        warning.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.dialog_ok).setOnClickListener(this);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View view) {
        // A click on any other view reports nothing.
        if (view.getId() == R.id.dialog_ok) {
            notifyDismiss(Result.CONTINUE, null);
        }
        if (view.getId() == R.id.dialog_cancel) {
            notifyDismiss(Result.CANCEL, null);
        }
    }
}
