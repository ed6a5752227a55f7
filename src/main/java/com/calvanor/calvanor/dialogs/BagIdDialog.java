/*
 * Collects a bag id that is either typed into a text field or read from a scan, and returns it
 * through notifyDismiss with Result.DONE. The scan icon only reports EVENT_SCAN_ICON_CLICKED to
 * the listener. showScannerView opens a ScanDialog, and an accepted scan result is written back
 * into the field for the user to submit.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class BagIdDialog extends CalvaNorDialog implements TextView.OnEditorActionListener {

    public static final String EVENT_SCAN_ICON_CLICKED = "scan_icon_clicked";
    private EditText bagIdInput;

    /**
     * Created on first use in showScannerView and then reused for later scans.
     */
    private ScanDialog scanDialog;

    @Override
    protected View initLayout() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View bagIdView = factory.inflate(R.layout.dialog_bag_id, null);

        bagIdInput = bagIdView.findViewById(R.id.bag_id);
        bagIdInput.setText("");
        bagIdInput.setOnEditorActionListener(BagIdDialog.this);
        bagIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs both when the field gains focus and when it loses focus.
                setAdjustResize();
            }
        });

        ImageView scanImgButton = bagIdView.findViewById(R.id.scan_icon);
        scanImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CalvaNorDialogListener listener = getListener();
                if (listener != null) {
                    listener.onEvent(BagIdDialog.this, EVENT_SCAN_ICON_CLICKED);
                }
            }
        });

        Button button = bagIdView.findViewById(R.id.continueBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw text as typed, with no trimming or length check.
                notifyDismiss(Result.DONE, bagIdInput.getText().toString());
            }
        });


        return bagIdView;
    }

    public void showScannerView() {
        if (scanDialog == null) {
            scanDialog = new ScanDialog(getContext(), R.string.scan_bag_id, false, false, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, Result state, String result) {
                    // Only a SCAN result with non-empty text is used; cancel or any other result
                    // leaves the field unchanged.
                    if (state != null && state.equals(CalvaNorDialog.Result.SCAN) && result != null && !TextUtils.isEmpty(result)) {
                        // The length is measured after trimming and compared with the
                        // bagId_max_length resource; an overlong value shows an alert and is not
                        // copied into the field.
                        if (TextUtils.getTrimmedLength(result) > getContext().getResources().getInteger(R.integer.bagId_max_length)) {
                            new AlertDialog(getContext(), R.string.error_bag_id_length).show();
                        } else {
                            setBagId(result);
                        }
                    }
                }
            });
        }
        scanDialog.show(false);
    }

    public BagIdDialog(Context context, CalvaNorDialogListener listener) {
        super(context, listener);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // The keyboard's Done action submits just like the continue button. Returning true
        // consumes it, while other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            notifyDismiss(Result.DONE, bagIdInput.getText().toString());
            return true;
        }
        return false;
    }

    public void setBagId(String bagId) {
        // Null or empty input clears the field. This must run after initLayout, since bagIdInput
        // is assigned there.
        bagIdInput.setText(TextUtils.isEmpty(bagId) ? "" : bagId);
    }


}
