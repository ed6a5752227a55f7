/*
 * Shows a phone-number field whose sign-in button passes the typed number, untrimmed, to the
 * parent sheet's loginWithPhone. setPhoneNumber prefills the field, and the parent sheet must be
 * set before the button is pressed.
 */
package com.calvanor.calvanor.views.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvanor.calvanor.R;

/**
 * Custom view for SMS Login screen
 */
public class OnboardingPhoneSignin extends SecondaryView implements View.OnClickListener {

    protected Context context;

    private EditText phoneField;
    private Button signinButton;

    public OnboardingPhoneSignin(Context context) {
        super(context, null, 0);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.onboarding_phone_signin, this);
        getRootView().setClickable(false);
        phoneField = findViewById(R.id.txtMobileNumber);
        signinButton = findViewById(R.id.btnPhoneSignin);
        signinButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == signinButton) {
            // No format check happens here; the raw text goes straight to the sheet.
            parentSheet.loginWithPhone(phoneField.getText().toString());
        }
    }

    /**
     * Replaces any text already in the field.
     */
    public void setPhoneNumber(String phoneNumber) { phoneField.setText(phoneNumber); }
}
