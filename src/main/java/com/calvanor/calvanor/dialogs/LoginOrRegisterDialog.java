/*
 * Shows one dialog for signing in or signing up with Facebook, Google, an Apple web flow, email
 * and password, or a phone number. Each provider path builds a PRAuthNObject and passes it to
 * AccountManager's login or signup, chosen by the shared isSignUp flag. The inner listeners turn
 * results into dialogs and store the last login type in shared preferences, and
 * restoreLastLoginState reads that type to offer a single "sign back in" option. The host activity
 * must forward its results to onActivityResult, and initLayout must run before showDialog, because
 * the view fields are assigned there.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.ActivateAccountActivity;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.views.TocView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAppleToken;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRPhoneUser;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Clicks on the views registered with this in initLayout go through one switch on view id; the
 * Facebook and Apple buttons and the close button use their own anonymous listeners instead.
 */
public class LoginOrRegisterDialog extends CalvaNorDialog implements View.OnClickListener {

    private final String logTag = getClass().getSimpleName(); // For logging only
    /**
     * Chooses between signUpWith and signInWith on every provider path and picks the labels in
     * refreshLoginOptions. Async callbacks read it when they arrive, so a toggle made while a
     * request is running changes which call is made.
     */
    private boolean isSignUp;
    /**
     * Passed to both Facebook buttons. The graph callback reads "email", so if that permission is
     * not granted, getString throws and the sign-in stops at the log call.
     */
    private final String[] facebookPermissions = {"public_profile", "email"};

    private Button fbLoginButton;
    private Button googleLoginButton;
    private Button appleLoginButton;
    private Button emailSignInButton;
    private Button toggleSignInButton;
    private LinearLayout buttonsLayout;
    private TextView tocText;
    private TextView toggleSignInText;
    private TextView dialogTitle;
    private LinearLayout formLayout;

    // Signup/Login with email
    private EditText emailField;
    /**
     * Serves as the phone-login input in login mode; during email signup its value is attached to
     * the auth object.
     */
    private EditText mobileNumberField;
    private EditText passwordField;
    private TextView forgotPasswordLink;
    private TextView backLink;
    private Button submitButton;

    // Forgot Password Layout
    private LinearLayout forgotPasswordLayout;
    private EditText forgotPasswordEmailField;


    //Sign back in
    private LinearLayout signBackInLayout;
    private RelativeLayout fbSignInBackLayout;
    private RelativeLayout gplusSignInBackLayout;
    private RelativeLayout appleSignInBackLayout;
    private LinearLayout phoneLoginBackLayout;
    /**
     * Phone input of the sign-back-in row, prefilled from the stored verified phone in
     * restoreLastLoginState.
     */
    private EditText phoneLoginBackInput;

    private LinearLayout dontHaveAccountBlock;
    private LinearLayout signBackInFooter;
    private Button loginHereButton;

    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    private Animation slideInLeftAnimation;
    private Animation slideInRightAnimation;
    private LinearLayout loginEmailPhoneDivider;

    private ProgressBarHandler progressBarHandler;
    /**
     * Null until a phone login request succeeds; it is kept so dismissUserAlreadyOnboardedDialog
     * can close it later.
     */
    private AlertDialog verifyAccountDialog;

    /**
     * Created in the constructor; it receives the results forwarded for request code 64206 and
     * passes them to the callback registered in initLayout.
     */
    private final CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;
    private final FragmentActivity activity;
    /**
     * Set from the Google sign-in result and read by RetrieveGoogleTokenTask on its background
     * thread; a retry after request code 61454 reuses the same account.
     */
    private GoogleSignInAccount googleAccount;

    //TOS View
    private TocView tocView;

