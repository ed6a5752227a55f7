/*
 * Asks the user for a name and an email, checks the email, and then sends an updated user record
 * through AccountManager.updateUser. Progress shows while the request runs. Success dismisses with
 * Result.OK and shows a toast, and failure shows an error dialog with the server's reason. Closing
 * or completing the dialog is also logged as an onboarding analytics event.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;

public class CompleteProfileDialog extends CalvaNorDialog {

    private final Activity activity;

    private EditText nameInput;
    private EditText emailInput;

    public CompleteProfileDialog(Activity activity, CalvaNorDialogListener listener) {
        super(activity, listener);
        this.activity = activity;
    }

    /**
     * Known network codes replace msg with a fixed message: -103 gives the connection message, and
     * -101 and -1 give the server-unreachable one. Any other code, such as the 0 from showError,
     * keeps msg. Nothing is shown when activity is null.
     */
    private void showErrorWithCode(String msg, int code) {
        Activity act = activity;
        if (act != null) {
            if (code == -103) {
                msg = act.getString(R.string.error_check_internet_connection);
            } else if (code == -101 || code == -1) {
                msg = act.getString(R.string.server_unreachable);
            }
            new ErrorDialog(getContext(), activity.getResources().getString(R.string.error_sorry), msg, null).show();
        }
    }

    private void showError(String msg) {
        showErrorWithCode(msg, 0);
    }

    @Override
    void notifyDismiss(Result state, String result) {
        // The base handling runs first and the event is logged after it; results other than CANCEL
        // and OK log nothing.
        super.notifyDismiss(state, result);
        if (state.equals(Result.CANCEL)) {
            FlurryManager.logEvent("EVENT_ONBOARDING_COMPLETE_PROFILE_CLOSE");
        } else if (state.equals(Result.OK)) {
            FlurryManager.logEvent("EVENT_ONBOARDING_COMPLETE_PROFILE_DONE");
        }
    }

    @Override
    protected View initLayout() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        LinearLayout completeProfileView = (LinearLayout) factory.inflate(R.layout.dialog_complete_profile, null);

        Button dismissButton = completeProfileView.findViewById(R.id.complete_dismiss);

        nameInput = completeProfileView.findViewById(R.id.complete_name);
        emailInput = completeProfileView.findViewById(R.id.complete_email);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = CompleteProfileDialog.this.nameInput.getText().toString();
                String email = CompleteProfileDialog.this.emailInput.getText().toString();
                // An empty email that fails isValidEmail gets the missing-parameter message, and
                // any other email that fails it gets the invalid-email message. Both cases return
                // before any request is made.
                if (TextUtils.isEmpty(email) && !Utils.isValidEmail(email)) {
                    showError(activity.getResources().getString(R.string.status_code_param_missing_error));
                    return;
                } else if (!Utils.isValidEmail(email)) {
                    showError(activity.getResources().getString(R.string.email_invalid));
                    return;
                }

                AccountManager manager = AccountManager.getInstance();

                // Starts from a new record that holds only the current user's id and experience
                // flag, so the update carries just those and the fields set below.
                PRUser user = new PRUser(manager.getUser().getId());
                user.setEnableExperienceL(manager.getUser().isExperienceLEnabled());
                // An empty name is left unset rather than sent as blank.
                if (!TextUtils.isEmpty(name)) {
                    user.setName(name);
                }

                if (Utils.isValidEmail(email)) {
                    user.setEmail(email);
                }

                manager.updateUser(user, new PRApiResultCallback<PRUser>() {
                    @Override
                    public void onError(PRBaseResponse apiResult) {
                        dismissProgress();
                        showError(apiResult.getReason());
                    }

                    @Override
                    public void onResponse(PRUser user) {
                        dismissProgress();
                        notifyDismiss(Result.OK, null);
                        Utils.showNormalToast(activity.getApplicationContext(), R.string.update_profile);
                    }
                });
                // Shown after the request has been started; both callbacks dismiss it.
                showProgress(0, 0);
            }
        });

        return completeProfileView;
    }

}
