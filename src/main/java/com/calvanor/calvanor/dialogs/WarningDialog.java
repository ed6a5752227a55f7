/*
 * Shows a warning built entirely from string resource ids: a title, two message lines and two
 * buttons. Both buttons share one click handler, which reports DONE for the primary button and
 * CONTINUE for any other click through notifyDismiss.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class WarningDialog extends CalvaNorDialog implements View.OnClickListener {

    private final int secondaryButtonTextRes;
    private final int titleRes;
    private final int message1Res;
    private final int message2Res;
    private final int primaryButtonTextRes;

    public WarningDialog(Context context, int titleRes, int message1Res, int message2Res, int primaryButtonTextRes, int secondaryButtonTextRes, CalvaNorDialogListener dialogListener) {
        super(context, dialogListener);
        this.titleRes = titleRes;
        this.message1Res = message1Res;
        this.message2Res = message2Res;
        this.primaryButtonTextRes = primaryButtonTextRes;
        this.secondaryButtonTextRes = secondaryButtonTextRes;
    }

    @Override
    protected View initLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warning, null);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(titleRes);

        TextView message1View = view.findViewById(R.id.message1);
        message1View.setText(message1Res);

        TextView message2View = view.findViewById(R.id.message2);
        message2View.setText(message2Res);

        Button primaryButton = view.findViewById(PRIMARY_BUTTON_ID);
        primaryButton.setText(primaryButtonTextRes);
        primaryButton.setOnClickListener(this);

        Button secondaryButton = view.findViewById(SECONDARY_BUTTON_ID);
        // With 0 (or a negative id) the secondary button keeps whatever text the layout gives it,
        // though it still gets the click listener below.
        if (secondaryButtonTextRes > 0) {
            secondaryButton.setText(secondaryButtonTextRes);
        }
        secondaryButton.setOnClickListener(this);

        return view;
    }

    /**
     * These constants tie the ids used to find the buttons in initLayout to the ids compared in
     * onClick. The two must stay in step.
     */
    private static final int PRIMARY_BUTTON_ID = R.id.primary;
    private static final int SECONDARY_BUTTON_ID = R.id.secondary;

    @Override
    public void onClick(View v) {
        // Only the primary id maps to DONE, so any other view routed here, including the secondary
        // button, yields CONTINUE.
        if (v.getId() == PRIMARY_BUTTON_ID) {
            notifyDismiss(Result.DONE, null);
        } else {
            notifyDismiss(Result.CONTINUE, null);
        }
    }
}