    public LoginOrRegisterDialog(FragmentActivity activity, CalvaNorDialogListener listener, boolean isSignUp) {
        super(activity, listener);
        this.isSignUp = isSignUp;
        this.activity = activity;

        // The SDK is initialised before the CallbackManager is created and before LoginManager is
        // used in initLayout.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * A dialog gets no activity results of its own, so the host activity must call this. Code
     * 61453 answers startGoogleSignIn, 61454 answers the consent intent started by
     * RetrieveGoogleTokenTask, and 64206 is passed to the Facebook callback manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if activity is Google Sign like request code check

        if (requestCode == 61453) {

            // getResult throws ApiException when the sign-in failed or was cancelled, so
            // googleAccount is only set on success.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                googleAccount = task.getResult(ApiException.class);
                // Fetching the token blocks, so it runs in an AsyncTask rather than on the main
                // thread.
                new RetrieveGoogleTokenTask().execute();
            } catch (ApiException e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "signInResult:failed code=" + e.getStatusCode());
                }
                // Hides the progress that startGoogleSignIn showed; no error dialog is shown for
                // this failure.
                dismissProgress();
            }
        } else if (requestCode == 64206) {
            // Fb Login callback
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 61454) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "GOOGLE_AUTH_CODE_REQUEST_CODE =61454");
            }
            // If the user backs out of the consent screen, only the progress is hidden.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "resultCode is Result_Cancelled");
                }
                dismissProgress();
            } else {
                // Runs a fresh token fetch with the googleAccount already stored, now that consent
                // has been given.
                new RetrieveGoogleTokenTask().execute();
            }
        } else {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "You shouldnt be here");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.forgot_password:
                // Copies whatever is in the login email field into the reset form so it opens
                // prefilled.
                forgotPasswordEmailField.setText(emailField.getText().toString());
                forgotPasswordLayout.setVisibility(View.VISIBLE);
                forgotPasswordLayout.startAnimation(slideUpAnimation);
                FlurryManager.logEvent("User_ForgotPassword");
                break;

            case R.id.fp_button_cancel:
                forgotPasswordLayout.setVisibility(View.GONE);
                forgotPasswordLayout.startAnimation(slideDownAnimation);
                FlurryManager.logEvent("User_ResetPasswordCanceled");
                break;

            case R.id.fp_button_reset:
                // The reset address is trimmed before it is checked; an invalid one only shows an
                // error and sends nothing.
                String email = forgotPasswordEmailField.getText().toString().trim();

                if (Utils.isValidEmail(email)) {
                    requestPasswordReset(email);
                    FlurryManager.logEvent("User_ResetPasswordSent");
                } else {
                    new ErrorDialog(activity,
                            R.string.enter_valid_email, null).show();
                }
                break;

            case R.id.email_signin:
                showEmailForm(true);
                formLayout.startAnimation(slideInLeftAnimation);
                break;

            case R.id.email_layout_submit_btn:
                String email1 = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();

                // The phone number is formatted before any emptiness check, so the decision below
                // uses the formatted value.
                String phone = Utils.formatPhoneNumber(mobileNumberField.getText().toString());
                if ((TextUtils.isEmpty(email1) || TextUtils.isEmpty(password)) && !TextUtils.isEmpty(phone)) {
                    submitPhoneNumber(mobileNumberField);
                } else {
                    if (!Utils.isValidEmail(email1)) {
                        new ErrorDialog(getContext(),
                                getContext().getString(R.string.dialog_title_error),
                                getContext().getString(R.string.enter_valid_email),
                                null).show();
                        return;
                    }
                    // The password pattern is enforced only for signup; login sends whatever was
                    // typed.
                    if (isSignUp) {
                        if (!Utils.isValidPasswordPattern(password)) {
                            new ErrorDialog(getContext(),
                                    getContext().getString(R.string.dialog_title_error),
                                    getContext().getString(R.string.password_rule_notmet),
                                    null).show();
                            return;
                        }
                    }
                    // The field is cleared before the request goes out, while the password itself
                    // travels on in authObject.
                    passwordField.setText("");

                    PRAuthNObject authObject = new PRAuthNObject(PRAuthNType.EMAIL, email1, password);
                    if (isSignUp) {
                        // Only signup attaches the mobile number; login uses the email and
                        // password alone.
                        authObject.setPhoneNumber(Helper.formatPhoneNumber(mobileNumberField.getText().toString(),
                                1));
                        signUpWith(authObject);
                    } else {
                        signInWith(authObject);
                    }
                }
                break;
            case R.id.toggle_sign_in_button:
                // The data value is computed before isSignUp flips, so it records the mode being
                // left.
                FlurryManager.logEvent("EVENT_TOGGLE_LOGIN_IN_SIGN_UP",
                        FlurryManager.getDataMap("at", !isSignUp ? "Login" : "Signup"));
                // logSignInEvent reads isSignUp, so it logs a cancel for the old mode before the
                // flip and a start for the new mode after it.
                logSignInEvent(true);
                isSignUp = !isSignUp;
                logSignInEvent(false);
                refreshLoginOptions();
                break;

            case R.id.back:
                returnToLoginOptions();
                FlurryManager.logEvent("EVENT_SIGNIN_EMAIL_BACK");
                break;

            case R.id.toc_link:
                tocView.showTocView();
                FlurryManager.logEvent("User_ViewedTermsOfService",
                        FlurryManager.getDataMap("source", !isSignUp ? "Login" : "Signup"));
                break;
            // The sign-back-in footer exists only in login mode, so the source is fixed to
            // "Login".
            case R.id.toc_link_sign_back:
                tocView.showTocView();
                FlurryManager.logEvent("User_ViewedTermsOfService",
                        FlurryManager.getDataMap("source", "Login"));
                break;

            case R.id.google_login_button:
                startGoogleSignIn();
                break;

            case R.id.gplus_sign_in_back_button:
                startGoogleSignIn();
                break;

            case R.id.phone_sign_in_back_button:
                submitPhoneNumber(phoneLoginBackInput);
                break;

            case R.id.login_here_button:
                // Forces login mode and hides the sign-back-in footer, so the full list of login
                // options appears.
                isSignUp = false;
                refreshLoginOptions();
                setFooterVisibility(View.GONE);
                FlurryManager.logEvent("User_SignInDifferentAccount");
                break;
        }
    }

    /**
     * A "started" event is logged every time the dialog is shown, for the mode current at that
     * moment.
     */
    @Override
    public void show(Boolean showWelcome, Boolean restoreLoginState) {
        super.show(showWelcome, restoreLoginState);
        logSignInEvent(false);
    }

    /**
     * refreshLoginOptions first resets to the option list; in login mode restoreLastLoginState
     * then lays the remembered method on top before the dialog is shown.
     */
    public void showDialog(boolean isSignup) {
        tocView.setVisibility(View.GONE);
        this.isSignUp = isSignup;
        refreshLoginOptions();
        if (!isSignUp) {
            restoreLastLoginState();
        }
        show(false, true);
    }

    /**
     * Fields are cleared on every result, and a CANCEL also logs a "canceled" event for the
     * current mode.
     */
    @Override
    void notifyDismiss(Result result, String message) {
        super.notifyDismiss(result, message);
        clearFields();
        if (result.equals(Result.CANCEL)) {
            logSignInEvent(true); // Log event to Flurry canceling a login event
        }
    }

    /**
     * A direct dismiss also clears the fields, so both close paths leave the form empty.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        clearFields();
    }

    public void dismissUserAlreadyOnboardedDialog() {
        if (verifyAccountDialog != null) {
            verifyAccountDialog.dismiss();
        }
    }

    /**
     * Inflates the view for this dialog.
     */
    @Override
    protected View initLayout() {

        // Inflated with no parent; the root must be a FrameLayout because of the cast.
        FrameLayout view = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_login_or_register, null);

        dialogTitle = view.findViewById(R.id.dialog_title);
        // The handler is bound to this view. Only the phone-login flow uses it directly; the other
        // flows use showProgress and dismissProgress.
        progressBarHandler = new ProgressBarHandler(getContext(), view);
        ImageView closeButton = view.findViewById(R.id.dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password overlay is hidden on close so it is not still open when the
                // dialog is shown again.
                forgotPasswordLayout.setVisibility(View.GONE);
                dismiss();
            }
        });
        buttonsLayout = view.findViewById(R.id.buttons_layout);
        fbLoginButton = view.findViewById(R.id.fb_login_button);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login result comes back through onActivityResult with code 64206, then the
                // callback manager, then the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(facebookPermissions));

            }
        });

        //Apple Sigin
        appleLoginButton = view.findViewById(R.id.apple_login_button);
        appleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppleLogin();
            }
        });


        // Any current Facebook login is cleared each time the layout is built, before the callback
        // is registered.
        signOutFacebook();

        // This callback runs only when onActivityResult forwards code 64206 to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (PRLog.ENABLE_LOGS)
                            PRLog.d(logTag, "fb success callback");

                        // Progress is shown only on success; LoginListener or
                        // RegisterAccountListener hides it. Cancel and error show nothing, so
                        // there is nothing to hide.
                        showProgress(R.string.progress_signing_in, R.string.progress_please_wait);
                        // The token is captured for the graph callback, where it becomes the
                        // credential next to the Facebook user id.
                        final String accessToken = loginResult.getAccessToken().getToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (PRLog.ENABLE_LOGS)
                                            PRLog.d(logTag, "fb graph request success callback");

                                        // org.json getString throws if a key is missing, so any
                                        // absent field stops the flow with only a log entry.
                                        try {
                                            String id = object.getString("id");
                                            String name = object.getString("name");
                                            String email = object.getString("email");
                                            PRAuthNObject authObject = new PRAuthNObject(
                                                    PRAuthNType.FACEBOOK, id, accessToken);
                                            authObject.setName(name);
                                            authObject.setEmail(email);

                                            if (isSignUp) {
                                                signUpWith(authObject);
                                            } else {
                                                signInWith(authObject);
                                            }
                                        } catch (Exception e) {
                                            if (PRLog.ENABLE_LOGS)
                                                PRLog.d(logTag, "JSON Exceptoin");
                                        }
                                    }
                                });

                        // The fields parameter limits the response to the three keys read in
                        // onCompleted; executeAsync delivers that response on completion.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        if (PRLog.ENABLE_LOGS)
                            PRLog.d(logTag, "fb cancel callback");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (PRLog.ENABLE_LOGS)
                            PRLog.d(logTag, "fb exception callback");
                    }
                });

        // The animations are loaded once per layout and reused for every transition.
        slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slideInLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        slideInRightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);

        googleLoginButton = view.findViewById(R.id.google_login_button);
        // Google sign-in is configured only when the layout contains the button.
        if (googleLoginButton != null) {
            setupGoogleSignIn();
            googleLoginButton.setOnClickListener(this);
        }

        emailSignInButton = view.findViewById(R.id.email_signin);
        emailSignInButton.setOnClickListener(this);

        loginEmailPhoneDivider = view.findViewById(R.id.login_email_phone_divider);

        tocText = view.findViewById(R.id.toc_text);
        TextView tocLink = view.findViewById(R.id.toc_link);

        // Sign back in
        TextView tocLinkSignBack = view.findViewById(R.id.toc_link_sign_back);
        tocLink.setOnClickListener(this);
        tocLinkSignBack.setOnClickListener(this);

        //TOCView
        tocView = view.findViewById(R.id.tocView);

        toggleSignInText = view.findViewById(R.id.toogle_sign_in_text);
        toggleSignInButton = view.findViewById(R.id.toggle_sign_in_button);
        toggleSignInButton.setOnClickListener(this);

        formLayout = view.findViewById(R.id.form_layout);
        backLink = view.findViewById(R.id.back);
        backLink.setOnClickListener(this);

        // One watcher serves both the email and the password fields, since either change can alter
        // the submit state.
        TextWatcher emailTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailText = emailField.getText().toString();
                String passwordText = passwordField.getText().toString();

                // In login mode the phone field is enabled only while email and password are both
                // empty, so typing in either locks out phone login.
                if (!isSignUp) { //emailField and mobileField for signup should always both be visible
                    if (TextUtils.isEmpty(emailText) && TextUtils.isEmpty(passwordText)) {
                        mobileNumberField.setEnabled(true);
                    } else {
                        mobileNumberField.setEnabled(false);
                    }
                }

                boolean isEmailValid = Utils.isValidEmail(emailText);
                boolean isPasswordEntered = !TextUtils.isEmpty(passwordText);
                // Submit needs a valid email and any non-empty password. In login mode the phone
                // watcher can later set it again by phone validity.
                submitButton.setEnabled(isEmailValid && isPasswordEntered);
            }
        };

        TextWatcher phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String mobileText = mobileNumberField.getText().toString();

                // Does nothing in signup mode, where the email watcher alone controls submit. In
                // login mode any phone text disables email and password, and submit follows phone
                // validity.
                if (!isSignUp) { // emailField and mobileField for signup should always both be visible
                    if (!TextUtils.isEmpty(mobileText)) {
                        emailField.setEnabled(false);
                        passwordField.setEnabled(false);
                    } else {
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                    }

                    String formattedNumber = Utils.formatPhoneNumber(mobileText);
                    boolean isPhonevalid = isValidPhone(formattedNumber);
                    submitButton.setEnabled(isPhonevalid);
                }
            }
        };

        // Each field is cleared before its watcher is attached, so the clear does not run a
        // watcher that reads fields or the submit button before they are looked up.
        emailField = view.findViewById(R.id.email);
        emailField.setText("");
        emailField.addTextChangedListener(emailTextWatcher);

        passwordField = view.findViewById(R.id.password);
        passwordField.setText("");
        passwordField.addTextChangedListener(emailTextWatcher);

        mobileNumberField = view.findViewById(R.id.mobile_number);
        mobileNumberField.setText("");
        mobileNumberField.addTextChangedListener(phoneTextWatcher);

        forgotPasswordLink = view.findViewById(R.id.forgot_password);
        forgotPasswordLink.setOnClickListener(this);

        submitButton = view.findViewById(R.id.email_layout_submit_btn);
        submitButton.setOnClickListener(this);

        forgotPasswordLayout = view.findViewById(R.id.forgot_password_layout);
        forgotPasswordEmailField = view.findViewById(R.id.fp_email);

        Button fpCancelButton = view.findViewById(R.id.fp_button_cancel);
        Button fpResetButton = view.findViewById(R.id.fp_button_reset);

        // Container for the sign-back-in rows; it is toggled together with the footer by
        // setFooterVisibility.
        signBackInLayout = view.findViewById(R.id.sign_back_in);

        fbSignInBackLayout = view.findViewById(R.id.fb_sign_in_back);
        gplusSignInBackLayout = view.findViewById(R.id.gplus_sign_in_back);
        appleSignInBackLayout = view.findViewById(R.id.apple_sign_in_back);
        phoneLoginBackLayout = view.findViewById(R.id.phone_login_back_button_layout);

        Button fbSignInBackButton = view.findViewById(R.id.fb_sign_in_back_button);
        Button gplusSignInBackButton = view.findViewById(R.id.gplus_sign_in_back_button);
        Button appleSignInBackButton = view.findViewById(R.id.apple_sign_in_back_button);
        Button phoneSignInBackButton = view.findViewById(R.id.phone_sign_in_back_button);
        phoneLoginBackInput = view.findViewById(R.id.phone_login_back_input);

        dontHaveAccountBlock = view.findViewById(R.id.dont_have_account_block);
        signBackInFooter = view.findViewById(R.id.sign_back_in_footer);
        loginHereButton = view.findViewById(R.id.login_here_button);

        fpCancelButton.setOnClickListener(this);
        fpResetButton.setOnClickListener(this);

        // The sign-back-in Facebook button goes through the same LoginManager path and callback as
        // the main Facebook button.
        fbSignInBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(facebookPermissions));
            }
        });

        //Apple sign in
        appleSignInBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppleLogin();
            }
        });

        // The Google, login-here and phone sign-back buttons go through onClick's switch.
        gplusSignInBackButton.setOnClickListener(this);
        loginHereButton.setOnClickListener(this);
        phoneSignInBackButton.setOnClickListener(this);

        // Labels for the current mode are set; in login mode the remembered login method is also
        // restored.
        refreshLoginOptions();
        if (!isSignUp) {
            restoreLastLoginState(); // Show user's last login method
        }

        return view;
    }

    /**
     * Opens the Apple sign-in URL from AccountManager in a WebViewDialog and watches each URL
     * change. When a URL starts with the fixed redirect prefix, the "code" query parameter is
     * taken, the web view is closed, and the code is exchanged through continueWithCode. An empty
     * URL opens nothing.
     */
    private void showAppleLogin() {

        String siginUrl = AccountManager.getInstance().getAppleAuthUrl();
        System.out.println("appleAuthUrl" + siginUrl);
        if (!TextUtils.isEmpty(siginUrl)) {

            WebViewDialog.URLChangeListener listener = new WebViewDialog.URLChangeListener() {

                @Override
                public void onURLChange(WebViewDialog dialog, String url) {
                    if (url.startsWith("https://manage.vendor.example")) {
                        Uri uri = Uri.parse(url);
                        // Uri.getQueryParameter returns null when "code" is absent, and that value
                        // is passed on unchanged.
                        String authCode = uri.getQueryParameter("code");
                        dialog.dismiss();

                        AccountManager.AppleTokenListener listener = new AccountManager.AppleTokenListener() {
                            @Override
                            public void onTokenSuccess(PRAppleToken appleToken) {
                                PRAuthNObject authObject = new PRAuthNObject(
                                        PRAuthNType.APPLE, "12345", appleToken.getIdToken());
                                if (isSignUp) {
                                    signUpWith(authObject);
                                } else {
                                    signInWith(authObject);
                                }
                            }

                            @Override
                            public void onTokenError(PRBaseResponse error) {
                            }
                        };
                        AccountManager.getInstance().continueWithCode(authCode, listener);
                    }
                }
            };
            // The web view's height comes from the dialog_height dimension.
            WebViewDialog webViewDialog = new WebViewDialog(getContext(), siginUrl, listener,
                    getContext().getResources().getDimensionPixelSize(R.dimen.dialog_height));
            webViewDialog.show();

        }
    }

    /**
     * Accepts any TextView so the form's mobile field and the sign-back phone input share one
     * validation path; a valid number hides the keyboard once the request is sent.
     */
    private void submitPhoneNumber(TextView textView) {
        String phone = Utils.formatPhoneNumber(textView.getText().toString());
        if (isValidPhone(phone)) {
            requestPhoneLogin(phone);
            hideKeyboard();
        } else {
            new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.enter_valid_phone_number), null).show();
        }
    }

    /**
     * Clearing runs the watchers. In login mode: email cleared disables the phone field if a
     * password remains; phone cleared re-enables email and password; password cleared leaves both
     * empty, so the phone field is enabled again and submit ends disabled.
     */
    private void clearFields() {
        emailField.setText("");
        mobileNumberField.setText("");
        passwordField.setText("");
    }

    /**
     * LoginListener keeps the auth object so its handlers know which provider was used.
     */
    private void signInWith(PRAuthNObject authObject) {
        showProgress(R.string.progress_signing_in, R.string.progress_please_wait);
        AccountManager.getInstance().login(authObject, new LoginListener(authObject));
    }

    private void signOutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * RegisterAccountListener keeps the auth object for saving the login type and for the error
     * dialogs.
     */
    private void signUpWith(PRAuthNObject authObject) {
        showProgress(R.string.progress_creating_account, R.string.progress_please_wait);
        AccountManager.getInstance().signup(authObject, new RegisterAccountListener(authObject));
    }

    /**
     * Builds the callback, sends the reset request through the SDK, then shows progress; both
     * callback branches hide it.
     */
    private void requestPasswordReset(String email) {
        PRApiResultCallback<PRId> callback = new PRApiResultCallback<PRId>() {
            @Override
            public void onError(PRBaseResponse error) {
                dismissProgress();
                int statusCode = error.getStatusCode();
                String errorMessage = error.getReason();
                // activity is final and set in the constructor, so this check only guards a null
                // argument.
                if (activity != null) {
                    // The failure is mapped to a message: -103 gives the internet-connection text,
                    // -101 or -1 the server-unreachable text, otherwise the server reason, or the
                    // reset-error text when the reason is empty.
                    if (statusCode == -103) {
                        errorMessage = activity.getString(R.string.error_check_internet_connection);
                    } else if (statusCode == -101 || statusCode == -1) {
                        // Cannot connect to server
                        errorMessage = activity.getString(R.string.server_unreachable);
                    } else if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = activity.getString(R.string.password_reset_error);
                    }
                    new ErrorDialog(activity, errorMessage, null).show();
                }
            }

            @Override
            public void onResponse(PRId data) {
                dismissProgress();
                // On success the confirmation is shown, the email form is opened, and the reset
                // overlay slides away.
                AlertDialog emailDialog = new AlertDialog(activity, R.string.password_email_confirmation);
                emailDialog.show();
                showEmailForm(true);
                forgotPasswordLayout.setVisibility(View.GONE);
                forgotPasswordLayout.startAnimation(slideDownAnimation);
            }
        };

        CalvaNorSDK.INSTANCE.getApiManager().requestResetPassword(email, callback);
        showProgress(R.string.progress_please_wait, 0);
    }

    /**
     * googleSignInClient is set in setupGoogleSignIn. The result arrives in onActivityResult with
     * code 61453 only if the host activity forwards it.
     */
    private void startGoogleSignIn() {
        showProgress(R.string.progress_signing_in, R.string.progress_please_wait);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 61453);
    }

    /**
     * Reads the type stored by saveLastLoginType. Empty gives the full option list. "fb", "gplus"
     * and "apple" show a single sign-back row. "EMAIL" opens the email form with the last email
     * filled in. "PHONE" shows the phone row with the stored number. Any other value falls back to
     * the full list.
     */
    private void restoreLastLoginState() {

        if (TextUtils.isEmpty(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
            setFooterVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            dontHaveAccountBlock.setVisibility(View.VISIBLE);
            refreshLoginOptions();
        } else {
            setFooterVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
            dontHaveAccountBlock.setVisibility(View.GONE);
            // All four rows are hidden first, so at most one becomes visible below.
            fbSignInBackLayout.setVisibility(View.GONE);
            appleSignInBackLayout.setVisibility(View.GONE);
            gplusSignInBackLayout.setVisibility(View.GONE);
            phoneLoginBackLayout.setVisibility(View.GONE);

            if ("fb".equals(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
                fbSignInBackLayout.setVisibility(View.VISIBLE);
                loginHereButton.setText(R.string.other_login_options);
            } else if ("gplus".equals(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
                gplusSignInBackLayout.setVisibility(View.VISIBLE);
                loginHereButton.setText(R.string.other_login_options);
            } else if ("apple".equals(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
                appleSignInBackLayout.setVisibility(View.VISIBLE);
                loginHereButton.setText(R.string.other_login_options);
            } else if ("EMAIL".equals(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
                // showEmailForm runs in login mode, so stored biometric credentials bring up the
                // prompt. The divider and mobile field are hidden afterwards because showEmailForm
                // makes the mobile field visible.
                emailField.setText(Utils.getSharedPrefString(getContext(), "payr_last_logged_email"));
                showEmailForm(true);
                loginEmailPhoneDivider.setVisibility(View.GONE);
                mobileNumberField.setVisibility(View.GONE);
                setFooterVisibility(View.GONE);
            } else if ("PHONE".equals(Utils.getSharedPrefString(getContext(), "last_logged_in_type"))) {
                String phone = Utils.getSharedPrefString(getContext(), "payr_verified_phone_from_poll");
                phoneLoginBackLayout.setVisibility(View.VISIBLE);
                phoneLoginBackInput.setText(phone);
                // The main mobile field is also filled; in login mode that runs the phone watcher,
                // which disables email and password.
                mobileNumberField.setText(phone);
                loginHereButton.setText(R.string.other_login_options);
            } else { // No user is recalled
                setFooterVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                dontHaveAccountBlock.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty input returns false before any formatting; otherwise the formatted number must pass
     * Utils.isValidPhoneNumber.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone) || !Utils.isValidPhoneNumber(Utils.formatPhoneNumber(phone))) {
            return false;
        }
        return true;
    }

    /**
     * Hides the progress shown by requestPhoneLogin. Status 3 gives the not-registered text, an
     * empty reason gives the generic text, and any other reason is shown as is.
     */
    private void handlePhoneLoginError(int statusCode, String errorMsg, String phone) {
        progressBarHandler.hide();
        if (statusCode == 3) {
            errorMsg = getContext().getString(R.string.error_phone_not_registered);
        } else if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = getContext().getString(R.string.generic_error);
        }
        new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                errorMsg, null).show();
    }


    /**
     * The client is built only once and reused by later initLayout calls, but it is handed to
     * AccountManager each time.
     */
    private void setupGoogleSignIn() {
        //Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        if (googleSignInClient == null) {
            googleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        }
        // Share the client with account manager
        AccountManager.getInstance().setGoogleSignInClient(googleSignInClient);
    }

    /**
     * On success the phone is stored as the unverified number and the verify dialog shows it in
     * the formatted text. The login dialog stays open and AccountManager is not called here.
     */
    private void requestPhoneLogin(final String phone) {
        progressBarHandler.show();
        PRApiResultCallback<PRPhoneUser> callback = new PRApiResultCallback<PRPhoneUser>() {
            @Override
            public void onError(PRBaseResponse error) {
                handlePhoneLoginError(error.getStatusCode(), error.getReason(), phone);
            }

            @Override
            public void onResponse(PRPhoneUser data) {
                progressBarHandler.hide();
                Utils.setSharedPrefString(getContext(), "payr_unverified_phone", phone);
                verifyAccountDialog = new AlertDialog(getContext(), String.format(
                        getContext().getResources().getString(R.string.click_on_onboarding_link), phone),
                        getContext().getResources().getString(R.string.verify_your_account));
                verifyAccountDialog.show();
            }
        };
        CalvaNorSDK.INSTANCE.getApiManager().phoneLogin(phone, callback);
    }

    /**
     * Returns to the option list, hides the sign-back-in footer, and slides the buttons in from
     * the right.
     */
    private void returnToLoginOptions() {
        refreshLoginOptions();
        setFooterVisibility(View.GONE);
        buttonsLayout.startAnimation(slideInRightAnimation);
    }

    /**
     * These strings must match the literals restoreLastLoginState compares against. The default
     * branch stores "EMAIL" for EMAIL and for any other type.
     */
    private void saveLastLoginType(PRAuthNType type) {
        String loginType;
        switch (type) {
            case FACEBOOK:
                loginType = "fb";
                break;
            case GOOGLE:
                loginType = "gplus";
                break;
            case APPLE:
                loginType = "apple";
                break;
            case PHONE:
                loginType = "PHONE";
                break;
            default: // EMAIL
                loginType = "EMAIL";
        }
        Utils.setSharedPrefString(getContext(), "last_logged_in_type", loginType);
    }

    /**
     * The prompt text uses the last stored email. On success biometricLogin runs with an EMAIL
     * auth object and an empty password, so LoginListener saves EMAIL as the login type. Failure
     * and cancel leave the email form as it is.
     */
    private void showBiometricPrompt(){
        final String email = Utils.getSharedPrefString(getContext().getApplicationContext(),
                "payr_last_logged_email");
        final BiometricManager.BiometricBuilder biometricBuilder =
                new BiometricManager.BiometricBuilder(activity)
                .setTitle(activity.getString(R.string.biometric_title))
                .setSubtitle(activity.getString(R.string.biometric_subtitle))
                .setDescription(activity.getString(R.string.biometric_verification_description, email))
                .setNegativeButtonText(activity.getString(R.string.cancel));
        final BiometricManager biometricManager = biometricBuilder.build();
        biometricManager.authenticate(
                new BiometricCallbackImpl(new BiometricCallbackImpl.BiometricAuthenticationResult() {
                    @Override
                    public void onSuccess() {
                        AccountManager.getInstance().biometricLogin(
                                new LoginListener(new PRAuthNObject(PRAuthNType.EMAIL, email, "")));
                    }

                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onCancelled() {

                    }
                }));
    }

    /**
     * The sign-back-in layout and its footer are always shown or hidden together.
     */
    private void setFooterVisibility(int visbility) {
        signBackInLayout.setVisibility(visbility);
        signBackInFooter.setVisibility(visbility);
    }

    /**
     * show=true swaps the option buttons for the form. Signup hides the footer, forgot link and
     * divider. Login shows them and may start the biometric prompt. Both make the mobile field
     * visible. show=false restores the buttons; either way the footer is hidden and the no-account
     * block is toggled.
     */
    private void showEmailForm(boolean show) {
        if (show) {
            formLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);

            if (isSignUp) {
                setFooterVisibility(View.GONE);
                mobileNumberField.setEnabled(true);
                forgotPasswordLink.setVisibility(View.GONE);
                loginEmailPhoneDivider.setVisibility(View.GONE);
                submitButton.setText(R.string.signup);
            } else {
                forgotPasswordLink.setVisibility(View.VISIBLE);
                loginEmailPhoneDivider.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.login);
                if (AccountManager.getInstance().hasBioMetricAuthCredentials()) {
                    showBiometricPrompt();
                }
            }

            mobileNumberField.setVisibility(View.VISIBLE);

        } else {
            formLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
        signBackInFooter.setVisibility(View.GONE);
        dontHaveAccountBlock.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Always returns to the option list first, then sets every label and the divider for the
     * current mode.
     */
    private void refreshLoginOptions() {
        showEmailForm(false);
        if (isSignUp) {
            dialogTitle.setText(R.string.signup_dialog_title);
            fbLoginButton.setText(R.string.signup_with_fb);
            googleLoginButton.setText(R.string.signup_with_gplus);
            appleLoginButton.setText(R.string.signup_with_apple);
            emailSignInButton.setText(R.string.signup_with_email);
            tocText.setText(R.string.toc_signup);
            toggleSignInText.setText(R.string.have_an_account);
            toggleSignInButton.setText(R.string.login_here);
            loginEmailPhoneDivider.setVisibility(View.GONE);
        } else {
            dialogTitle.setText(R.string.login_dialog_title);
            fbLoginButton.setText(R.string.login_with_fb);
            googleLoginButton.setText(R.string.login_with_gplus);
            appleLoginButton.setText(R.string.login_with_apple);
            emailSignInButton.setText(R.string.login_with_email_or_phone);
            tocText.setText(R.string.toc_login);
            toggleSignInText.setText(R.string.dont_have_an_account);
            toggleSignInButton.setText(R.string.signup_here);
            loginEmailPhoneDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The event name follows the current isSignUp value, so callers must call this before or after
     * flipping the flag depending on which mode they mean.
     */
    private void logSignInEvent(boolean isCancelEvent) {
        String status = isCancelEvent ? "canceled" : "started"; // Else we're starting a signin or signup event
        String event = isSignUp ? "EVENT_SIGNUP" : "EVENT_SIGNIN";
        FlurryManager.logEvent(event, FlurryManager.getDataMap("status", status));
    }

    private class LoginListener implements AccountManager.AuthListener {
        private final PRAuthNObject authObject;

        LoginListener(PRAuthNObject authObject) {
            this.authObject = authObject;
        }

        @Override
        public void onUserAuthSuccess(PRUser user) {
            dismissProgress();

            // A deactivated user starts the activation activity, but the dialog is still dismissed
            // with SUCCESS.
            if (user.isDeactivated()) {
                Intent i = new Intent(activity, ActivateAccountActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
            // notifyDismiss clears the fields and tells the listener before the last email and
            // login type are written.
            notifyDismiss(Result.SUCCESS, "login");
            Utils.setSharedPrefString(getContext(), "payr_last_logged_email",
                    user.getEmail());
            saveLastLoginType(authObject.getAuthType());
            // The touch-id broadcast goes out only after an email login, when no biometric
            // credentials are stored and the asked flag, read with default false, is not set.
            if (PRAuthNType.EMAIL.equals(authObject.getAuthType())
                    && !AccountManager.getInstance().hasBioMetricAuthCredentials()
                    && !Utils.getSharedPrefBool(
                            activity.getApplicationContext(), "ENABLE_BIOMETRIC_LOGIN_ASKED", false)) {
                LocalBroadCastHelper.notifyToEnableTouchId(activity.getApplicationContext());
            }
        }

        @Override
        public void onUserAuthError(PRBaseResponse error, String matchString) {
            // Credentials are reset to guest before any branch runs.
            AccountManager.getInstance().setCredentialsToGuest();

            int statusCode = error.getStatusCode();
            String errorMsg = error.getReason();

            // Branch order matters. Google login with 105 reaches the signup offer, while email
            // login with 105 reaches the not-registered message further down. Non-email -105 skips
            // the signup offer and gets the not-registered message.
            if (statusCode == 100) {
                new ErrorDialog(activity,
                        activity.getString(R.string.dialog_title_error), errorMsg, null).show();
            } else if (!PRAuthNType.EMAIL.equals(authObject.getAuthType())
                    && (statusCode == 3 || statusCode == 105)) { // First time login with Facebook/Google/Apple account
                // Google gets the google text, Apple the apple text, and any other type the
                // facebook text.
                int stringRes = PRAuthNType.GOOGLE.equals(authObject.getAuthType()) ? R.string.google : R.string.facebook;
                stringRes = PRAuthNType.APPLE.equals(authObject.getAuthType()) ? R.string.apple: stringRes;
                String message = getContext().getString(R.string.no_social_account, getContext().getString(stringRes));
                ConfirmDialog signupNowDialog = new ConfirmDialog(getContext(),
                        R.string.create_account_confirmation, message, R.string.dialog_continue, R.string.cancel,
                        new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, Result result, String message) {
                                if (result.equals(Result.DONE)) {
                                    // Continuing reuses the same auth object, so signup needs no
                                    // new provider login.
                                    signUpWith(authObject);
                                } else {
                                    AccountManager.getInstance().setCredentialsToGuest();
                                }
                            }
                        });
                signupNowDialog.show();
            } else if (statusCode == 600 || statusCode == 110 || statusCode == 112) {
                // For 600, 110 and 112, Utils picks the dialog and this dialog closes, unlike the
                // registration path.
                hideKeyboard();
                Utils.decideDialogToShowforReasonCode(statusCode, authObject.getEmail(), activity);
                dismiss();
            } else if (Math.abs(statusCode) == 101) {
                new ErrorDialog(getContext(),
                        getContext().getString(R.string.dialog_title_error),
                        getContext().getString(R.string.error_wrong_password), null).show();
            } else if (Math.abs(statusCode) == 105) {
                new ErrorDialog(getContext(),
                        getContext().getString(R.string.dialog_title_error),
                        getContext().getString(R.string.error_email_not_registered), null).show();
            } else {
                if (TextUtils.isEmpty(errorMsg)) {// Other error cases
                    errorMsg = getContext().getString(R.string.generic_error);
                    new ErrorDialog(getContext(),
                            getContext().getString(R.string.dialog_title_error), errorMsg, null).show();
                } else {
                    new ErrorDialog(getContext(),
                            getContext().getString(R.string.dialog_title_error), errorMsg, null).show();
                }
            }

            // Progress is hidden after every branch, including the one that has already dismissed
            // the dialog.
            dismissProgress();
        }
    }

    private class RegisterAccountListener implements AccountManager.AuthListener {

        private final PRAuthNObject authObject;

        RegisterAccountListener(PRAuthNObject authObject) {
            this.authObject = authObject;
        }

        @Override
        public void onUserAuthSuccess(PRUser user) {
            dismissProgress();// Terminate loading Icon when User logged in
            notifyDismiss(Result.SUCCESS, "register");
            // The email is stored only when both the user and the email are present; the login
            // type is saved regardless.
            if (user != null && user.getEmail() != null) {
                Utils.setSharedPrefString(getContext(), "payr_last_logged_email", user.getEmail());
            }
            saveLastLoginType(authObject.getAuthType());
        }

        @Override
        public void onUserAuthError(PRBaseResponse error, String matchString) {
            // Before any dialog appears, credentials are reset to guest, Facebook is logged out,
            // and progress is hidden.
            AccountManager.getInstance().setCredentialsToGuest();

            signOutFacebook();
            dismissProgress();
            int statusCode = error.getStatusCode();
            String errorMessage = error.getReason();

            if (statusCode == 100 && !TextUtils.isEmpty(error.getMatch())) { // Account already exists
                final int stringResId;
                // The guard above ensures a non-empty match; any value other than the three
                // providers gets the existing-email text.
                switch (TextUtils.isEmpty(error.getMatch()) ? "" : error.getMatch()) {
                    case "facebook":
                        stringResId = R.string.existing_facebook_account;
                        break;
                    case "google":
                        stringResId = R.string.existing_google_account;
                        break;
                    case "apple":
                        stringResId = R.string.existing_apple_account;
                        break;
                    default:
                        stringResId = R.string.existing_email_account;
                        break;
                }

                new ConfirmDialog(getContext(), R.string.error_sorry, stringResId, R.string.dialog_continue,
                        new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, Result result, String message) {
                                if (result.equals(Result.DONE)) {
                                    // Continuing switches to login mode. A social match returns to
                                    // the option list; an email match opens the email form with
                                    // the address filled in.
                                    isSignUp = false;
                                    if (stringResId == R.string.existing_facebook_account
                                            || stringResId == R.string.existing_google_account
                                            || stringResId == R.string.existing_apple_account) {
                                        if (formLayout.getVisibility() == View.VISIBLE) {
                                            // callOnClick runs onClick's back case, which returns
                                            // to the option list and logs the back event.
                                            backLink.callOnClick();
                                        } else {
                                            returnToLoginOptions();
                                        }
                                    } else {
                                        emailField.setText(authObject.getEmail());
                                        showEmailForm(true);
                                        formLayout.startAnimation(slideInLeftAnimation);
                                        signBackInLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }).show();
            } else if (statusCode == 600 || statusCode == 110 || statusCode == 112) {
                // Utils picks the dialog here, but this dialog stays open, unlike the login path.
                Utils.decideDialogToShowforReasonCode(statusCode, authObject.getEmail(), activity);
            } else if (statusCode == -103) {// Network Error
                // -103 gives the internet-connection text and -101 or -1 the server-unreachable
                // text; anything else shows the server reason or the generic text.
                errorMessage = activity.getString(R.string.error_check_internet_connection);
                new ErrorDialog(activity, errorMessage, null).show();
            } else if (statusCode == -101 || statusCode == -1) {// Cannot connect to server
                errorMessage = activity.getString(R.string.server_unreachable);
                new ErrorDialog(activity, errorMessage, null).show();
            } else {
                if (TextUtils.isEmpty(errorMessage)) {// Other error cases
                    errorMessage = activity.getString(R.string.generic_error);
                }
                new ErrorDialog(activity, errorMessage, null).show();
            }
        }
    }

    /**
     * To get account Email, Name and id from google sign in client
     * and validate it with Google server for code or token
     */
    private class RetrieveGoogleTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute, which runs on the main thread after
         * it.
         */
        String email;
        String id;
        String displayName;
        /**
         * Cleared when the consent activity is launched, so the null token then shows no error and
         * the progress stays up until the 61454 result.
         */
        boolean showError = true;

        @Override
        protected String doInBackground(String... params) {
            String token = null;

            // With no account the token is null, so onPostExecute shows the error dialog.
            if (googleAccount == null) {
                return token;
            }

            email = googleAccount.getEmail();
            displayName = googleAccount.getDisplayName();
            id = googleAccount.getId();
            try {
                String scopes = "oauth2:profile email";
                // getToken blocks and may throw; any exception except the recoverable one leaves
                // token null and shows the error dialog.
                token = GoogleAuthUtil.getToken(activity,
                        email,
                        scopes);
            } catch (IOException transientEx) {
                // Network or server error
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, transientEx.getMessage());
                }
            } catch (UserRecoverableAuthException authEx) {
                // Recover (with e.getIntent())
                showError = false;
                // The consent intent uses code 61454; onActivityResult starts a new task unless
                // the user cancelled.
                activity.startActivityForResult(authEx.getIntent(), 61454);
                return token;
            } catch (GoogleAuthException authEx) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, authEx.getMessage());
                }
            } catch (Exception ex) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, "Catch All" + ex.getMessage());
                }
            }

            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // A null token ends the flow; the error and progress are handled only when showError
            // is still set.
            if (token == null) {
                if (showError) {
                    dismissProgress();
                    new ErrorDialog(activity,
                            "Google Plus Sign In Error", null).show();
                }
                return;
            }
            // The Google account id is the identifier and the token is the credential; name and
            // email are added for signup.
            PRAuthNObject authObject = new PRAuthNObject(
                    PRAuthNType.GOOGLE, id, token);
            authObject.setName(displayName);
            authObject.setEmail(email);

            if (isSignUp) {
                signUpWith(authObject);
            } else {
                signInWith(authObject);
            }
        }
    }
}
