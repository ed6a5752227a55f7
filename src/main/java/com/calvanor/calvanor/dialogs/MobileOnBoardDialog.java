/*
 * Collects a phone number, asks the SDK to start a phone signup, then polls until the number is
 * verified. At that point it reports the auth success to AccountManager and dismisses with OK. The
 * polling flag drives refreshViewVisibility, which switches between the number-entry layout and
 * the verification view. pollRunnable's identity lets a reply to a stopped or replaced loop be
 * ignored. In offerMode only the offers input and verify button are wired; otherwise try-now,
 * login link, offer info icon and terms link get handlers. initData must run before the first
 * show, because initLayout reads hasOfferData once.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.MobilePhoneVerificationView;
import com.calvanor.calvanor.views.TocView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PROperatorInfo;
import com.calvanor.payrangesdk.models.PRPhoneUser;

import java.util.Date;

/**
 * Onboarding dialog - which will show the section to enter phone number, which the user can use to connect with CalvaNor
 */
public class MobileOnBoardDialog extends CalvaNorDialog {

    public interface LoginRegisterDialogOpenListener {

        void openLoginRegisterDialog();
    }

    /**
     * Set only by the FragmentActivity constructor, like loginRegisterListener; the handlers that
     * use them are wired only when offerMode is false.
     */
    private FragmentActivity activity;

    private LinearLayout mainBodyLayout;
    private LoginRegisterDialogOpenListener loginRegisterListener;
    private ProgressBarHandler progressHandler;
    private MobilePhoneVerificationView phoneVerificationView;
    private LinearLayout getMobileNumberLayout;
    private LinearLayout offersGetMobileLayout;
    private Animation slideInLeftAnimation;
    private Animation slideInRightAnimation;
    private TextView mobileNumberText;
    /**
     * Kept so dismissUserAlreadyOnboardedDialog can close the dialog shown for status 4.
     */
    private AlertDialog userOnboardedDialog;
    private TocView tocView;

    private boolean offerMode = false;
    /**
     * Read once in initLayout to show or hide the offer section.
     */
    private boolean hasOfferData;
    private String companyName = "";
    private String offerAmount = "";
    private String companyLogoUrl = "";

    /**
     * True from a successful signup until stopPolling; pollHandler and pollRunnable are set by
     * startPolling and cleared by stopPolling.
     */
    private boolean polling = false;
    private Handler pollHandler = null;
    private Runnable pollRunnable = null;

    /**
     * Set on the try-now click; the SMS_TO_POLLING event measures its time from here.
     */
    private Date startDate;
    /**
     * Set when a loop starts; the POLLING_TO_VERIFIED event measures its time from here.
     */
    private Date pollStartDate;


    /**
     * Leaves activity and loginRegisterListener null.
     */
    public MobileOnBoardDialog(Context context, boolean offerMode, CalvaNorDialogListener listener) {
        super(context, listener);
        this.offerMode = offerMode;
    }

    /**
     * Leaves offerMode false, so the full set of handlers is wired.
     */
    public MobileOnBoardDialog(FragmentActivity context, CalvaNorDialogListener listener, LoginRegisterDialogOpenListener loginRegisterListener) {
        super(context, listener);
        activity = context;
        this.loginRegisterListener = loginRegisterListener;
    }

    private boolean isValidPhone(String phone) {
        return Utils.isValidPhoneNumber(Utils.formatPhoneNumber(phone));
    }

