/*
 * Collects a new PIN twice and hands it back through notifyDismiss only when both entries match
 * and reach the minimum length. One text watcher is shared by both fields and re-checks the whole
 * form after every edit: the confirm field is enabled only once the first entry is long enough,
 * and the save button only when isPinValid passes. Saving can come from the save button or from
 * the keyboard's Done action, and both paths go through isPinValid first.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class CreatePinDialog extends CalvaNorDialog implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final int saveButtonId = R.id.save;
    private static final int cancelButtonId = R.id.cancel;
    /**
     * Shortest PIN accepted, used both to enable the confirm field and to validate before saving.
     */
    private static final int minPinLength = 4;
    private EditText pinEntryField;
    private EditText pinConfirmField;
    private Button saveButton;

    public CreatePinDialog(Context context, CalvaNorDialogListener listener) {
        super(context, listener);
    }

    @Override
    public View initLayout() {
        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_pin, null);
	    pinEntryField = dlgView.findViewById(R.id.pin_entry);
        pinConfirmField = dlgView.findViewById(R.id.pin_confirm);
        // Both fields are cleared before any watcher is attached, so these calls do not reach the
        // watcher, which reads saveButton before it is assigned further down.
        pinEntryField.setText("");
        pinConfirmField.setText("");
        TextWatcher twListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit recomputes the state from scratch. For example, entry "123" keeps
                // confirm disabled and save off; entry "1234" with confirm "1234" enables both.
                pinConfirmField.setEnabled(pinEntryField.length() >= minPinLength);
                saveButton.setEnabled(isPinValid());
            }
        };
        pinEntryField.setOnEditorActionListener(this);
        pinEntryField.addTextChangedListener(twListener);
        pinEntryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the PIN field only switches the dialog's soft-input mode; the entered
                // value is not touched.
                setAdjustResize();
            }
        });
        pinConfirmField.addTextChangedListener(twListener);
        pinConfirmField.setOnEditorActionListener(this);
        saveButton = dlgView.findViewById(saveButtonId);
        saveButton.setOnClickListener(this);
        Button cancelButton = dlgView.findViewById(cancelButtonId);
        cancelButton.setOnClickListener(this);

        return dlgView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any clicked view other than the save button is treated as cancel.
        if (id == saveButtonId) {
            save();
        } else {
            cancel();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                // If the confirm field is still disabled, the action falls through to return false
                // so the keyboard's default Next handling applies.
                if (pinConfirmField.isEnabled()) {
                    pinConfirmField.requestFocus();
                    return true;
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                if (isPinValid()) {
                    save();
                }
                // Done is always consumed, even when the PIN is invalid and nothing is saved.
                return true;
            default:
                break;
        }

        return false;
    }

    private boolean isPinValid() {
        Editable pinEntry = pinEntryField.getText();
        // Length is checked on the first entry only; TextUtils.equals then requires the confirm
        // text to match it exactly.
        boolean isValid = (pinEntry.length() >= minPinLength) &&
                TextUtils.equals(pinConfirmField.getText(), pinEntry);

        return isValid;
    }

    private void save() {
        // The PIN is sent as the message string along with Result.SAVE.
        notifyDismiss(Result.SAVE, pinEntryField.getText().toString());
    }
}
