/*
 * Shows a status message in a panel inflated from layout_machine_status, optionally with an offer
 * image and blurb below it. Which offer views appear depends only on which of those two values are
 * non-null, and both setters hide the countdown text.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class MachineStatusView extends RelativeLayout {
    private final TextView statusTextView;
    private final ImageView offerImageView;
    private final TextView offerBlurbTextView;
    private final View selectOfferLayout;
    private final TextView countDownTextView;

    /**
     * The layout is inflated with this view as its root, so its children become this view's
     * children. The findViewById lookups must come after the inflate.
     */
    public MachineStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_machine_status, this);

        statusTextView = findViewById(R.id.status_text_view);
        offerImageView = findViewById(R.id.offer_image_view);
        offerBlurbTextView = findViewById(R.id.offer_blurb_text_view);
        selectOfferLayout = findViewById(R.id.select_offer_layout);
        countDownTextView = findViewById(R.id.timerCountDown);
    }

    public void setStatus(int statusStringId, Drawable machinePhoto, String offerBlurb) {
        statusTextView.setText(statusStringId);
        countDownTextView.setVisibility(GONE);
        // The offer section appears when either value is given. For example, a blurb with a null
        // photo shows the section with only the text and hides the image.
        if (machinePhoto != null || offerBlurb != null) {
            selectOfferLayout.setVisibility(VISIBLE);
            if (offerBlurb != null) {
                offerBlurbTextView.setVisibility(VISIBLE);
                offerBlurbTextView.setText(offerBlurb);
            } else {
                offerBlurbTextView.setVisibility(GONE);
            }
            if (machinePhoto != null) {
                offerImageView.setVisibility(VISIBLE);
                offerImageView.setImageDrawable(machinePhoto);
            } else {
                offerImageView.setVisibility(GONE);
            }

        } else {
            selectOfferLayout.setVisibility(GONE);
        }
    }

    /**
     * Unlike setStatus, this also makes the whole panel visible again, undoing hide(), and always
     * drops the offer section. hide() uses INVISIBLE, so the panel keeps its layout space.
     */
    public void setStatusWithProgress(int statusStringId) {
        setVisibility(VISIBLE);
        statusTextView.setText(statusStringId);
        selectOfferLayout.setVisibility(GONE);
        countDownTextView.setVisibility(GONE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

}
