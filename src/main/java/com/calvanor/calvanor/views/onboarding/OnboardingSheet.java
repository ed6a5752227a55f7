/*
 * A login and signup bottom sheet that offers phone, email, Facebook, Google and Apple sign-in,
 * and sends each result through AccountManager. setMode must run before use: it stores the host
 * activity, rebuilds the main content for signup or login, and sets isSignUp, which later decides
 * whether a credential goes to doRegister or doLogin. Phone, email, reset-password and two-factor
 * screens are SecondaryView panels that slide over the main content; only one is kept at a time.
 * Phone signup polls the server on a main-thread Handler until the number is verified.
 * LoginListener and RegisterAccountListener turn auth results into hiding the sheet, saved
 * preferences or error and confirm dialogs.
 */
package com.calvanor.calvanor.views.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.ActivateAccountActivity;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.CalvaNorExperienceDialog;
import com.calvanor.calvanor.dialogs.WebViewDialog;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.views.funding.FundingBar;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAppleToken;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROperatorInfo;
import com.calvanor.payrangesdk.models.PRPhoneUser;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * The sheet is its own show listener and its own click listener, so onShow and onClick receive
 * events from the dialog and from every view wired in bindViews.
 */
public class OnboardingSheet extends BottomSheetDialog
        implements DialogInterface.OnShowListener, View.OnClickListener {

    private final String logTag = this.getClass().getSimpleName();

    /**
     * Set only by setMode. It chooses doRegister over doLogin for social sign-in, picks the
     * analytics event name, and configures the email form.
     */
    private boolean isSignUp;
    /**
     * Read from Utils.isFPFPossible on each switch to signup mode. When true, the layout shows the
     * first-purchase-free module and the offer info icon.
     */
    private boolean fpfPossible;

    /**
     * Holds the application context, not the dialog's themed one. Views and dialogs use
     * getContext(); this field is used for system services, some error strings and starting
     * activities.
     */
    protected Context context;

    private RelativeLayout rootView;
    private Button phoneLoginButton;
    private Button emailLoginButton;
    private Button phoneSignupButton;
    private TextView emailInsteadButton;
    private ImageButton facebookButton;
    private ImageButton googleButton;
    private ImageButton appleButton;
    private LinearLayout mainContent;
    private TextView mainContentTitle;
    private ImageView mainContentTitleImage;
    private ImageView closeIcon;
    private LinearLayout phoneSignupModule;
    private LinearLayout separatorModule;
    private LinearLayout socialButtonsModule;
    private LinearLayout switchModeModule;
    private LinearLayout fpfModule;
    private LinearLayout tocModule;
    private EditText mobileNumberInput;
    private TextView switchModeLabel;
    private TextView switchModeButton;
    private TextView tocText;
    private TextView tocLink;
    private TextView titleText;
    private View progressBackground;
    private ProgressBar progressBar;
    private TextView backButton;
    private RelativeLayout facebookSignInBack;
    private RelativeLayout googleSignInBack;
    private RelativeLayout appleSignInBack;
    private Button facebookSignInBackButton;
    private Button googleSignInButton;
    private Button appleSignInButton;
    private RelativeLayout contentInfoIconView;
    private ImageView contentInfoIcon;

    /**
     * Set when polling starts so the verified event can log how many seconds verification took.
     */
    private Date pollStartTime;

    /**
     * The read permissions requested at Facebook login; the Graph request in
     * registerFacebookCallback then asks for the id, name and email fields.
     */
    private final String[] facebookPermissions = {"public_profile", "email"};
    private GoogleSignInAccount googleSignInAccount;
    private GoogleSignInClient googleSignInClient;
    /**
     * The current mode. onClick flips it between signup and login; any value other than signup,
     * including null, flips to signup.
     */
    private BottomBarType barType;
    /**
     * Created before initView runs, because registerFacebookCallback binds to it. onActivityResult
     * hands it request code 64206.
     */
    private final CallbackManager callbackManager;
    /**
     * Null until setMode is called. Google sign-in, Facebook login, the biometric prompt and
     * reset-password error dialogs all use it.
     */
    private Activity activity;

    // Reference polling
    private Handler pollHandler = null;
    /**
     * cancelPolling does nothing unless this is true, so callers set it before startPolling to
     * make a later cancel remove the scheduled runnable.
     */
    private boolean pollPending = false;
    private Runnable pollRunnable = null;

    /**
     * The panel currently slid over the main content, or null when the main content is showing.
     * Several flows check it to avoid stacking panels.
     */
    private SecondaryView secondaryView;

    /**
     * Stored to maintain access to this user through 2 factor authentication sequence
     */
    private String twoFactorUserId;
    /**
     * Paired with twoFactorUserId. LoginListener sets both when the server requires a code, and
     * doTwoFAAuth reads both.
     */
    private String twoFactorEmail;


    /**
     * Delegates to the themed constructor with the bottom-sheet theme.
     */
    public OnboardingSheet(@NonNull Context context, FundingBar.FundingBarListener WalletDialogListener) {
        this(context, R.style.BottomSheetDialogTheme, WalletDialogListener);
    }

    /**
     * Like the themed constructor, it initialises the Facebook SDK and its callback manager before
     * initView, because initView registers the Facebook callback.
     */
    public OnboardingSheet(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context.getApplicationContext();
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        initView();
    }

    /**
     * Stores the application context, initialises the Facebook SDK, creates the callback manager,
     * then inflates and wires the layout through initView.
     */
    public OnboardingSheet(@NonNull Context context, @StyleRes int theme, FundingBar.FundingBarListener WalletDialogListener) {
        super(context, theme);
        this.context = context.getApplicationContext();
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
        initView();
    }

    /**
     * Hides the sheet, then logs a signup or signin event for the given method and result, for
     * example ("phone", "success") after polling verifies a number.
     */
    void hideAndLogEvent(String type, String result) {
        hide();
        FlurryManager.logEvent((isSignUp) ? "EVENT_SIGNUP" : "EVENT_SIGNIN", type, result);
    }


    /**
     * Uses the decor view's window token so the keyboard closes whichever field has focus, then
     * sets the window's soft-input state to hidden so it stays closed.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View currentFocusedView = getWindow().getDecorView();
            inputManager.hideSoftInputFromWindow(currentFocusedView.getApplicationWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Sets the soft-input state to always visible; the window null check guards calls made before
     * the dialog has a window.
     */
    void setKeyboardResize() {
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows the progress overlay; LoginListener hides it again on both success and error.
     */
    protected void doLogin(PRAuthNObject obj) {
        showProgress();
        AccountManager.getInstance().login(obj, new LoginListener(obj));
    }

    /**
     * Shows the progress overlay; RegisterAccountListener hides it when the result arrives.
     */
    protected void doRegister(PRAuthNObject obj) {
        showProgress();
        AccountManager.getInstance().signup(obj, new RegisterAccountListener(obj));
    }

    /**
     * Only a well-formed address reaches the server. Success replaces the current panel with the
     * reset-done info screen showing the address.
     */
    protected void doResetPassword(String emailAddress) {
        if (Utils.isValidEmail(emailAddress)) {
            FlurryManager.logEvent("User_ResetPasswordSent");
            showProgress();
            CalvaNorSDK.INSTANCE.getApiManager().requestResetPassword(emailAddress, new PRApiResultCallback<PRId>() {
                @Override
                public void onResponse(PRId resetPass) {
                    hideProgress();
                    showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_RESET_DONE, emailAddress);
                }

                @Override
                public void onError(PRBaseResponse error) {
                    hideProgress();
                    String msg = error.getReason();
                    int code = error.getStatusCode();
                    // The error dialog needs the activity from setMode, so with no activity the
                    // error is dropped silently after the overlay is hidden.
                    if (activity != null) {
                        // Status -103 uses the internet-connection string and -101 or -1 use the
                        // server-unreachable string. Any other code shows the server reason, or
                        // the password-reset error string when the reason is empty.
                        if (code == -103) {
                            msg = activity.getString(R.string.error_check_internet_connection);
                        } else if (code == -101 || code == -1) {
                            msg = activity.getString(R.string.server_unreachable);
                        } else {
                            if (TextUtils.isEmpty(msg)) {
                                msg = activity.getString(R.string.password_reset_error);
                            }
                        }
                        ErrorDialog dialog = new ErrorDialog(activity, msg, null);
                        dialog.show();
                    }
                }
            });
        } else {
            // An invalid address shows the dialog without calling the server, and the progress
            // overlay is never shown.
            ErrorDialog dialog = new ErrorDialog(activity, R.string.enter_valid_email, null);
            dialog.show();
        }
    }

    /**
     * Only valid after LoginListener has stored twoFactorEmail and twoFactorUserId from a response
     * that required a code. The result goes through the same LoginListener path as a normal email
     * login.
     */
    protected void doTwoFAAuth( String code ) {
        showProgress();
        PRAuthNObject obj = new PRAuthNObject(PRAuthNType.EMAIL, twoFactorEmail, "");
        AccountManager.getInstance().doTwoFAAuth(obj, twoFactorUserId, code, new LoginListener(obj));
    }

    protected void hideProgress() {
        progressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The number is formatted once and reused for validation, the request, the stored preference
     * and the panel text. The raw input is passed only to startPolling, which formats it again.
     */
    protected void loginWithPhone(String phoneNumber) {
        String formattedPhReplaced = Utils.formatPhoneNumber(phoneNumber);
        if (!isValidPhone(formattedPhReplaced)) {
            ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.enter_valid_phone_number), null);
            dialog.show();
            return;
        }
        hideKeyboard();
        showProgress();
        CalvaNorSDK.INSTANCE.getApiManager().phoneLogin(formattedPhReplaced, new PRApiResultCallback<PRPhoneUser>() {

            @Override
            public void onResponse(PRPhoneUser prPhone) {
                hideProgress();
                // Saved on every successful response, whether the number leads to signup or to
                // login.
                Utils.setSharedPrefString(getContext(), "payr_unverified_phone", formattedPhReplaced);
                String verificationId = prPhone.getVerificationId();
                // A non-empty verification id starts the SMS signup path with polling. A missing
                // or empty id means the number already has an account, so only the SMS login info
                // panel is shown.
                if (verificationId != null && !verificationId.isEmpty()) {
                    // No user exists, so kick off the signup flow.
                    cancelPolling();
                    // Any earlier poll is cancelled first, and the flag is set before startPolling
                    // so that a later cancelPolling can stop this new poll.
                    pollPending = true;
                    startPolling(phoneNumber, verificationId);
                    showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_SMS_SIGNUP, formattedPhReplaced);
                } else {
                    showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN, formattedPhReplaced);
                }
            }

            @Override
            public void onError(PRBaseResponse error) {
                int errCode = error.getStatusCode();
                String errMessage = error.getReason();
                showLoginError(errCode, errMessage, formattedPhReplaced);
            }

        });
    }

    /**
     * Request 61453 carries the result of signInWithGoogle's intent, 61454 the recovery intent
     * that RetrieveGoogleTokenTask launches, and 64206 goes to the Facebook callback manager. Any
     * other code is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 61453) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                googleSignInAccount = account;
                // A valid account is stored first because the token task reads googleSignInAccount
                // in the background.
                new RetrieveGoogleTokenTask().execute();
            } catch (ApiException e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "signInResult:failed code=" + e.getStatusCode());
                }
                hideProgress();
            }
        } else if (requestCode == 64206) {
            // The Facebook SDK then calls the callback registered in registerFacebookCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 61454) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "GOOGLE_AUTH_CODE_REQUEST_CODE =61454");
            }
            // A cancelled recovery clears the overlay left on by signInWithGoogle. Any other
            // result retries token retrieval with the account already stored.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "resultCode is Result_Cancelled");
                }
                hideProgress();
            } else {
                new RetrieveGoogleTokenTask().execute();
            }
        } else {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "You shouldnt be here");
            }
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Both the event name and the source label follow the current mode, so the same button
        // logs differently in signup and login.
        String flurryEvent = isSignUp ? "EVENT_SIGNUP" : "EVENT_SIGNIN";
        String sourceAppend = isSignUp
                ? "Signup" : "Login";
        // Views are matched by identity. Each social provider has three views that can trigger it:
        // the icon in the social row and the full-width row with its inner button.
        if (v == closeIcon) {
            hide();
        } else if (v == backButton) {
            FlurryManager.logEvent("EVENT_ONBOARDING_BACK");
            hideSecondaryView(true);
        } else if (v == tocLink) {
            FlurryManager.logEvent("User_ViewedTermsOfService", FlurryManager.getDataMap("source", sourceAppend));
            String tocUrl = this.getContext().getResources().getText(R.string.calvanor_toc_url).toString();
            WebViewDialog dialog = new WebViewDialog(this.getContext(), tocUrl, this.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_height));
            dialog.show();
        } else if (v == emailInsteadButton) {
            FlurryManager.logEvent(flurryEvent, "email", "started");
            showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_SIGNUP);
        } else if (v == phoneLoginButton) {
            FlurryManager.logEvent(flurryEvent, "phone", "started");
            showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_PHONE_LOGIN);
        } else if (v == emailLoginButton) {
            FlurryManager.logEvent(flurryEvent, "email", "started");
            showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_LOGIN);
        } else if (v == phoneSignupButton) {
            FlurryManager.logEvent(flurryEvent, "phone", "started");
            // Validation and formatting happen inside submitPhoneNumber, which sends the SMS only
            // for a valid number.
            submitPhoneNumber(mobileNumberInput);
        } else if (v == facebookButton || v == facebookSignInBack
                || v == facebookSignInBackButton) {
            FlurryManager.logEvent(flurryEvent, "facebook", "started");
            signInWithFacebook();
        } else if (v == googleButton || v == googleSignInBack
                || v == googleSignInButton) {
            FlurryManager.logEvent(flurryEvent, "google", "started");
            signInWithGoogle();
        } else if (v == appleButton || v == appleSignInBack
                || v == appleSignInButton) {
            FlurryManager.logEvent(flurryEvent, "apple", "started");
            showAppleSignIn();
        } else if (v == switchModeButton) {
            FlurryManager.logEvent(
                    "EVENT_TOGGLE_LOGIN_IN_SIGN_UP",
                    FlurryManager.getDataMap("source", sourceAppend)
            );
            // Toggling rebuilds the whole sheet through setMode with the stored activity, and
            // passes false so login mode may auto-open the last used form.
            setMode(barType == BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP ? BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN
                    : BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP, activity, false, null);
        } else if (v == contentInfoIcon) {
            // The details dialog opens only when both device info and operator info are present.
            // The analytics event is logged whenever device info is present, even without operator
            // info.
            PRDeviceInfo deviceInfo = Utils.getOnboardingDevice();
            if (deviceInfo != null) {
                String offerAmount = Utils.formatValueToDollars(deviceInfo.getOnBoardOfferConfig().getAmount(),
                        deviceInfo.getCurrency());
                PROperatorInfo operatorInfo = deviceInfo.getOperatorInfo();
                if (operatorInfo != null) {
                    CalvaNorExperienceDialog calvaNorExperienceDialog =
                            new CalvaNorExperienceDialog(getContext());
                    calvaNorExperienceDialog.initData(operatorInfo.getCompanyName(), offerAmount,
                            operatorInfo.getCompanyLogoUrl());
                    calvaNorExperienceDialog.show();
                }
                FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_MORE_INFO");
            }
        }
    }

    /**
     * Prevent default fling behavior, make it always expanded
     *
     * @param dialog the bottom sheet dialog being shown
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Forcing the sheet expanded and not hideable stops the user from dragging it away;
        // together with setCancelable(false) in initView, only the close icon or a completed flow
        // hides it.
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            BottomSheetBehavior.from(bottomSheet).setHideable(false);
        }
    }

    /**
     * Any earlier poll is cancelled before the request so two pollers never run at once.
     */
    protected void sendSMS(String phoneNumber) {
        cancelPolling();
        showProgress();
        final String formattedPhNumber = Utils.formatPhoneNumber(phoneNumber);
        CalvaNorSDK.INSTANCE.getApiManager().phoneSignup(formattedPhNumber, false, new PRApiResultCallback<PRPhoneUser>() {

            @Override
            public void onResponse(PRPhoneUser prPhoneUser) {
                hideProgress();
                String verificationId = prPhoneUser.getVerificationId();
                // The flag is set before startPolling so that cancelPolling can later stop the new
                // poll.
                pollPending = true;
                showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_SMS_SIGNUP, formattedPhNumber);
                // Start reference polling
                startPolling(phoneNumber, verificationId);
            }

            @Override
            public void onError(PRBaseResponse error) {
                hideProgress();
                int errCode = error.getStatusCode();
                String errMessage = error.getReason();
                // Status -103 and -101 or -1 get the connectivity and server strings. After that,
                // an empty reason gives the generic error, code 4 switches to the SMS login panel,
                // and any other code shows the server reason.
                if (errCode == -103) {
                    ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.error_check_internet_connection), null);
                    dialog.show();
                } else if (errCode == -101 || errCode == -1) {
                    ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.server_unreachable), null);
                    dialog.show();
                } else {
                    if (TextUtils.isEmpty(errMessage)) {
                        ErrorDialog dialogVar = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.generic_error), null);
                        dialogVar.show();
                    } else if (errCode == 4) {
                        // User has an account so kick them over to the login flow.
                        Utils.setSharedPrefString(getContext(), "payr_unverified_phone", formattedPhNumber);
                        showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN, formattedPhNumber);
                    } else {
                        ErrorDialog errorDialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), errMessage, null);
                        errorDialog.show();
                    }
                }
            }

        });
    }

    /**
     * Must be called before the sheet is used, because it supplies the activity. Calling it again
     * fully rebuilds the content and closes any open panel without animation.
     */
    public void setMode(BottomBarType type, Activity activity, Boolean suppressAutoShow, String lastLoginType) {
        this.barType = type;
        this.activity = activity;
        // The same bound views are added again on every call, so clearing first keeps a view from
        // being added while it still has this container as its parent.
        mainContent.removeAllViews();
        hideProgress();
        if (secondaryView != null) {
            hideSecondaryView(false);
        }
        if (type == BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP) {
            isSignUp = true;
            // Check if user is eligible for FPF
            fpfPossible = Utils.isFPFPossible(getContext());
            showSignupMode();
        } else if (type == BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN) {
            isSignUp = false;
            setupLoginMode(suppressAutoShow, lastLoginType);
        }

        // The terms module is always appended last, below whichever mode's content was built.
        mainContent.addView(tocModule);
    }

    protected void showProgress() {
        progressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void showSecondaryView(SecondScreenType type) {
        showSecondaryView(type, null);
    }

    /**
     * Any existing panel is removed first, so a new call replaces the panel rather than stacking
     * on it. The new panel slides in and hides the main content when the animation ends.
     */
    protected void showSecondaryView(SecondScreenType type, String value) {
        // Destroy existing secondary view
        if (secondaryView != null) {
            rootView.removeView(secondaryView);
            secondaryView = null;
        }
        // Build the secondary view for the requested type
        if (type == SecondScreenType.SECOND_SCREEN_TYPE_SMS_LOGIN || type == SecondScreenType.SECOND_SCREEN_TYPE_SMS_SIGNUP
                || type == SecondScreenType.SECOND_SCREEN_TYPE_RESET_DONE) {
            secondaryView = new OnboardingInfoView(this.getContext());
            ((OnboardingInfoView)secondaryView).setupForViewType(type, value);
        }
        if (type == SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_SIGNUP
                || type == SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_LOGIN) {
            secondaryView = new OnboardingEmailForm(isSignUp, true, this.getContext());
            if (type == SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_LOGIN) {
                String prefillEmail = Utils.getSharedPrefString(getContext(), "payr_last_logged_email");
                // An address passed in, as from handleExistingAccount, wins over the last
                // logged-in email stored in preferences.
                if(!Utils.isEmpty(value)) {
                    ((OnboardingEmailForm)secondaryView).setEmail(value);
                } else if (!Utils.isEmpty(prefillEmail)) {
                    ((OnboardingEmailForm)secondaryView).setEmail(prefillEmail);
                }

                // The biometric prompt opens together with the email login form whenever stored
                // biometric credentials exist.
                if (AccountManager.getInstance().hasBioMetricAuthCredentials()) {
                    showBiometricPrompt();
                }
            }
        }
        if (type == SecondScreenType.SECOND_SCREEN_TYPE_PHONE_LOGIN) {
            secondaryView = new OnboardingPhoneSignin(this.getContext());
            //Can preload form for the phone flow if we have a stored number
            String verifiedPhone = Utils.getSharedPrefString(getContext(), "payr_verified_phone_from_poll");
            // Only a number saved after a poll verified it is prefilled.
            if (!Utils.isEmpty(verifiedPhone)) {
                ((OnboardingPhoneSignin)secondaryView).setPhoneNumber(verifiedPhone);
            }
        }
        if (type == SecondScreenType.SECOND_SCREEN_TYPE_FORGOT_PASSWORD) {
            secondaryView = new OnboardingForgotPassword(this.getContext());
            ((OnboardingForgotPassword)secondaryView).setEmailAddress(value);
            FlurryManager.logEvent("User_ForgotPassword");
        }
        if (type == SecondScreenType.SECOND_SCREEN_TYPE_2FA_CODE) {
            secondaryView = new OnboardingForgotPassword(this.getContext());    // Re-using forgot password partial here
            ((OnboardingForgotPassword)secondaryView).switchTo2FAMode();
        }
        // Each panel gets a back-reference so it can call this sheet's protected methods, such as
        // doLogin or doResetPassword.
        secondaryView.setParentSheet(this);
        rootView.addView(secondaryView);
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mainContent.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The animation is named slideOut but uses the slide-in resource; its end listener hides
        // the main content underneath.
        secondaryView.startAnimation(slideOut);
        backButton.setVisibility(View.VISIBLE);
        // The panel was just added on top, so the back button and progress views are raised again
        // to stay above it.
        backButton.bringToFront();
        progressBackground.bringToFront();
        progressBar.bringToFront();
        backButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
    }

    /**
     * setContentView must come before bindViews, because findViewById only finds views once the
     * layout is inflated.
     */
    private void initView() {
        // bind view components
        this.setContentView(this.getLayoutInflater().inflate(R.layout.onboarding_sheet, null));
        // Touching outside or pressing back does not dismiss the sheet.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnShowListener(this);
        bindViews();
        registerFacebookCallback();
        setupGoogleSignIn();
    }

    /**
     * The client is built once per sheet and shared with AccountManager; the options request the
     * user's email.
     */
    private void setupGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        if (googleSignInClient == null) {
            googleSignInClient = GoogleSignIn.getClient(this.getContext(), gso);
        }

        AccountManager.getInstance().setGoogleSignInClient(googleSignInClient);
    }

    /**
     * Every clickable view is routed to onClick, which tells them apart by reference, so a new
     * button needs both a binding here and a branch there.
     */
    private void bindViews() {
        // container
        rootView = findViewById(R.id.onboard_root_view);
        // sheet header texts
        titleText = findViewById(R.id.sheet_title);
        closeIcon = findViewById(R.id.plus_and_close_icon);
        // main interactive content components
        mainContent = findViewById(R.id.main_sheet_content);
        mainContentTitle = findViewById(R.id.main_content_title);
        mainContentTitleImage = findViewById(R.id.main_content_title_img);
        // Main Content
        phoneLoginButton = findViewById(R.id.btn_login_with_phone);
        emailLoginButton = findViewById(R.id.btn_login_with_email);
        phoneSignupModule = findViewById(R.id.module_phone_signup);
        mobileNumberInput = findViewById(R.id.txt_signup_mobile_number);
        phoneSignupButton = findViewById(R.id.btn_phone_signup);
        emailInsteadButton = findViewById(R.id.btn_login_with_email_instead);

        separatorModule = findViewById(R.id.module_separator);
        socialButtonsModule = findViewById(R.id.module_social_buttons);
        facebookButton = findViewById(R.id.btn_facebook);
        googleButton = findViewById(R.id.btn_google);
        appleButton = findViewById(R.id.btn_apple);
        switchModeModule = findViewById(R.id.module_switch_mode);
        switchModeLabel = findViewById(R.id.lbl_switch_mode);
        switchModeButton = findViewById(R.id.btn_switch_mode);
        tocModule = findViewById(R.id.module_toc);
        tocText = findViewById(R.id.toc_text);
        tocLink = findViewById(R.id.toc_link);
        // Progress
        progressBackground = findViewById(R.id.progressBar_bg);
        progressBar = findViewById(R.id.progressBar);
        // Back button
        backButton = findViewById(R.id.btn_back);
        // Social button flow "modules" (share layouts with main content)
        facebookSignInBack = findViewById(R.id.fb_sign_in_back);
        facebookSignInBackButton = findViewById(R.id.fb_sign_in_back_button);
        googleSignInBack = findViewById(R.id.gplus_sign_in_back);
        googleSignInButton = findViewById(R.id.gplus_sign_in_back_button);
        appleSignInBack = findViewById(R.id.apple_sign_in_back);
        appleSignInButton = findViewById(R.id.apple_sign_in_back_button);

        // FPF at signup
        this.fpfModule = findViewById(R.id.module_fpf_view);
        // Overlay offer
        this.contentInfoIconView = findViewById(R.id.content_info_icon_view);
        this.contentInfoIcon = findViewById(R.id.content_info_icon_img);

        closeIcon.setOnClickListener(this);
        emailInsteadButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);
        emailLoginButton.setOnClickListener(this);
        phoneSignupButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        appleButton.setOnClickListener(this);
        switchModeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        tocLink.setOnClickListener(this);
        contentInfoIcon.setOnClickListener(this);

        facebookSignInBack.setOnClickListener(this);
        facebookSignInBackButton.setOnClickListener(this);
        googleSignInBack.setOnClickListener(this);
        googleSignInButton.setOnClickListener(this);
        appleSignInBack.setOnClickListener(this);
        appleSignInButton.setOnClickListener(this);
    }

    /**
     * A null lastLoginType falls back to the stored preference. The last used method goes at the
     * top, above the separator, and is skipped from its normal place. For "PHONE" the order is
     * title image, phone, separator, email, social row, switch row; for "fb" it is title image,
     * Facebook row, separator, phone, email, social row, switch row.
     */
    private void setupLoginMode(Boolean suppressAutoShow, String lastLoginType) {
        if (lastLoginType == null) {
            lastLoginType = Utils.getSharedPrefString(getContext(), "last_logged_in_type");
        }
        contentInfoIconView.setVisibility(View.GONE);
        titleText.setText(R.string.login_dialog_title);
        switchModeLabel.setText(R.string.dont_have_an_account);
        tocText.setText(R.string.toc_login);
        mainContent.addView(mainContentTitleImage);
        googleSignInButton.setText(R.string.login_with_gplus);
        // Put the last used login method first, above the separator
        if (!TextUtils.isEmpty(lastLoginType)) {
            if ("fb".equals(lastLoginType)) {
                mainContent.addView(facebookSignInBack);
            } else if ("gplus".equals(lastLoginType)) {
                mainContent.addView(googleSignInBack);
            } else if ("apple".equals(lastLoginType)) {
                mainContent.addView(appleSignInBack);
            } else if ("EMAIL".equals(lastLoginType)) {
                mainContent.addView(emailLoginButton);
            } else if ("PHONE".equals(lastLoginType)) {
                mainContent.addView(phoneLoginButton);
            }
            mainContent.addView(separatorModule);
        }
        // These checks also run when no last type is stored, so both buttons appear once each,
        // with no separator.
        if (!"PHONE".equals(lastLoginType)) {
            mainContent.addView(phoneLoginButton);
        }
        if (!"EMAIL".equals(lastLoginType)) {
            mainContent.addView(emailLoginButton);
        }
        mainContent.addView(socialButtonsModule);
        mainContent.addView(switchModeModule);
        // With suppression, as after an existing-account redirect, the form is not opened
        // automatically, because the caller opens its own panel.
        if (suppressAutoShow) {
            return;
        }
        final String loginType = lastLoginType;
        // Open the phone or email form for the last used login method
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 500 ms delay leaves time for another panel to open; if one has, the
                // automatic form is skipped.
                if (secondaryView != null) {
                    return;
                }
                if ("PHONE".equals(loginType)) {
                    showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_PHONE_LOGIN);
                }
                if ("EMAIL".equals(loginType)) {
                    showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_LOGIN);
                }
            }
        }, 500L);
    }

    /**
     * With the first-purchase-free offer, signup shows the offer title and module, the Google row
     * and an email-instead link. Without it, an inline email form is built each time and shown
     * above the separator and Google row.
     */
    private void showSignupMode() {
        titleText.setText(R.string.signup_dialog_title);
        googleSignInButton.setText(R.string.signup_with_gplus);
        switchModeLabel.setText(R.string.have_an_account);
        tocText.setText(R.string.toc_signup);
        if (fpfPossible) {
            mainContentTitle.setText(R.string.first_purchase_free);
            contentInfoIconView.setVisibility(View.VISIBLE);
            phoneSignupButton.setText(R.string.try_now);
            mainContent.addView(mainContentTitle);
            mainContent.addView(fpfModule);
            mainContent.addView(googleSignInBack);
            mainContent.addView(emailInsteadButton);
        } else {
            phoneSignupButton.setText(R.string.signup);
            contentInfoIconView.setVisibility(View.GONE);
            // This form is created here rather than bound from the layout, so every switch into
            // signup mode makes a new one.
            SecondaryView emailForm = new OnboardingEmailForm(isSignUp, false, getContext());
            emailForm.setParentSheet(this);
            mainContent.addView(mainContentTitleImage);
            mainContent.addView(emailForm);
            mainContent.addView(separatorModule);
            mainContent.addView(googleSignInBack);
        }
        mainContent.addView(switchModeModule);
    }

    /**
     * The number is formatted before validation, and the keyboard is hidden only after a valid
     * number has been sent.
     */
    private void submitPhoneNumber(TextView numberView) {
        String number = Utils.formatPhoneNumber(numberView.getText().toString());
        if (isValidPhone(number)) {
            sendSMS(number);
            hideKeyboard();
        } else {
            ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                    getContext().getString(R.string.enter_valid_phone_number), null);
            dialog.show();
        }
    }

    /**
     * With animation the main content reappears when the slide-out starts and the old panel is set
     * to GONE when it ends; without animation both happen at once.
     */
    private void hideSecondaryView(boolean animate) {
        // The panel is captured here because the field is set to null at the end of this method,
        // before the animation's end callback runs.
        final SecondaryView old_s = secondaryView;
        backButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        if (animate) {
            Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mainContent.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    old_s.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (secondaryView != null) {
                secondaryView.startAnimation(slideOut);
            }
        } else {
            mainContent.setVisibility(View.VISIBLE);
            secondaryView.setVisibility(View.GONE);
        }
        backButton.setVisibility(View.GONE);
        // Clearing the field right away lets showSecondaryView and the delayed auto-open treat the
        // panel as gone while it is still animating out.
        secondaryView = null;
    }

    /**
     * True only when the device, its info and its offer config all exist and the amount is above
     * zero; an amount of 0 returns false.
     */
    private boolean hasOnboardingOffer(PRDevice prDevice) {
        return (prDevice != null
                && prDevice.getDeviceInfo() != null
                && prDevice.getDeviceInfo().getOnBoardOfferConfig() != null
                && prDevice.getDeviceInfo().getOnBoardOfferConfig().getAmount() > 0);
    }

    private void logOutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * The result arrives through the host activity's onActivityResult, which forwards request
     * 64206 to callbackManager and so to the registered callback.
     */
    private void signInWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList(facebookPermissions));
    }

    /**
     * The overlay stays on until onActivityResult or the token task clears it, or a dialog
     * replaces the flow.
     */
    private void signInWithGoogle() {
        showProgress();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 61453);
    }

    /**
     * authType is the string resource chosen in RegisterAccountListener. Social matches log in
     * again with the same credential; an email match opens the email login form prefilled with
     * that address. Any other value does nothing.
     */
    private void handleExistingAccount(int authType, PRAuthNObject obj) {
        switch (authType) {
            case R.string.existing_apple_account:
            case R.string.existing_facebook_account:
            case R.string.existing_google_account:
                doLogin(obj);
                break;
            case R.string.existing_email_account:
                showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_EMAIL_LOGIN, obj.getEmail());
                break;
            default:
                break;
        }
    }

    /**
     * Code 3 shows the phone-not-registered string; otherwise an empty reason falls back to the
     * generic error.
     */
    private void showLoginError(int errCode, String errMessage, String number) {
        hideProgress();
        if (errCode == 3) {
            errMessage = getContext().getString(R.string.error_phone_not_registered);
        } else if (TextUtils.isEmpty(errMessage)) {
            errMessage = getContext().getString(R.string.generic_error);
        }
        ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), errMessage, null);
        dialog.show();
    }

    /**
     * On success the access token is kept and a Graph "me" request fetches id, name and email.
     * Cancel and error are only logged.
     */
    private void registerFacebookCallback() {
        // facebook login callback manager
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTag, "fb success callback");
                        }
                        final String accessToken = loginResult.getAccessToken().getToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (PRLog.ENABLE_LOGS) {
                                            PRLog.d(logTag, "fb graph request success callback");
                                        }
                                        try {
                                            // If any of the three fields is missing, getString
                                            // throws and the catch only logs, so neither register
                                            // nor login is called.
                                            String facebookId = object.getString("id");
                                            String name = object.getString("name");
                                            String email = object.getString("email");
                                            PRAuthNObject obj = new PRAuthNObject(PRAuthNType.FACEBOOK,
                                                    facebookId, accessToken);
                                            obj.setName(name);
                                            obj.setEmail(email);
                                            // The mode stored at click time decides the path. The
                                            // Facebook id is the account id and the access token
                                            // is the secret.
                                            if (isSignUp) {
                                                doRegister(obj);
                                            } else {
                                                doLogin(obj);
                                            }
                                        } catch (Exception e) {
                                            if (PRLog.ENABLE_LOGS) {
                                                PRLog.d(logTag, "JSON Exceptoin");
                                            }
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTag, "fb cancel callback");
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTag, "fb exception callback");
                        }
                    }
                });
    }

    /**
     * Empty input is rejected before formatting. The number is formatted again here, so callers
     * may pass raw or formatted input.
     */
    private boolean isValidPhone(String number) {
        if (TextUtils.isEmpty(number)) return false;
        // Format it first
        String fnumber = Utils.formatPhoneNumber(number);
        return (Utils.isValidPhoneNumber(fnumber));
    }

    /**
     * The first check runs 10 s after start and later checks every 3 s until verified. Checks stop
     * when verified, when the handler is cleared by cancelPolling, or after an error, which shows
     * a dialog without rescheduling.
     */
    private void startPolling(String phoneNumber, String verificationId) {
        final String formattedPhoneNumber = Utils.formatPhoneNumber(phoneNumber);
        this.pollStartTime = new Date();
        this.pollHandler = new Handler(Looper.getMainLooper());
        this.pollRunnable = new Runnable() {
            @Override
            public void run() {
                CalvaNorSDK.INSTANCE.getApiManager().isPhoneVerified(formattedPhoneNumber,
                        verificationId,
                        new PRApiResultCallback<PRPhoneUser>() {

                    @Override
                    public void onResponse(PRPhoneUser prPhoneUser) {
                        if (prPhoneUser.isVerified()) {
                            // Polling stops before the account is updated, so a slow response
                            // cannot schedule another check.
                            cancelPolling();
                            // Login directed from polling.
                            AccountManager accountManager = AccountManager.getInstance();
                            // When a user is already logged in, the auth type passed is null and
                            // the verified phone and last-login preferences are left unchanged.
                            boolean userLoggedIn = AccountManager.getInstance().isUserLoggedIn();
                            accountManager.uponAuthSuccess(
                                    (userLoggedIn ? null : PRAuthNType.PHONE),
                                    prPhoneUser.getUser(), null);
                            if (!userLoggedIn) {
                                Utils.setSharedPrefString(getContext(),
                                        "payr_verified_phone_from_poll", accountManager.getUser().getPhone());
                                Utils.setSharedPrefString(getContext(),
                                        "last_logged_in_type", "PHONE");
                            }
                            hideAndLogEvent("phone", "success");
                            FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_POLLING_TO_VERIFIED", FlurryManager.getDataMap(
                                    "timeInSeconds",
                                    FlurryManager.getTimeDifference(pollStartTime)));
                        } else {
                            // cancelPolling sets the handler to null, so a response that arrives
                            // after a cancel does not schedule another check.
                            if (pollHandler != null) {
                                pollHandler.postDelayed(pollRunnable, 3000);
                            }
                        }
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        // This uses the same status-to-string mapping as sendSMS. The runnable is
                        // not posted again, so polling ends after the dialog.
                        String errMessage = error.getReason();
                        int errCode = error.getStatusCode();
                        if (errCode == -103) {
                            errMessage = getContext().getString(R.string.error_check_internet_connection);
                        } else if (errCode == -101 || errCode == -1) {
                            errMessage = getContext().getString(R.string.server_unreachable);
                        } else if (TextUtils.isEmpty(errMessage)) {
                            errMessage = getContext().getString(R.string.generic_error);
                        }
                        ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), errMessage, null);
                        dialog.show();
                    }

                });
            }
        };
        pollHandler.postDelayed(pollRunnable, 10 * 1000);   // Waiting 10 seconds before the first poll
    }

    /**
     * Cancel a polling operation
     */
    private void cancelPolling() {
        // Nothing happens unless a poll was marked pending, and the handler and runnable are
        // cleared so a late response cannot reschedule.
        if (pollPending) {
            pollPending = false;
            if (pollRunnable != null) {
                if (pollHandler != null) {
                    pollHandler.removeCallbacks(pollRunnable);
                    pollHandler = null;
                }
                pollRunnable = null;
            }
        }
    }

    /**
     * These strings are the ones setupLoginMode compares against. EMAIL and any type not listed
     * keep the default "EMAIL".
     */
    private void saveLastLoginType(PRAuthNType type) {
        String loginType = "EMAIL";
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
        }
        Utils.setSharedPrefString(getContext(), "last_logged_in_type", loginType);
    }

    /**
     * The prompt names the last logged-in email. Only success acts: it logs in with the stored
     * biometric credentials through a LoginListener typed as email, so success saves preferences
     * like an email login.
     */
    private void showBiometricPrompt() {
        String previousEmail = Utils.getSharedPrefString(
                getContext().getApplicationContext(), "payr_last_logged_email");
        BiometricManager manager = new BiometricManager.BiometricBuilder(activity)
                .setTitle(activity.getString(R.string.biometric_title))
                .setSubtitle(activity.getString(R.string.biometric_subtitle))
                .setDescription(activity.getString(R.string.biometric_verification_description,
                        previousEmail))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build();

        manager.authenticate(new BiometricCallbackImpl(
                new BiometricCallbackImpl.BiometricAuthenticationResult() {

            @Override
            public void onSuccess() {
                PRAuthNObject obj = new PRAuthNObject(PRAuthNType.EMAIL, previousEmail, "");
                AccountManager.getInstance().biometricLogin(new LoginListener(obj));
            }

            // Failure and cancel leave the email form open for manual entry.
            @Override
            public void onFailed() {
            }

            @Override
            public void onCancelled() {
            }
        }));
    }

    /**
     * An empty auth URL does nothing. Otherwise a web view loads the URL and each navigation is
     * checked against the redirect URL.
     */
    private void showAppleSignIn() {
        String appleAuthUrl = AccountManager.getInstance().getAppleAuthUrl();
        if (!TextUtils.isEmpty(appleAuthUrl)) {
            String manageRedirectURI = AccountManager.APPLE_REDIRECT_URL;
            WebViewDialog.URLChangeListener urlChangeListener = new WebViewDialog.URLChangeListener() {
                @Override
                public void onURLChange(WebViewDialog wvd, String url) {
                    // Only a URL that starts with the redirect URL is handled. Its "code" query
                    // parameter is exchanged for tokens after the web view is dismissed.
                    if (url.startsWith(manageRedirectURI)) {
                        Uri redirectUri = Uri.parse(url);
                        String appleCode = redirectUri.getQueryParameter("code");
                        wvd.dismiss();
                        AccountManager.AppleTokenListener appleTokenListener = new AccountManager.AppleTokenListener() {
                            @Override
                            public void onTokenSuccess(PRAppleToken prAppleToken) {
                                // Create initial object with tokens to make other endpoint calls
                                PRAuthNObject authObject = new PRAuthNObject(PRAuthNType.APPLE, "12345", prAppleToken.getIdToken());
                                // The id token is decoded to replace the initial id with the "sub"
                                // claim and to add the "email" claim. A failed decode or claim
                                // read keeps whatever was set so far.
                                JSONObject decodedToken = Utils.decodeJWT(prAppleToken.getIdToken());
                                if (decodedToken != null) {
                                    try {
                                        if (decodedToken.has("sub")) {
                                            authObject.setId(decodedToken.getString("sub"));
                                        }
                                        if (decodedToken.has("email")) {
                                            authObject.setEmail(decodedToken.getString("email"));
                                        }
                                    } catch(Exception e) {
                                        // Get what you can...
                                    }
                                }
                                // As with the other providers, the mode decides whether the
                                // credential registers or logs in.
                                if (isSignUp) {
                                    doRegister(authObject);
                                } else {
                                    doLogin(authObject);
                                }
                            }

                            @Override
                            public void onTokenError(PRBaseResponse error) {
                                // Token errors are only logged; no dialog is shown.
                                PRLog.d("AppleTokenError", error.toString());
                            }
                        };
                        AccountManager.getInstance().continueWithCode(appleCode, appleTokenListener);
                    }
                }
            };
            WebViewDialog wvd = new WebViewDialog(getContext(), appleAuthUrl, urlChangeListener,
                    getContext().getResources().getDimensionPixelSize(R.dimen.dialog_height));
            wvd.show();
        }
    }

    /**
     * Fetches a Google access token off the main thread, then logs in or registers on the main
     * thread with the account's id, name and email.
     */
    private class RetrieveGoogleTokenTask extends AsyncTask<String, Void, String> {
        boolean showError = true;
        String email;
        String displayName;
        String googleId;

        @Override
        protected String doInBackground(String... params) {
            // Without a stored account the task returns null, and onPostExecute shows the error
            // dialog.
            if (googleSignInAccount == null) return null;
            email = googleSignInAccount.getEmail();
            displayName = googleSignInAccount.getDisplayName();
            googleId = googleSignInAccount.getId();
            String accessToken = null;
            try {
                String SCOPES = "oauth2:profile email";
                // The call blocks, which is why it runs in doInBackground. The recoverable case
                // launches a consent intent whose result returns as request 61454.
                accessToken = GoogleAuthUtil.getToken(activity, email, SCOPES);
            } catch (IOException e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, e.getMessage());
                }
            } catch (UserRecoverableAuthException e) {
                // The error dialog is suppressed and the overlay left on, because onActivityResult
                // for 61454 either retries or hides the progress.
                showError = false;
                activity.startActivityForResult(e.getIntent(), 61454);
            } catch (GoogleAuthException e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, e.getMessage());
                }
            } catch (Exception e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(logTag, "Catch All" + e.getMessage());
                }
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(final String token) {
            // Every failure except the recoverable one hides the overlay and shows a fixed error
            // dialog.
            if (token == null) {
                if (showError) {
                    hideProgress();
                    ErrorDialog dialog = new ErrorDialog(activity, "Google Plus Sign In Error", null);
                    dialog.show();
                }
            } else {
                final String accessToken = token;
                PRAuthNObject obj = new PRAuthNObject(PRAuthNType.GOOGLE, googleId, accessToken);
                obj.setName(displayName);
                obj.setEmail(email);
                if (isSignUp) {
                    doRegister(obj);
                } else {
                    doLogin(obj);
                }
            }
        }

    }

    /**
     * Handles results from doRegister. Success closes the sheet and records how the user signed
     * up. An existing-account error offers to continue with that account; other errors show a
     * dialog.
     */
    private class RegisterAccountListener implements AccountManager.AuthListener {
        private final PRAuthNObject authObj;

        RegisterAccountListener(PRAuthNObject obj) {
            this.authObj = obj;
        }

        @Override
        public void onUserAuthSuccess(PRUser user) {
            hideProgress();
            hideAndLogEvent(authObj.getAuthType().handle(), "success");
            // The email is remembered only for email registrations that returned an address.
            if ((user != null && user.getEmail() != null) && authObj.getAuthType() == PRAuthNType.EMAIL) {
                Utils.setSharedPrefString(getContext(), "payr_last_logged_email", user.getEmail());
            }
            saveLastLoginType(authObj.getAuthType());
        }

        @Override
        public void onUserAuthError(PRBaseResponse error, String response) {
            // A failed signup resets to guest credentials and logs out of Facebook, so a later
            // attempt starts from no session.
            AccountManager.getInstance().setCredentialsToGuest();
            logOutFacebook();
            hideProgress();
            int errCode = error.getStatusCode();
            String msg = error.getReason();
            FlurryManager.logEvent(isSignUp ? "EVENT_SIGNUP" : "EVENT_SIGNIN", authObj.getAuthType().handle(), "failure");
            // Code 100 with a match names the existing account's provider. The chosen string
            // resource is both the dialog message and the key that handleExistingAccount switches
            // on.
            if (errCode == 100 && !TextUtils.isEmpty(error.getMatch())) {
                String match = TextUtils.isEmpty(error.getMatch()) ? "" : error.getMatch();
                int authType;
                // "google", "apple" and "facebook" map to their own messages; any other match is
                // treated as an existing email account.
                switch (match) {
                    case "google":
                        authType = R.string.existing_google_account;
                        break;
                    case "apple":
                        authType = R.string.existing_apple_account;
                        break;
                    case "facebook":
                        authType = R.string.existing_facebook_account;
                        break;
                    default:
                        authType = R.string.existing_email_account;
                        break;
                }
                ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.error_sorry, authType,
                        R.string.dialog_continue, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String input) {
                        // In signup mode the sheet is first rebuilt as login with auto-show
                        // suppressed, so handleExistingAccount can open its panel or log in
                        // without a delayed form taking over.
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            if (isSignUp) {
                                setMode(BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN, activity, true, null);
                            }
                            handleExistingAccount(authType, authObj);
                        }
                    }
                });
                dialog.show();
                return;
            }
            // Codes 600, 110 and 112 go to Utils.decideDialogToShowforReasonCode. Every other code
            // shows an ErrorDialog here. An empty reason falls back to the generic_error string.
            if (errCode != 600 && errCode != 110 && errCode != 112) {
                if (errCode == -103) {
                    msg = context.getString(R.string.error_check_internet_connection);
                } else if (errCode == -101 || errCode == -1) {
                    msg = context.getString(R.string.server_unreachable);
                } else {
                    if (TextUtils.isEmpty(msg)) {
                        msg = context.getString(R.string.generic_error);
                    }
                }
                ErrorDialog dialog = new ErrorDialog(getContext(), msg, null);
                dialog.show();
                return;
            }
            // Here the application context is passed, unlike LoginListener, which passes the
            // dialog context.
            Utils.decideDialogToShowforReasonCode(errCode, authObj.getEmail(), context);
        }
    }

    /**
     * Handles results from doLogin, doTwoFAAuth and biometric login. It covers deactivated
     * accounts, the two-factor step and saved login details on success, and maps each error code
     * to a dialog or a new flow.
     */
    private class LoginListener implements AccountManager.AuthListener {
        private final PRAuthNObject authObject;

        LoginListener(PRAuthNObject obj) {
            this.authObject = obj;
        }

        @Override
        public void onUserAuthSuccess(PRUser user) {
            hideProgress();

            // Context is the application context, so the new-task flag is needed to start an
            // activity. The rest of the success path still runs afterwards.
            if (user.isDeactivated()) {
                Intent intent = new Intent(context, ActivateAccountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            // A required code keeps the sheet open and swaps in the code panel. The stored id and
            // email are what doTwoFAAuth sends with the code.
            if (user.is2FARequired()) {
                twoFactorUserId = user.getId();
                twoFactorEmail = authObject.getEmail();
                showSecondaryView(SecondScreenType.SECOND_SCREEN_TYPE_2FA_CODE);
            } else {
                hideAndLogEvent(authObject.getAuthType().handle(), "success");
                // Done with login/signup
                if (authObject.getAuthType() == PRAuthNType.EMAIL) {
                    Utils.setSharedPrefString(getContext(), "payr_last_logged_email", user.getEmail());
                }
                saveLastLoginType(authObject.getAuthType());
                // After an email login, a broadcast asks to offer biometric login, but only if no
                // biometric credentials exist and the offer has not been asked before.
                if (PRAuthNType.EMAIL.equals(authObject.getAuthType()) &&
                    // Proceed to Biometric Login if necessary
                    (!AccountManager.getInstance().hasBioMetricAuthCredentials() &&
                            !Utils.getSharedPrefBool(context, "ENABLE_BIOMETRIC_LOGIN_ASKED", false)
                    )) {
                    LocalBroadCastHelper.notifyToEnableTouchId(context);
                }
            }
        }

        @Override
        public void onUserAuthError(PRBaseResponse error, String response) {
            // Every login error resets to guest credentials before the code is examined.
            AccountManager.getInstance().setCredentialsToGuest();
            int errCode = error.getStatusCode();
            String errMessage = error.getReason();
            FlurryManager.logEvent(isSignUp ? "EVENT_SIGNUP" : "EVENT_SIGNIN", authObject.getAuthType().handle(), "failure");
            // Code 100 shows the server reason as is. For social logins, codes 3 and 105 ask
            // whether to create an account with the same credential; Continue calls doRegister and
            // Cancel resets to guest.
            if (errCode == 100) {
                ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), errMessage, null);
                dialog.show();
            } else if (!PRAuthNType.EMAIL.equals(authObject.getAuthType())
                    && (errCode == 3
                    || errCode == 105)) {
                int authType = PRAuthNType.GOOGLE.equals(this.authObject.getAuthType()) ?
                        R.string.google : R.string.facebook;
                // Google maps to its name, Apple overrides, and any other non-email type falls
                // back to Facebook.
                authType = PRAuthNType.APPLE.equals(this.authObject.getAuthType()) ?
                        R.string.apple : authType;
                String message = getContext().getString(R.string.no_social_account,getContext().getString(authType));
                ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.create_account_confirmation, message,
                        R.string.dialog_continue, R.string.cancel, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String input) {
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            doRegister(authObject);
                        } else {
                            AccountManager.getInstance().setCredentialsToGuest();
                        }
                    }
                });
                dialog.show();
            } else if (errCode == 600 ||
                    errCode == 110 ||
                    errCode == 112) {
                hideKeyboard();
                Utils.decideDialogToShowforReasonCode(errCode, authObject.getEmail(), getContext());
            } else if (Math.abs(errCode) == 101) {
                ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                        getContext().getString(R.string.error_wrong_password), null);
                dialog.show();
            } else if (Math.abs(errCode) == 105) {
                ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                        getContext().getString(R.string.error_email_not_registered), null);
                dialog.show();
            } else {
                if (TextUtils.isEmpty(errMessage)) {
                    ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                                    getContext().getString(R.string.generic_error),null);
                    dialog.show();
                } else {
                    ErrorDialog dialog = new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                            errMessage, null);
                    dialog.show();
                }
            }
            // The overlay is hidden after the dialog is chosen, and this happens on every error
            // path.
            hideProgress();
        }
    }

}
