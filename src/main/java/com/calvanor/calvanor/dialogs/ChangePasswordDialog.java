/*
 * Form dialog that changes the signed-in user's password. Save is enabled only while all three
 * fields have text. submit checks the fields locally, shows progress and calls
 * AccountManager.changePassword with this dialog as the callback. The auth callbacks then dismiss
 * the progress and either close the dialog on success or map the response status code to an error
 * dialog, finishing the activity for some codes.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;

public class ChangePasswordDialog extends CalvaNorDialog implements View.OnClickListener, AccountManager.AuthListener {
    /**
     * Ids compared in onClick; any click that is not on save is treated as cancel.
     */
    private static final int saveId = R.id.save;
    private static final int cancelId = R.id.cancel;

    /**
     * Kept for the session-ended path, which hands it to Utils and then finishes it.
     */
    private final Activity activity;

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button saveButton;

    public ChangePasswordDialog(Activity activity) {
        super(activity, null);
        this.activity = activity;
    }

    private void submit() {
        // The checks run in order and stop at the first failure, and each one clears only the
        // fields involved. A current password under 4 characters is rejected without a server
        // call. The new password must equal the confirmation and then pass
        // Utils.isValidPasswordPattern.
        if (currentPassword.getText().toString().length() < 4) {
            currentPassword.setText("");
            showError(getContext().getString(R.string.password_incorrect));
        } else if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            newPassword.setText("");
            confirmPassword.setText("");
            showError(getContext().getString(R.string.password_mismatch));
        } else if (!Utils.isValidPasswordPattern(newPassword.getText().toString())) {
            newPassword.setText("");
            confirmPassword.setText("");
            showError(getContext().getString(R.string.password_rule_notmet));
        }
        else {
            // Progress stays up until onUserAuthError or onUserAuthSuccess dismisses it.
            showProgress(R.string.progress_saving, 0);

            AccountManager.getInstance().changePassword(currentPassword.getText().toString(), newPassword.getText().toString(), this);
        }
    }

    private void showError(String msg) {
        new ErrorDialog(getContext(), msg, null).show();
    }

    @Override
    public View initLayout() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View changePasswordView = factory.inflate(R.layout.dialog_change_password, null);

        this.currentPassword = changePasswordView.findViewById(R.id.current_password);
        this.newPassword = changePasswordView.findViewById(R.id.new_password);
        this.confirmPassword = changePasswordView.findViewById(R.id.confirm_password);

        this.currentPassword.setText("");
        this.newPassword.setText("");
        this.confirmPassword.setText("");

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit of any of the three fields, so Save follows the form state
                // as it changes.
                saveButton.setEnabled(isFormFilled());
            }
        };

        this.currentPassword.addTextChangedListener(watcher);
        this.currentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the current password field has this focus listener.
                setAdjustResize();
            }
        });
        this.newPassword.addTextChangedListener(watcher);
        this.confirmPassword.addTextChangedListener(watcher);

        saveButton = changePasswordView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        Button cancelButton = changePasswordView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        return changePasswordView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == saveId) {
            submit();
        } else {
            cancel();
        }
    }

    @Override
    public void onUserAuthError(PRBaseResponse response, String message) {
        dismissProgress();
        // Example: code 101 clears the current password and reports it as incorrect, and codes
        // -101 and -1 both show the server-unreachable message. An unlisted code shows the
        // server's reason, or a generic message when the reason is null.
        int code = response.getStatusCode();
        String reason = response.getReason();

        switch (code) {
            // the server ended the session: let Utils pick the dialog and close the screen
            case 600:
            case 110:
            case 112: {
                // The keyboard is hidden before Utils shows its dialog, and the activity is
                // finished afterwards. A signed-in user is required here, because
                // getUser().getId() is read.
                hideKeyboard();
                String userId = AccountManager.getInstance().getUser().getId();
                Utils.decideDialogToShowforReasonCode(code, userId, this.activity);
                activity.finish();
                break;
            }
            case -103: {
                showError(getContext().getString(R.string.error_check_internet_connection));
                break;
            }
            case -101: {
                showError(getContext().getString(R.string.server_unreachable));
                break;
            }
            case -1: {
                showError(getContext().getString(R.string.server_unreachable));
                break;
            }
            case 101: {
                currentPassword.setText("");
                showError(getContext().getString(R.string.password_incorrect));
                break;
            }
            case 3:
            case 105: {
                showError(getContext().getString(R.string.error_email_not_registered));
                break;
            }
            default:
                if (reason == null) reason = getContext().getString(R.string.unexpected_error);
                showError(reason);
        }
    }

    @Override
    public void onUserAuthSuccess(PRUser user) {
        dismissProgress();
        // Closes this dialog once the server accepts the change; the constructor passes no
        // listener to notify.
        this.dismiss();
    }

    private boolean isFormFilled() {
        // True only when all three fields are non-empty; the content rules are left to submit.
        return newPassword.getText().toString().length() != 0 && confirmPassword.getText().toString().length() != 0 && currentPassword.getText().toString().length() != 0;
    }
}
