/*
 * Wraps an InfoMessageView and an arrow image in a RelativeLayout. updateUI passes the model to
 * the inner view, gives it the same listener, and sets the arrow's visibility and horizontal
 * placement. A click on this layout reports CANCEL to that listener.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;

/**
 * Shows an info message with an optional pointing arrow, dismissed when you tap outside of it.
 */
public class InfoMessageWithArrow extends RelativeLayout {

    private InfoMessageView dialogView;
    private ImageView arrowView;

    private CalvaNorDialog.CalvaNorDialogListener listener;

    public InfoMessageWithArrow(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater.from(context).inflate(R.layout.layout_info_message_with_arrow, this);
        dialogView = findViewById(R.id.info_dialog_layout);
        arrowView = findViewById(R.id.info_pointing_arrow);

        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is registered only on this layout, so v is this layout; it cancels
                // unless its id equals one of the two child ids.
                if (v.getId() != R.id.info_dialog_layout && v.getId() != R.id.info_pointing_arrow) {
                    cancel();
                }
            }
        });
    }

    /**
     * Before updateUI has supplied a listener, the tap is ignored.
     */
    private void cancel() {
        if (listener != null) {
            listener.onDismiss(null, CalvaNorDialog.Result.CANCEL, null);
        }
    }

    public void updateUI(InfoMessageModel model, CalvaNorDialog.CalvaNorDialogListener listener) {
        dialogView.updateUI(model);
        dialogView.setListener(listener);
        this.listener = listener;
        arrowView.setVisibility(model.shouldShowArrow() ? View.VISIBLE : View.GONE);
        // Removing CENTER_HORIZONTAL lets the arrow fall back to the layout's left edge; the rule
        // is never added back, so the arrow stays left for later models.
        if (model.isArrowInLeft()) {
            LayoutParams lp = (LayoutParams) arrowView.getLayoutParams();
            lp.removeRule(CENTER_HORIZONTAL);
            arrowView.setLayoutParams(lp);
        }
    }
}
