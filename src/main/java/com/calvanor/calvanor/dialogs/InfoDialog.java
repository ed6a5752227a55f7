/*
 * Shows an informational dialog whose image, title, subtitle and two descriptions come from an
 * InfoDialogModel. initLayout looks up every view first and then calls populateViews, which fills
 * and reveals only the parts the model provides. The OK button closes with Result.DONE and no
 * message. No listener is passed to the base class, so whatever notifyDismiss does with its
 * listener gets null here.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class InfoDialog extends CalvaNorDialog implements View.OnClickListener {
    private final InfoDialogModel model;
    private ImageView infoImageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView description2View;

    public InfoDialog(Context context, InfoDialogModel model) {
        // No listener is accepted, so callers cannot receive a result from this dialog.
        super(context, null);
        this.model = model;
    }

    /**
     * Each view is filled and made visible only when its model value is non-null; for the rest,
     * the visibility set in the layout is left as it is.
     */
    private void populateViews() {
        if (model.getInfoImage() != null) {
            infoImageView.setImageDrawable(model.getInfoImage());
            infoImageView.setVisibility(View.VISIBLE);
        }

        if (model.getTitle() != null) {
            titleView.setText(model.getTitle());
            titleView.setVisibility(View.VISIBLE);
        }

        if (model.getSubTitle() != null) {
            subtitleView.setText(model.getSubTitle());
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (model.getDescription() != null) {
            descriptionView.setText(model.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        }

        if (model.getDescription2()!= null) {
            description2View.setText(model.getDescription2());
            description2View.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View initLayout() {
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_info, null);
        infoImageView = dlgView.findViewById(R.id.dialog_info_image);
        titleView = dlgView.findViewById(R.id.dialog_info_title);
        subtitleView = dlgView.findViewById(R.id.dialog_info_subtitle);
        descriptionView = dlgView.findViewById(R.id.dialog_info_description);
        description2View = dlgView.findViewById(R.id.dialog_info_description2);
        Button okay = dlgView.findViewById(R.id.okay);
        okay.setOnClickListener(this);

        // Must run after all findViewById calls above, since populateViews writes to those fields.
        populateViews();

        return dlgView;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button triggers a result; the dismissal carries no message.
        if (v.getId() == R.id.okay) {
            notifyDismiss(Result.DONE, null);
        }
    }
}
