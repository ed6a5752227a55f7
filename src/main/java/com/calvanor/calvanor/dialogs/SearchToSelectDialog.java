/*
 * Text-entry dialog that asks for a code under a caller-supplied title. The editor's Enter or Done
 * key and the search button both go through submitCode, which shows an error for empty input and
 * otherwise dismisses with Result.TEXT and the typed string. Cancel dismisses with Result.CANCEL
 * and null, and clear resets the field so the same dialog can take another entry.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class SearchToSelectDialog extends CalvaNorDialog {

    private final int titleResId;
    private EditText codeEntry;

    public SearchToSelectDialog(Context context, int titleResId, CalvaNorDialogListener listener) {
        super(context, listener);
        this.titleResId = titleResId;
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.dialog_search_to_select, null);

        TextView titleView = mainLayout.findViewById(R.id.title);
        titleView.setText(titleResId);
        codeEntry = mainLayout.findViewById(R.id.enter_code);

        codeEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a keyboard Enter key-down or the IME Done action, whose event is null;
                // a key-up of Enter is ignored.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitCode();
                }
                // Every editor action is consumed, so the IME's default behaviour never runs.
                return true;
            }
        });

        codeEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The soft keyboard is requested only on gaining focus, and only when the
                    // input service is available.
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.showSoftInput(codeEntry, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });

        Button dismissButton = mainLayout.findViewById(R.id.button_cancel);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDismiss(Result.CANCEL, null);
            }
        });

        Button searchButton = mainLayout.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        return mainLayout;
    }

    private void submitCode(){
        // TextUtils.isEmpty is true only for null or zero length, so "  " passes and is returned
        // as the code.
        if (TextUtils.isEmpty(codeEntry.getText().toString())) {
            new ErrorDialog(getContext(), getContext().getString(R.string.dialog_alert_title), getContext().getString(R.string.empty_spid_entered), new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, Result result, String code) {
                    // The error's dismissal leaves this dialog open with its text unchanged.
                    codeEntry.requestLayout();
                }
            }).show();
        } else {
            notifyDismiss(Result.TEXT, codeEntry.getText().toString());
        }
    }

    /**
     * Needs initLayout to have run; the focus request also triggers the listener that opens the
     * keyboard.
     */
    public void clear() {
        codeEntry.setText("");
        codeEntry.requestFocus();
    }
}
