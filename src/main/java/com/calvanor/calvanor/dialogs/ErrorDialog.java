/*
 * Shows an error message with a single OK button that closes with Result.DONE. The message can
 * come from a string resource or a plain string; a title is set only through the three-argument
 * constructor and otherwise stays null, leaving the layout's own title text in place.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class ErrorDialog extends CalvaNorDialog implements View.OnClickListener {
    private final String message;
    private String title;

    /**
     * The resource id is resolved to text here, so only the string form is kept.
     */
    public ErrorDialog(Context context, int messageId, CalvaNorDialogListener listener) {
        this(context, context.getString(messageId), listener);
    }

    public ErrorDialog(Context context, String message, CalvaNorDialogListener listener) {
        super(context, listener);
        this.message = message;
    }

    public ErrorDialog(Context context, String title, String message, CalvaNorDialogListener listener) {
        super(context, listener);
        this.message = message;
        this.title = title;
    }

    /**
     * Returns null unless the three-argument constructor was used.
     */
    protected String getTitle() {
        return title;
    }

    @Override
    protected View initLayout() {
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert, null);
        TextView title = dlgView.findViewById(R.id.title);
        // With no title the layout's default title text is left unchanged.
        if (this.title != null) {
            title.setText(this.title);
        }

        TextView messageTV = dlgView.findViewById(R.id.message);
        messageTV.setText(message);

        Button ok = dlgView.findViewById(R.id.dialog_ok);
        ok.setOnClickListener(this);

        return dlgView;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is wired to this listener, so the id check just guards against other
        // views.
        if (v.getId() == R.id.dialog_ok) {
            notifyDismiss(Result.DONE, null);
        }
    }
}
