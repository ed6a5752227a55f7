/*
 * Asks for a PIN before auto-reload, with the forgot-PIN link and the auto-reload switch hidden
 * and the caller's message shown in the info text. Done becomes enabled once the text reaches 4
 * characters through a text watcher. The keyboard's done action also submits, but only at that
 * length. Both submit paths go through notifyDismiss, which hides the keyboard before passing the
 * typed text on as the result data; cancel or any other click cancels the dialog.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

/**
 * PIN prompt for auto-reload; Done hands the typed PIN back through notifyDismiss as the result data.
 */
public class AutoReloadPinDialog extends CalvaNorDialog implements View.OnClickListener,
                                                    TextView.OnEditorActionListener{

    private final String autoReloadMsg;
    private EditText pinEditText;
    private Button doneButton;

    public AutoReloadPinDialog(Context context, String autoReloadMsg,
                               CalvaNorDialogListener listener) {
        super(context, listener);
        this.autoReloadMsg = autoReloadMsg;
    }

    @Override
    public void onClick(View v) {
        // Any id other than done, not only cancel, falls through to cancel().
        switch (v.getId()) {
            case R.id.done:
                notifyDismiss(Result.DONE, pinEditText.getText().toString());
                break;
            case R.id.cancel:
            default:
                cancel();
                break;
        }
    }

    @Override
    void notifyDismiss(Result result, String data) {
        hideKeyboard();
        super.notifyDismiss(result, data);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The done action is consumed even when the PIN is too short: with 3 digits it returns
        // true and nothing is dismissed, so the keyboard's default done handling does not run.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            int pinLen = pinEditText.getText().length();
            if (pinLen >= 4) {
                notifyDismiss(Result.DONE, pinEditText.getText().toString());
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected View initLayout() {
        View dialog_layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_entry, null);
        TextView txt_title = dialog_layout.findViewById(R.id.title);
        txt_title.setText(R.string.enter_pin_for_auto_reload);

        // enable done once at least 4 digits are entered
        TextWatcher watcher = new TextWatcher() {
            // Runs on every edit; for example 3 characters disable done and a 4th enables it, and
            // deleting back to 3 disables it again.
            public void afterTextChanged(Editable s) {
                int pinLen = s.length();
                doneButton.setEnabled(pinLen >= 4);
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        pinEditText = dialog_layout.findViewById(R.id.pin_entry);
        // This is called before the watcher is attached, so clearing the text does not run
        // afterTextChanged while doneButton is still unassigned.
        pinEditText.setText("");
        pinEditText.setOnEditorActionListener(this);
        pinEditText.setHint(R.string.dialog_enter_pin_hint);
        pinEditText.addTextChangedListener(watcher);
        pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Called on gain and loss of focus alike, since hasFocus is not checked.
                setAdjustResize();
            }
        });

        // hide auto reload switch
        LinearLayout autoSection = dialog_layout.findViewById(R.id.auto_reload_section);
        // The section itself stays visible so that the auto-reload info text below can be shown.
        autoSection.setVisibility(View.VISIBLE);
        dialog_layout.findViewById(R.id.auto_reload_switch_container).setVisibility(View.GONE);

        TextView autoReloadInfoTxt = dialog_layout.findViewById(R.id.auto_reload_info);
        autoReloadInfoTxt.setText(autoReloadMsg);

        doneButton = dialog_layout.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        // no forgot pin option here
        TextView forgotPin = dialog_layout.findViewById(R.id.forgot_pin);
        forgotPin.setVisibility(View.GONE);

        Button cancelButton = dialog_layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        return dialog_layout;
    }
}
