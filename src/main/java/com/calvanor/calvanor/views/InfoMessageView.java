/*
 * Inflates the info-message layout and fills it from an InfoMessageModel in updateUI: the icon, up
 * to two message lines, an optional don't-show-again checkbox, and a positive and an optional
 * negative button. Each empty field hides its view, except the positive button, which falls back
 * to a default label. Button clicks go to the listener set through setListener, and do nothing
 * while it is null. updateUI can be called again, and each call re-applies every field.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.helpers.Utils;

/**
 * Content view of an info message. Buttons report OK or CANCEL through a CalvaNorDialog listener,
 * but no dialog object exists, so the dialog and message arguments are null.
 */
public class InfoMessageView extends LinearLayout implements View.OnClickListener {

    private ImageView iconView;
    private TextView message1View;
    private TextView message2View;
    private CheckBox dontShowAgainCheckBox;
    private Button positiveButton;
    private Button negativeButton;

    private CalvaNorDialog.CalvaNorDialogListener listener;

    public InfoMessageView(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater.from(context).inflate(R.layout.layout_info_message, this);
        iconView = findViewById(R.id.info_image);
        message1View = findViewById(R.id.info_message_1);
        message2View = findViewById(R.id.info_message_2);
        dontShowAgainCheckBox = findViewById(R.id.dont_show_again_check_box);

        positiveButton = findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(this);
        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Only the two button ids are matched, since these buttons are the only views this
            // class registers itself on.
            if (v.getId() == R.id.positive_button) {
                listener.onDismiss(null, CalvaNorDialog.Result.OK, null);
            } else if (v.getId() == R.id.negative_button) {
                listener.onDismiss(null, CalvaNorDialog.Result.CANCEL, null);
            }
        }
    }

    public void updateUI(InfoMessageModel model) {
        // The model's icon is taken as a drawable resource id.
        iconView.setImageResource(model.getInfoIcon());
        if (!TextUtils.isEmpty(model.getMessage1())) {
            message1View.setText(model.getMessage1());
            message1View.setVisibility(VISIBLE);
        } else {
            message1View.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(model.getMessage2())) {
            message2View.setText(model.getMessage2());
            message2View.setVisibility(VISIBLE);
        } else {
            message2View.setVisibility(GONE);
        }

        // Each call sets a new checkbox listener, so only the latest model's info id is written
        // when the box is toggled.
        if (model.hasDontShowAgain()) {
            dontShowAgainCheckBox.setVisibility(VISIBLE);
            dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the checked state under the model's info id in shared preferences, which is the
                    // key callers check to skip this message.
                    Utils.setSharedPrefBool(getContext(), model.getInfoId(), isChecked);
                }
            });
        } else {
            dontShowAgainCheckBox.setVisibility(GONE);
        }

        // An empty positive label falls back to the dialog_ok string, so the button never shows
        // blank text.
        if (!TextUtils.isEmpty(model.getPositiveButtonText())) {
            positiveButton.setText(model.getPositiveButtonText());
        } else {
            positiveButton.setText(R.string.dialog_ok);
        }

        // The negative button appears only when the model gives it text.
        if (!TextUtils.isEmpty(model.getNegativeButtonText())) {
            negativeButton.setText(model.getNegativeButtonText());
            negativeButton.setVisibility(VISIBLE);
        } else {
            negativeButton.setVisibility(GONE);
        }
    }

    /**
     * Passing null makes later button clicks do nothing.
     */
    public void setListener(CalvaNorDialog.CalvaNorDialogListener listener) {
        this.listener = listener;
    }
}
