/*
 * Shows the signed-in user's profile and lets them edit name, mobile number and email, then sends
 * the edits to the server. onCreate reads the current user from AccountManager and fills the
 * fields. It also attaches one TextWatcher that enables Save only while some field differs from
 * the stored user with an acceptable value. saveProfile builds a fresh PRUser with the same id and
 * posts it through updateUser, showing a progress dialog until the callback dismisses it. An ARC
 * section starts ArcSetupActivity and sets arcSetupPending, so the next onResume reloads the user
 * and refreshes the ARC labels.
 */
package com.calvanor.calvanor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ChangePasswordDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.Collections;

/**
 * Represents the profile activity
 */
public class ProfileActivity extends CalvaNorBaseActivity {
    /**
     * The constant TAG.
     */
    private static final String TAG = "ProfileActivity";
    /**
     * The Username field.
     */
    private EditText usernameField;

    /**
     * The Save button.
     */
    private Button saveButton;
    /**
     * The Profile container.
     */
    private LinearLayout profileContainer;

    /**
     * The Security code view.
     */
    private TextView securityCodeView;

    /**
     * The Email field.
     */
    private EditText emailField;

    /**
     * The Mobile number field.
     */
    private EditText mobileNumberField;

    /**
     * Both ARC views are only wired up when an ARC device was seen or the user is already ARC
     * verified; otherwise onCreate hides them.
     */
    private TextView arcStartButton;
    /**
     * Switches to the renew text once the user is verified; its click either asks to confirm a
     * renewal or opens setup without auto start.
     */
    private TextView arcMoreInfoButton;

    /**
     * Set when the ARC setup was started, so the user is reloaded on resume.
     */
    private boolean arcSetupPending;

    /**
     * Obtains the user data from the interface to validate and update the information
     * on the application
     */
    private void saveProfile(){
        // Both values are read from the fields and copied onto the update only when they pass
        // validation; an invalid entry leaves that property unset and no error is shown for it.
        String email;
        String phone;

        // The user read below must be non-null, because its id and experience flag are read
        // without a check.
        accountManager = AccountManager.getInstance();

        PRUser user = accountManager.getUser();

        // A new PRUser carrying only the id, so only the properties set below go into the update.
        PRUser updatedUser = new PRUser(user.getId());

        // keep the experience flag of the current user
        updatedUser.setEnableExperienceL(user.isExperienceLEnabled());

        //Name is taken as entered
        updatedUser.setName(usernameField.getText().toString());

        phone = mobileNumberField.getText().toString();
        // The phone is normalised by Utils.formatPhoneNumber before validation, then passed
        // through the SDK helper with argument 1 to produce the value that is sent.
        phone = Utils.formatPhoneNumber(phone);
        if (Utils.isValidPhoneNumber(phone)) {
            updatedUser.setPhone(Helper.formatPhoneNumber(phone, 1));
        }
        //Email value will be obtained
        email = emailField.getText().toString();
        if (Utils.isValidEmail(email)) {
            updatedUser.setEmail(email);
        }

        // Captured so the anonymous callback can call updateArcViews on this activity.
        final ProfileActivity activity = this;
        AccountManager.getInstance().updateUser(updatedUser, new PRApiResultCallback<PRUser>() {
            @Override
            public void onError(PRBaseResponse error) {
                dismissProgressDialog();
                String errorMsg;
                // The server reason is shown as received unless the status code is -103, which
                // shows the check-internet string, or -101 or -1, which show the
                // server-unreachable string.
                int errorCode = error.getStatusCode();

                errorMsg = error.getReason();

                if(errorCode == -103) {

                    errorMsg = getString(R.string.error_check_internet_connection);

                }
                else if(errorCode == -101 || errorCode == -1) {

                    errorMsg = getString(R.string.server_unreachable);
                }
                // Show error dialog
                ErrorDialog errDlg = new ErrorDialog(ProfileActivity.this, errorMsg, null);
                errDlg.show();
            }

            @Override
            public void onResponse(PRUser user) {
                // Moves focus onto the container after a successful save.
                profileContainer.requestFocus();
                dismissProgressDialog();
                Utils.showNormalToast(getApplicationContext(), R.string.profile_saved);
                // Refreshes the ARC labels from the account manager's current user, not from the
                // user passed to this callback.
                activity.updateArcViews();

            }
        });
        // The progress dialog is shown after the request is issued; both callback paths dismiss
        // it.
        showDefaultProgress();
        FlurryManager.logEvent("EVENT_PROFILE_EDIT_SAVE");
    }