    /**
     * The event is logged in non-offer mode for both valid and invalid numbers, with validPhone
     * set to true or false. The keyboard is hidden only on the valid path.
     */
    private void submitPhoneNumber(TextView mobileNumberInput) {
        String phoneNumber = Utils.formatPhoneNumber(mobileNumberInput.getText().toString());
        boolean valid = isValidPhone(phoneNumber);
        if (valid) {
            requestPhoneSignup(phoneNumber);
            hideKeyboard();
        } else {
            new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error),
                    getContext().getString(R.string.enter_valid_phone_number), null).show();
        }
        if (!offerMode) {

            FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_TRY_NOW",
                    FlurryManager.getDataMap("validPhone", valid ? "true" : "false"));
        }
    }

    /**
     * Does nothing unless polling. Clearing pollRunnable makes an in-flight onResponse drop its
     * result, and clearing pollHandler keeps the retry branch from posting again.
     */
    private void stopPolling() {
        if (polling) {
            polling = false;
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
     * Not polling: the entry layout is shown, the verification view is hidden, and the main body
     * is hidden in offer mode but shown otherwise. Polling: the entry layout is hidden and the
     * main body shown. The verification view slides in and the event is logged only on the change
     * from hidden to visible, so repeated calls while polling do neither again.
     */
    private void refreshViewVisibility() {
        if (!polling) {
            if (offerMode) {
                offersGetMobileLayout.setVisibility(View.VISIBLE);
                mainBodyLayout.setVisibility(View.GONE);
            } else {
                getMobileNumberLayout.setVisibility(View.VISIBLE);
                mainBodyLayout.setVisibility(View.VISIBLE);
            }
            phoneVerificationView.setVisibility(View.GONE);
        } else {
            if (offerMode) {
                offersGetMobileLayout.setVisibility(View.GONE);
            } else {
                getMobileNumberLayout.setVisibility(View.GONE);
            }
            mainBodyLayout.setVisibility(View.VISIBLE);
            if (phoneVerificationView.getVisibility() != View.VISIBLE) {
                phoneVerificationView.setVisibility(View.VISIBLE);
                phoneVerificationView.startAnimation(slideInLeftAnimation);
                FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_SMS_TO_POLLING",
                        FlurryManager.getDataMap("timeInSeconds", FlurryManager.getTimeDifference(startDate)));
            }
        }
    }

    /**
     * Caller sets polling to true first, so refreshViewVisibility picks the verification view.
     */
    private void showPhoneVerification(String phone) {
        phoneVerificationView.setPhoneNumber(phone);
        refreshViewVisibility();
    }

    /**
     * The first check runs 10 s after signup, then every 3 s while the reply says unverified. The
     * Handler uses the main looper, so each check starts on the main thread.
     */
    private void startPolling(final String phoneNumber, final String verificationId) {

        pollStartDate = new Date();
        pollHandler = new Handler(Looper.getMainLooper());

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Captured so the reply can be matched against the current pollRunnable.
                final Runnable self = this;
                CalvaNorSDK.INSTANCE.getApiManager().isPhoneVerified(phoneNumber, verificationId, new PRApiResultCallback<PRPhoneUser>() {
                    @Override
                    public void onError(PRBaseResponse response) {
                        int errorCode = response.getStatusCode();
                        String message = response.getReason();

                        // -103 maps to the check-internet message, -101 and -1 to server
                        // unreachable, and any other code to the server's reason or the generic
                        // text if that is empty.
                        switch (errorCode) {
                            case -103:
                                message = getContext().getString(R.string.error_check_internet_connection);
                                break;

                            case -101:
                            case -1:
                                message = getContext().getString(R.string.server_unreachable);
                                break;

                            default:
                                if (TextUtils.isEmpty(message)) {
                                    message = getContext().getString(R.string.generic_error);
                                }
                        }

                        // No further check is posted after an error, so checks stay stopped until
                        // back or resend.
                        new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), message, null).show();
                    }

                    @Override
                    public void onResponse(PRPhoneUser user) {
                        // A stop or a newer loop clears or replaces pollRunnable, so a reply to an
                        // earlier check is dropped.
                        if (pollRunnable != self) {
                            return;
                        }
                        Boolean isVerified = user.isVerified();
                        if (isVerified) {
                            stopPolling();

                            AccountManager accountManager = AccountManager.getInstance();
                            // A logged-in user passes a null auth type and skips the preference
                            // writes; a guest passes PHONE, and the verified phone and login type
                            // are stored.
                            boolean loggedIn = AccountManager.getInstance().isUserLoggedIn();
                            accountManager.uponAuthSuccess(loggedIn ? null : PRAuthNType.PHONE, user.getUser(), null);
                            if (!loggedIn) {
                                Utils.setSharedPrefString(getContext(), "payr_verified_phone_from_poll", accountManager.getUser().getPhone());
                                Utils.setSharedPrefString(getContext(), "last_logged_in_type", "PHONE");
                            }

                            // Polling is already off here, so the override's stopPolling is a
                            // no-op before the listener hears OK.
                            notifyDismiss(Result.OK, null);
                            FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_POLLING_TO_VERIFIED",
                                    FlurryManager.getDataMap("timeInSeconds", FlurryManager.getTimeDifference(pollStartDate)));
                        } else {
                            if (pollHandler != null) {
                                // Reposts the same runnable, so the identity check on the next
                                // reply still matches.
                                pollHandler.postDelayed(pollRunnable, 3000);
                            }
                        }
                    }
                });
            }
        };
        pollHandler.postDelayed(pollRunnable, 10000);
    }

    /**
     * Stops any running loop first, so a resend starts a new 10 s wait instead of running two
     * loops.
     */
    private void requestPhoneSignup(final String phoneNumber) {
        stopPolling();

        progressHandler.show();
        CalvaNorSDK.INSTANCE.getApiManager().phoneSignup(phoneNumber, false, new PRApiResultCallback<PRPhoneUser>() {
            @Override
            public void onError(PRBaseResponse response) {
                progressHandler.hide();

                int errorCode = response.getStatusCode();
                String message = response.getReason();

                // Errors are mapped as in polling. Status 4 is handled specially only when the
                // reason is non-empty; a status 4 with an empty reason shows the generic error.
                switch (errorCode) {
                    case -103:
                        new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.error_check_internet_connection), null).show();
                        break;

                    case -101:
                    case -1:
                        new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.server_unreachable), null).show();
                        break;

                    default:
                        if (TextUtils.isEmpty(message)) {
                            new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), getContext().getString(R.string.generic_error), null).show();
                        } else {
                            if (errorCode == 4) {
                                // Stores the number as unverified before telling the user to open
                                // the onboarding link.
                                Utils.setSharedPrefString(getContext(), "payr_unverified_phone", phoneNumber);
                                userOnboardedDialog = new AlertDialog(getContext(), String.format(getContext().getResources().getString(R.string.click_on_onboarding_link), phoneNumber), getContext().getResources().getString(R.string.verify_your_account));
                                userOnboardedDialog.show();
                            } else {
                                new ErrorDialog(getContext(), getContext().getString(R.string.dialog_title_error), message, null).show();
                            }
                        }
                }
            }

            @Override
            public void onResponse(PRPhoneUser user) {

                progressHandler.hide();
                String verificationId = user.getVerificationId();

                // Must be set before showPhoneVerification, whose visibility refresh reads it.
                polling = true;
                showPhoneVerification(phoneNumber);
                startPolling(phoneNumber, verificationId);
            }
        });
    }

    /**
     * Stops any polling. Logs the close event only for CANCEL, after the base class has told the
     * listener and closed the dialog.
     */
    @Override
    void notifyDismiss(Result result, String message) {
        // Stopping before the listener is told clears pollRunnable, so a verification reply
        // arriving after the close is dropped.
        stopPolling();
        super.notifyDismiss(result, message);
        if (result.equals(Result.CANCEL)) {
            FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_CLOSE");
        }
    }

    /**
     * Closes only the most recent status-4 dialog; does nothing if none was shown.
     */
    public void dismissUserAlreadyOnboardedDialog() {
        if (userOnboardedDialog != null) {
            userOnboardedDialog.dismiss();
        }
    }

    /**
     * A non-null device sets hasOfferData and formats the onboarding offer amount in the device's
     * currency. Company name and logo stay as before, empty by default, when operator info is
     * missing. Null only clears the flag and keeps the old strings.
     */
    public void initData(PRDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            hasOfferData = true;
            PRCurrency currency = deviceInfo.getCurrency();
            offerAmount = Utils.formatValueToDollars(deviceInfo.getOnBoardOfferConfig().getAmount(), currency);
            PROperatorInfo operatorInfo = deviceInfo.getOperatorInfo();
            if (operatorInfo != null) {
                companyName = operatorInfo.getCompanyName();
                companyLogoUrl = operatorInfo.getCompanyLogoUrl();
            }
        } else {
            hasOfferData = false;
        }
    }

    @Override
    protected View initLayout() {
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_mobile_onboarding, null);
        // requestPhoneSignup uses this progress bar, so signup can only run after the layout is
        // built.
        progressHandler = new ProgressBarHandler(getContext(), layout);

        mainBodyLayout = layout.findViewById(R.id.onboarding_main_body);
        getMobileNumberLayout = layout.findViewById(R.id.get_mobile_number_layout);
        offersGetMobileLayout = layout.findViewById(R.id.offers_get_mobile_layout);
        phoneVerificationView = layout.findViewById(R.id.poll_user_verification_layout);

        LinearLayout sectionForAccountHolders = layout.findViewById(R.id.section_for_account_holders);
        // Shown only for a guest session, checked once when the layout is built.
        sectionForAccountHolders.setVisibility(AccountManager.getInstance().isGuestSession() ? View.VISIBLE : View.GONE);

        RelativeLayout onboardOfferSection = layout.findViewById(R.id.onboard_offer_section);
        onboardOfferSection.setVisibility(hasOfferData ? View.VISIBLE : View.GONE);

        ImageView onboardOfferInfoIcon = layout.findViewById(R.id.onboard_offer_info_icon);

        TextView tocLink = layout.findViewById(R.id.mobile_onboarding_toc_link);

        ImageView closeButton = layout.findViewById(R.id.dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through cancel, so the listener receives CANCEL and the close event is
                // logged.
                dismiss();
            }
        });

        phoneVerificationView.setListener(new MobilePhoneVerificationView.MobileVerificationViewListener() {
            @Override
            public void onBackClicked() {
                FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_BACK");
                stopPolling();
                polling = false;
                refreshViewVisibility();
                (offerMode ? offersGetMobileLayout : getMobileNumberLayout).startAnimation(slideInRightAnimation);
            }

            @Override
            public void onResendClicked() {
                FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_RESEND_SMS");
                // Sends the view's text straight to requestPhoneSignup, without the formatting and
                // validation that submitPhoneNumber applies.
                requestPhoneSignup(mobileNumberText.getText().toString());
            }
        });
        // Polling is false here, so the entry layout is shown; the animations loaded below are not
        // needed on this path.
        refreshViewVisibility();

        final EditText mobileNumberInput = layout.findViewById(R.id.mobile_number);
        final EditText offersMobileNumberInput = layout.findViewById(R.id.offers_mobile_number);

        Button tryNowButton = layout.findViewById(R.id.try_now_button);
        Button verifyAccountButton = layout.findViewById(R.id.verify_account);

        // In offer mode only the verify button gets a handler; try-now, login link, info icon and
        // terms link stay unwired.
        if (offerMode) {

            verifyAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPhoneNumber(offersMobileNumberInput);
                }
            });
        } else {

            tryNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDate = new Date();
                    submitPhoneNumber(mobileNumberInput);
                }
            });

            TextView loginLink = layout.findViewById(R.id.login);
            loginLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the login dialog and then dismisses with DONE, which logs no close
                    // event because only CANCEL does.
                    FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_LOGIN_LINK");
                    loginRegisterListener.openLoginRegisterDialog();
                    notifyDismiss(Result.DONE, "");
                }
            });

            onboardOfferInfoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Uses the activity given to the FragmentActivity constructor.
                    CalvaNorExperienceDialog dialog = new CalvaNorExperienceDialog(activity);
                    dialog.initData(companyName, offerAmount, companyLogoUrl);
                    dialog.show();
                    FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_MORE_INFO");
                }
            });

            tocView = layout.findViewById(R.id.tocMobileView);
            tocLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tocView.showTocView();
                    FlurryManager.logEvent("EVENT_ONBOARDING_CREDIT_OFFER_TOC");
                }
            });
        }

        mobileNumberText = layout.findViewById(R.id.mobile_number_text);
        slideInLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        slideInRightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        return layout;
    }
}
