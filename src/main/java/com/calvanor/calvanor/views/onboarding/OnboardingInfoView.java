/*
 * Displays a confirmation screen whose title, image and text are chosen by setupForViewType. For
 * the SMS signup and SMS login types it stores the user id and shows a resend control, which on
 * click calls the parent sheet's sendSMS or loginWithPhone with that id. For the reset-done type
 * it hides the resend control. Other screen types leave the title, image and label unchanged and
 * only refresh the user id line.
 */
package com.calvanor.calvanor.views.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class OnboardingInfoView extends SecondaryView implements View.OnClickListener {

    protected Context context;

    private TextView titleView;
    private ImageView imageView;
    private TextView labelView;
    private TextView userIdView;
    private TextView resendTitleView;
    private TextView resendButton;
    private SecondScreenType screenType;
    /**
     * Written only for the two SMS types, so other screen types keep the value from an earlier SMS
     * setup; it starts as null.
     */
    private String userId;

    public OnboardingInfoView(Context context) {
        super(context, null, 0);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.onboarding_info_view, this);
        getRootView().setClickable(false);
        titleView = findViewById(R.id.infoViewTitle);
        imageView = findViewById(R.id.infoViewImg);
        labelView = findViewById(R.id.infoViewLabel);
        userIdView = findViewById(R.id.infoViewUserId);
        resendTitleView = findViewById(R.id.resend_btn_title);
        resendButton = findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == resendButton) {
            // For any screen type other than the two SMS ones, the resend click does nothing.
            if (screenType == SecondScreenType.SECOND_SCREEN_TYPE_SMS_SIGNUP)
                parentSheet.sendSMS(userId);
            if (screenType == SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN)
                parentSheet.loginWithPhone(userId);
        }
    }

    /**
     * Must run before a resend click, because onClick dispatches on the stored screenType, which
     * is null until then.
     */
    public void setupForViewType(SecondScreenType screenType, String userId) {
        this.screenType =  screenType;
        if ((screenType == SecondScreenType.SECOND_SCREEN_TYPE_SMS_SIGNUP) ||
            (screenType == SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN)) {
            this.userId = userId;
            imageView.setImageResource(R.drawable.onboard_sms_image);

            if (screenType == SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN) {
                titleView.setText(R.string.welcome_back);
                labelView.setText(R.string.click_on_onboarding_link_no_phone);
            } else {
                titleView.setText(R.string.thank_you);
                labelView.setText(R.string.click_on_onboarding_signup_link);
            }

            resendTitleView.setVisibility(VISIBLE);
            resendButton.setVisibility(VISIBLE);
        }

        if (screenType == SecondScreenType.SECOND_SCREEN_TYPE_RESET_DONE) {
            titleView.setText(R.string.password_reset);
            imageView.setImageResource(R.drawable.onboard_reset_image);
            labelView.setText(R.string.password_email_confirmation);
            resendTitleView.setVisibility(GONE);
            resendButton.setVisibility(GONE);
        }

        // Shows the stored field rather than the parameter, so for reset-done the line holds an id
        // from an earlier SMS setup, or is empty if there was none.
        userIdView.setText(this.userId);
    }
}