    /**
     * Fills the interface fields with the user profile obtained by the server
     *
     * @param user the user
     */
    private void populateFields(PRUser user) {
        // With a null user, every field this method sets is emptied and the security code is
        // hidden, since supportCode stays -1.
        String userName = null;

        long supportCode = -1;
        String phoneNumber = null;
        if (user != null) {
            userName = user.getName();
            phoneNumber = user.getPhone();
            // Only a positive support code is kept; zero or a negative value leaves the -1
            // default, which hides the view.
            if (user.getSupportCode() > 0) {
                supportCode = user.getSupportCode();
            }
        }

        usernameField.setText(userName == null ? "" : userName);
        // Once the user has a phone number the field is locked: disabled, with no input type and
        // gray text, so it can't be edited here.
        if (!TextUtils.isEmpty(phoneNumber)) {
            mobileNumberField.setText(phoneNumber);
            mobileNumberField.setEnabled(false);
            mobileNumberField.setInputType(InputType.TYPE_NULL);
            mobileNumberField.setTextColor(Color.GRAY);
        } else {
            mobileNumberField.setText("");
        }

        // The deactivate listener is set again on every call, including each onUserUpdated; each
        // call replaces the previous listener.
        TextView deactivate = findViewById(R.id.deactivate);
        deactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ReasonForDeactivation.class);
                startActivity(intent);
            }
        });

        if (supportCode > 0) {
            // The code is passed as the format argument of customer_security_code; for example,
            // 123456 is inserted into that string resource.
            securityCodeView.setText(getResources().getString(R.string.customer_security_code, supportCode));
            securityCodeView.setVisibility(View.VISIBLE);
            if (PRLog.ENABLE_LOGS) {
                PRLog.w(TAG, "Setting Support Code: " + supportCode);
            }
        } else {
            securityCodeView.setVisibility(View.GONE);
        }
    }

    /**
     * Verifies if the email address has change
     *
     * @return true if email changed otherwise false
     */
    private boolean isEmailChanged() {
        // Counts as changed only when the text differs from the stored email, or the stored email
        // is empty and the text is not, and the new text is a valid email; a null user gives
        // false.
        String newValue = emailField.getText().toString();
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            // A null stored email falls through to the second branch, where TextUtils.isEmpty
            // treats null as empty.
            if (user.getEmail() != null && !newValue.equals(user.getEmail())) {
                return Utils.isValidEmail(newValue);
            }
            else if (TextUtils.isEmpty(user.getEmail()) && !TextUtils.isEmpty(newValue)) {
                return Utils.isValidEmail(newValue);
            }
        }
        return false;
    }

    /**
     * Verifies if the phone has change
     *
     * @return true if phone changed otherwise false
     */
    private boolean isPhoneChanged() {
        // Follows the same rules as isEmailChanged, but the raw text is compared with the stored
        // phone, and only the formatted value is validated.
        String newValue = mobileNumberField.getText().toString();
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            if (user.getPhone() != null && !newValue.equals(user.getPhone())) {
                // Because the comparison uses unformatted text, a different spelling of the stored
                // number counts as a change whenever it validates.
                newValue = Utils.formatPhoneNumber(newValue);
                return Utils.isValidPhoneNumber(newValue);
            }
            else if (TextUtils.isEmpty(user.getPhone()) && !TextUtils.isEmpty(newValue)) {
                newValue = Utils.formatPhoneNumber(newValue);
                return Utils.isValidPhoneNumber(newValue);
            }
        }
        return false;
    }

    /**
     * Verifies if name has chaned
     *
     * @return true if name changed otherwise false
     */
    private boolean isNameChanged() {
        // Unlike email and phone, no validation applies, so any difference counts, including
        // clearing a stored name.
        boolean changed = false;
        String newValue = usernameField.getText().toString();
        PRUser user = AccountManager.getInstance().getUser();

        // && binds tighter than ||, so the condition is: user non-null and (stored name non-null
        // and different, or stored name empty and new text non-empty).
        if (user != null && (user.getName() != null && !newValue.equals(user.getName())
                || TextUtils.isEmpty(user.getName()) && !TextUtils.isEmpty(newValue))) {
            changed = true;
        }
        return changed;
    }

    /**
     * Update the ARC UI based on USER ARC status
     */
    private void updateArcViews() {

        // Only moves the views into the verified state; for a null or unverified user the labels
        // are left as they are.
        PRUser user = accountManager.getUser();

        if (user != null) {
            if (user.isArcVerified()) {
                arcStartButton.setText(R.string.arc_profile_done);
                arcMoreInfoButton.setText(R.string.arc_setup_renew);
                arcStartButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_immi_tick, 0, 0, 0);
            }
        }
    }

    /**
     * Starts the ARC setup workflow
     *
     * @param autoStartSetup the auto start setup
     */
    private void startArcSetup(boolean autoStartSetup) {
        // Set before launching so that onResume, which runs when the user comes back, reloads the
        // user and refreshes the ARC labels.
        arcSetupPending = true;
        Intent setupIntent = new Intent(ProfileActivity.this, ArcSetupActivity.class);
        setupIntent.putExtra("autoStartSetup", autoStartSetup);
        startActivity(setupIntent);
    }

    /**
     * Shows a dialog for changing the current password.
     */
    private void showChangePasswordDialog() {
        ChangePasswordDialog dialog = new ChangePasswordDialog(this);
        dialog.show();
    }

    @Override
    protected void onBroadCastReceived(Intent intent) {
        // Only FINISH_ACTIVITY with the extra activityId equal to 1 is acted on: sign-out is
        // broadcast and this screen closes. ReasonForDeactivation passes 1 to
        // sendLocalBroadcastFinishActivity after a successful deactivation.
        super.onBroadCastReceived(intent);
        String action = intent.getAction();
        if ("FINISH_ACTIVITY".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int activityId = ((Integer) extras.get("activityId")).intValue();
                if (1 == activityId) {
                    LocalBroadCastHelper.sendLocalBroadcastSignOut(getApplicationContext(), 0);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setActionBarTitle(R.string.title_activity_profile);

        profileContainer = findViewById(R.id.profile_container);
        securityCodeView = findViewById(R.id.security_code);
        saveButton = findViewById(R.id.profile_btn_save);
        usernameField = findViewById(R.id.text_username);
        mobileNumberField = findViewById(R.id.text_mobile_number);
        emailField = findViewById(R.id.login_username);
        // The fields are filled before the email block below, since populateFields leaves the
        // email field untouched.
        accountManager = AccountManager.getInstance();
        PRUser user = accountManager.getUser();
        populateFields(user);

        ImageView loginIcon = findViewById(R.id.login_icon);

        // An existing email is shown read-only; only a user without one can type an email.
        if (user != null && user.getEmail() != null) {
            emailField.setText(user.getEmail());
            emailField.setEnabled(false);
        }
        else {
            // enable emailField
            emailField.setEnabled(true);
        }

        // Show a different icon depending on the login type
        if (accountManager.getAuthNType() != null) {
            // Only EMAIL, GOOGLE and FACEBOOK change the icon; other types keep the icon from the
            // layout.
            switch (accountManager.getAuthNType()) {
                case EMAIL:
                    loginIcon.setImageResource(R.drawable.icon_email_gray);
                    break;
                case GOOGLE:
                    loginIcon.setImageResource(R.drawable.btn_google_light_focus);
                    break;
                case FACEBOOK:
                    loginIcon.setImageResource(R.drawable.facebook);
                    break;
                default:
                    break;
            }
        }

        // Set click listener for the save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard when some view has focus, then saves; the same steps
                // come before the change password dialog.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null && getCurrentFocus() != null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                saveProfile();
            }
        });

        // Set up the change password button
        TextView changePasswordButton = findViewById(R.id.profile_btn_change_password);

        // Change password is offered only to users signed in with email.
        if (PRAuthNType.EMAIL.equals(AccountManager.getInstance().getAuthNType())) {
            // show change password only when logged in with email
            changePasswordButton.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(imm != null && getCurrentFocus() != null){
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    showChangePasswordDialog();
                }
            });
        }
        else {
            changePasswordButton.setVisibility(View.GONE);
        }

        //Field listeners for detecting changes
        TextWatcher afterTextChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Nothing needed here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Nothing needed here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // check if name, phone or email is changed if yes enable save button
                if (isNameChanged() || isPhoneChanged() || isEmailChanged()) {
                    saveButton.setEnabled(true);
                }
                else {
                    // disable save button
                    saveButton.setEnabled(false);
                }
            }
        };
        //Setup a listener on all fields
        usernameField.addTextChangedListener(afterTextChecker);
        mobileNumberField.addTextChangedListener(afterTextChecker);
        emailField.addTextChangedListener(afterTextChecker);

        // Subscribes to FINISH_ACTIVITY so that onBroadCastReceived gets it.
        registerReciever(Collections.singletonList("FINISH_ACTIVITY"));

        arcStartButton = findViewById(R.id.arc_start_btn);
        arcMoreInfoButton = findViewById(R.id.arc_more_info_btn);

        // ARC_DEVICE_SEEN reads as false when the preference was never set.
        boolean arcDeviceSeen = Utils.getSharedPrefBool(this, "ARC_DEVICE_SEEN", false);
        if (arcDeviceSeen || (user != null && user.isArcVerified())) {
            updateArcViews();

            // Captured for the nested dialog listener, where this would refer to the anonymous
            // class.
            final ProfileActivity activity = this;
            arcStartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the current user of the account manager. Start does nothing once that
                    // user is verified.
                    if (accountManager.getUser() != null && !accountManager.getUser().isArcVerified()) {
                        startArcSetup(true);
                    }
                }
            });

            arcMoreInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Verified users must confirm before setup restarts with auto start; anyone
                    // else opens setup with autoStartSetup false.
                    if (accountManager.getUser() != null && accountManager.getUser().isArcVerified()) {
                        ConfirmDialog dialog = new ConfirmDialog(activity,
                                R.string.profile_immi_label,
                                R.string.profile_immi_confirm,
                                R.string.dialog_yes,
                                new CalvaNorDialogListenerImpl() {

                                    @Override
                                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String clientReference) {
                                        // Only the DONE result starts setup; any other dismissal
                                        // does nothing.
                                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                                            activity.startArcSetup(true);
                                        }
                                    }
                                });
                        dialog.show();
                    }
                    else {
                        activity.startArcSetup(false);
                    }
                }
            });
        }
        else {
            arcStartButton.setVisibility(View.GONE);
            arcMoreInfoButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Reload the profile if in the middle of ARC setup
        if (arcSetupPending) {
            // Cleared before the reload so that a later resume does not reload again.
            arcSetupPending = false;
            showDefaultProgress();

            // On success the ARC labels follow the reloaded user; errors use the same status-code
            // mapping as saveProfile.
            AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser user) {
                    updateArcViews();

                    dismissProgressDialog();
                }

                @Override
                public void onError(PRBaseResponse error) {
                    dismissProgressDialog();

                    String errorMsg;
                    int errorCode = error.getStatusCode();

                    errorMsg = error.getReason();

                    if (errorCode == -103) {

                        errorMsg = getString(R.string.error_check_internet_connection);

                    }
                    else if (errorCode == -101
                        || errorCode == -1) {

                        errorMsg = getString(R.string.server_unreachable);
                    }
                    // Show error dialog
                    ErrorDialog errDlg = new ErrorDialog(ProfileActivity.this, errorMsg, null);
                    errDlg.show();
                }
            });
        }
    }

    @Override
    public void onUserUpdated(PRUser user) {
        super.onUserUpdated(user);
        populateFields(user);
    }
}
