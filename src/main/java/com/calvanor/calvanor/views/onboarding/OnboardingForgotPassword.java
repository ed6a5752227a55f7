/*
 * Shows a password-reset form that first asks for an email and can be switched by switchTo2FAMode
 * into a step that asks for a two-factor code. The reset button sends either the email to the
 * parent sheet's doResetPassword or the code to doTwoFAAuth, depending on twoFAMode. Typing a code
 * until it reaches six characters presses the button automatically.
 */
package com.calvanor.calvanor.views.onboarding;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvanor.calvanor.R;

/**
 * Custom view for forgot password flow
 */
public class OnboardingForgotPassword extends SecondaryView implements View.OnClickListener {

    protected Context context;

    private TextView titleView;
    private TextView subTitleView;
    private EditText emailField, twoFACodeField;
    private Button resetButton;
    /**
     * False until switchTo2FAMode runs; nothing here sets it back, so the view stays in code mode
     * afterwards.
     */
    private boolean twoFAMode;

    public OnboardingForgotPassword(Context context) {
        super(context, null, 0);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.onboarding_forgot_password, this);
        getRootView().setClickable(false);
        titleView = findViewById(R.id.infoViewTitle);
        subTitleView = findViewById(R.id.infoViewSubTitle);
        emailField = findViewById(R.id.txtEmail);
        twoFACodeField = findViewById(R.id.txtTwoFACode);
        resetButton = findViewById(R.id.btnResetPassword);
        resetButton.setOnClickListener(this);
        twoFACodeField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override public void afterTextChanged(Editable editable) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // When we reach 6 characters
                if (charSequence.length() == 6) {
                    // Fires whenever the length becomes exactly 6, so a seventh character does not
                    // resubmit, but deleting from 7 back to 6 does.
                    onClick(resetButton);
                }
            }
        });
    }

    public void onClick(View v) {
        if (v == resetButton) {
            if (twoFAMode)
                parentSheet.doTwoFAAuth(twoFACodeField.getText().toString());
            else
                parentSheet.doResetPassword(emailField.getText().toString());
        }
    }

    /**
     * Swaps the email field for the code field and relabels the title, subtitle and button; later
     * clicks then go to doTwoFAAuth.
     */
    public void switchTo2FAMode() {
        twoFAMode = true;
        titleView.setText(R.string.twofa_title);
        subTitleView.setText(R.string.oboard_fp_twofa_title);
        emailField.setVisibility(GONE);
        twoFACodeField.setVisibility(VISIBLE);
        resetButton.setText(R.string.submit);
    }

    public void setEmailAddress(String email) {
        emailField.setText(email);
    }
}
