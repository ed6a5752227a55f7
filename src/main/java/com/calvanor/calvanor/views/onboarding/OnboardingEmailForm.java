/*
 * Builds an email and password form that serves either login or signup, chosen once when it is
 * constructed. The constructor stores the mode and margin choice, then inflates the layout and
 * wires the listeners. A click on the sign-in button, or Enter in the password field, validates
 * the input and hands a PRAuthNObject to the parent sheet's doRegister or doLogin. The
 * forgot-password link asks the sheet to show the forgot-password screen, carrying the typed email
 * along. Signup mode relabels the button, hides that link and adds a password-pattern check.
 */
package com.calvanor.calvanor.views.onboarding;

import android.content.Context;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.request.PRAuthNObject;

/**
 * Custom view for Email/Password signup/login screens
 */
public class OnboardingEmailForm extends SecondaryView implements View.OnClickListener {

    /**
     * Fixed at construction; decides the button label, whether the password rule is checked and
     * whether doRegister or doLogin is called.
     */
    private boolean signupMode;
    private View emailLayout;
    private EditText emailField, passwordField;
    private Button signinButton;
    private TextView forgotPasswordView;
    private boolean largeMargins;

    public OnboardingEmailForm(boolean signupMode, boolean largeMargins, Context context) {
        super(context, null, 0);
        this.signupMode = signupMode;
        this.largeMargins  = largeMargins;
        // setupViews reads signupMode and largeMargins, so both must be assigned before this call.
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.onboarding_email_signin, this);
        this.getRootView().setClickable(false);

        emailLayout = findViewById(R.id.emailLayout);
        emailField = findViewById(R.id.txtEmail);
        passwordField = findViewById(R.id.txtPassword);
        signinButton = findViewById(R.id.btnEmailSignin);
        forgotPasswordView = findViewById(R.id.btnForgotPassword);
        signinButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press gives one submit rather
                // than one per key event.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){ onClick(signinButton);
                    return true;
                }
                return false;
            }
        });

        if (signupMode) {
            signinButton.setText(R.string.signup);
            forgotPasswordView.setVisibility(GONE);
        }

        int xMargins = largeMargins ? 40 : 0;
        int yMargins = largeMargins ? 120 : 20;
        // Converts the dp values to pixels with the screen density; at density 2.0 a 120dp top
        // margin becomes 240 pixels.
        int xMarginsPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xMargins, getContext().getResources().getDisplayMetrics());
        int yMarginsPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yMargins, getContext().getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin is always zero, and these params replace whatever layout params
        // emailLayout got from the XML.
        params.setMargins(xMarginsPX, yMarginsPX, xMarginsPX, 0);
        emailLayout.setLayoutParams(params);
    }

    public void onClick(View v) {
        if (v == signinButton) {
            // The email is trimmed but the password is not, so spaces around a password are kept.
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();
            // Email validity is checked in both modes, but the password pattern only when signing
            // up, so login accepts any password text.
            if (!Utils.isValidEmail(email))
                new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.enter_valid_email), null).show();
            else if ((!Utils.isValidPasswordPattern(password)) && signupMode )
                new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.password_rule_notmet), null).show();
            else {
                // Clears the field before the request goes out so the password does not stay on
                // screen; the local copy is still sent.
                passwordField.setText("");
                PRAuthNObject authObj = new PRAuthNObject(PRAuthNType.EMAIL, email, password);
                if (signupMode)
                    parentSheet.doRegister(authObj);
                else
                    parentSheet.doLogin(authObj);
            }
        }
        if (v == forgotPasswordView) {
            String email = emailField.getText().toString().trim();
            parentSheet.showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_FORGOT_PASSWORD, email);
        }
    }

    public void setEmail(String email) {
        emailField.setText(email);
    }
}
