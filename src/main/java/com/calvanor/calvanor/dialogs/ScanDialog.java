/*
 * Reads a code either from the camera through a ZXing scanner view or from typed text, and reports
 * it through notifyDismiss as Result.SCAN, Result.TEXT or Result.CANCEL. initLayout builds the
 * views and wires the listeners. Each show then calls setScannerMode, which switches between
 * camera mode and manual mode by changing visibility, the title and the toggle label, and by
 * starting or stopping the camera. allowManualEntry and textOnly decide which modes can be
 * reached, and the overridden notifyDismiss stops the camera on every result this class reports.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.calvanor.calvanor.views.CalvanorScannerView;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanDialog extends CalvaNorDialog implements ZXingScannerView.ResultHandler {

    private final int titleResId;
    private final boolean allowManualEntry;
    private CalvanorScannerView scannerView;
    private EditText codeEntry;
    private LinearLayout scannerLayout;
    private Button toggleScanButton;
    /**
     * Not final: setIsTextOnlyView can change it, and show reads it to pick the starting mode.
     */
    private boolean textOnly;
    private TextView titleView;

    public ScanDialog(Context context, boolean allowManualEntry, boolean textOnly, CalvaNorDialogListener listener) {
        this(context, R.string.scan_to_pay_title_scanner, allowManualEntry, textOnly, listener);
    }

    public ScanDialog(Context context, int titleResId, boolean allowManualEntry, boolean textOnly, CalvaNorDialogListener listener) {
        super(context, listener);
        this.titleResId = titleResId;
        this.allowManualEntry = allowManualEntry;
        this.textOnly = textOnly;
    }

    @Override
    void notifyDismiss(Result result, String text) {
        // Uses scannerView from initLayout, so this relies on the layout having been built; the
        // camera is released before the listener sees the result.
        scannerView.stopCamera();
        super.notifyDismiss(result, text);
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.dialog_scanner, null);
        scannerLayout = mainLayout.findViewById(R.id.scanner_view_layout);
        // The anonymous subclass only swaps the library's default viewfinder for
        // CustomViewFinderView.
        scannerView = new CalvanorScannerView(getContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        scannerView.setResultHandler(this);

        scannerLayout.addView(scannerView);

        titleView = mainLayout.findViewById(R.id.title);
        titleView.setText(titleResId);
        codeEntry = mainLayout.findViewById(R.id.enter_code);
        toggleScanButton = mainLayout.findViewById(R.id.button_toggle_scan);
        if (allowManualEntry) {
            codeEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts a key-down of Enter from a keyboard, or the IME Done action, which
                    // arrives with a null event. For example, a hardware Enter sends ACTION_DOWN
                    // then ACTION_UP, and only the down submits.
                    if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                            && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                        // Empty input shows an error and leaves this dialog open for another try;
                        // a single space is not empty and is submitted as text.
                        if (TextUtils.isEmpty(codeEntry.getText().toString())) {
                            new ErrorDialog(getContext(), getContext().getString(R.string.dialog_alert_title), getContext().getString(R.string.empty_spid_entered), new CalvaNorDialogListenerImpl() {
                                @Override
                                public void onDismiss(CalvaNorDialog dialog, Result result, String code) {
                                    codeEntry.requestLayout();
                                }
                            }).show();
                        } else {
                            notifyDismiss(Result.TEXT, codeEntry.getText().toString());
                        }
                    }
                    // Returns true for every editor action, including ones that were ignored, so
                    // the default IME handling never runs.
                    return true;
                }
            });

            codeEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // getSystemService can return null, hence the check before asking for the
                        // soft keyboard.
                        InputMethodManager imm = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null) {
                            imm.showSoftInput(codeEntry, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            });

            toggleScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner container's visibility stands for the current mode: GONE means
                    // manual mode, so a click switches to the scanner, and any other state
                    // switches to manual.
                    setScannerMode(scannerLayout.getVisibility() == View.GONE);
                }
            });
            // In text-only mode the toggle is hidden, so the user cannot leave manual entry.
            if (this.textOnly) {
                toggleScanButton.setVisibility(View.GONE);
            }
        } else {
            codeEntry.setVisibility(View.GONE);
            toggleScanButton.setVisibility(View.GONE);
        }

        Button dismissButton = mainLayout.findViewById(R.id.button_cancel);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDismiss(Result.CANCEL, null);
            }
        });

        return mainLayout;
    }

    /**
     * Only ever makes the toggle visible, and only when manual entry is allowed; the new mode
     * itself is applied on the next show. It uses toggleScanButton, so the layout must already
     * exist.
     */
    public void setIsTextOnlyView(boolean isTextOnly) {
        textOnly = isTextOnly;
        if (!textOnly && allowManualEntry) {
            toggleScanButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        super.show();
        // With textOnly false the dialog opens with the camera running; with true it opens on the
        // text field.
        setScannerMode(!this.textOnly);
    }

    @Override
    public void show(Boolean isKeyboardPressed) {
        super.show(isKeyboardPressed);
        setScannerMode(!this.textOnly);
    }

    private void setScannerMode(boolean scannerVisible) {
        if (scannerVisible) {
            // The keyboard is hidden and the old text cleared, so stale input does not reappear
            // when switching back to manual mode.
            hideKeyboard();
            titleView.setText(titleResId);
            scannerView.startCamera();
            // The result handler is registered again each time the camera starts, not only once in
            // initLayout.
            scannerView.setResultHandler(this);
            for (int i = 0; i < scannerLayout.getChildCount(); i++) {
                scannerLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
            scannerLayout.setVisibility(View.VISIBLE);
            toggleScanButton.setText(R.string.enter_device_code);
            codeEntry.setText("");
            codeEntry.setVisibility(View.GONE);
        } else {
            // Manual mode stops the camera while it is hidden. requestFocus below fires the focus
            // listener, which opens the keyboard; that listener exists only when manual entry is
            // allowed.
            setAdjustResize();
            titleView.setText(R.string.scan_to_pay_title_manual);
            scannerView.stopCamera();
            for (int i = 0; i < scannerLayout.getChildCount(); i++) {
                scannerLayout.getChildAt(i).setVisibility(View.GONE);
            }
            scannerLayout.setVisibility(View.GONE);
            toggleScanButton.setText(R.string.show_scanner);
            codeEntry.setVisibility(View.VISIBLE);
            codeEntry.requestFocus();
        }
    }

    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        // The first decoded barcode closes the dialog with its text.
        notifyDismiss(Result.SCAN, rawResult.getText());
    }

    /**
     * Viewfinder that paints only four corner brackets and the laser, in the app's colours.
     */
    private static class CustomViewFinderView extends ViewFinderView {

        public CustomViewFinderView(Context context) {
            super(context);
            // Only this constructor recolours the paints; the AttributeSet constructor keeps the
            // library colours.
            init(context);
        }

        public CustomViewFinderView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        private void init(Context context) {
            this.mBorderPaint.setColor(context.getResources().getColor(R.color.white));
            this.mLaserPaint.setColor(context.getResources().getColor(R.color.calvanor_blue));
        }

        @Override
        public void drawViewFinderBorder(Canvas canvas) {
            // Each corner is two lines of length mBorderLineLength from a point inset 50 from the
            // clip bounds. With bounds 0,0,1000,800 and a length of 60, top-left runs from (50,50)
            // to (50,110) and to (110,50), and bottom-right from (950,750) to (950,690) and to
            // (890,750).
            Rect clipBounds = canvas.getClipBounds();
            // Top Left
            canvas.drawLine(clipBounds.left + 50, clipBounds.top + 50, clipBounds.left + 50, clipBounds.top + 50 + mBorderLineLength, mBorderPaint);
            canvas.drawLine(clipBounds.left + 50, clipBounds.top + 50, clipBounds.left + 50 + mBorderLineLength, clipBounds.top + 50, mBorderPaint);

            // Bottom Left
            canvas.drawLine(clipBounds.left + 50, clipBounds.bottom - 50, clipBounds.left + 50, clipBounds.bottom - 50 - mBorderLineLength, mBorderPaint);
            canvas.drawLine(clipBounds.left + 50, clipBounds.bottom - 50, clipBounds.left + 50 + mBorderLineLength, clipBounds.bottom - 50, mBorderPaint);

            //Top Right
            canvas.drawLine(clipBounds.right - 50, clipBounds.top + 50, clipBounds.right - 50, clipBounds.top + 50 + mBorderLineLength, mBorderPaint);
            canvas.drawLine(clipBounds.right - 50, clipBounds.top + 50, clipBounds.right - 50 - mBorderLineLength, clipBounds.top + 50, mBorderPaint);

            //Bottom Right
            canvas.drawLine(clipBounds.right - 50, clipBounds.bottom - 50, clipBounds.right - 50, clipBounds.bottom - 50 - mBorderLineLength, mBorderPaint);
            canvas.drawLine(clipBounds.right - 50, clipBounds.bottom - 50, clipBounds.right - 50 - mBorderLineLength, clipBounds.bottom - 50, mBorderPaint);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // super.onDraw is not called, so only these two layers are painted.
            drawViewFinderBorder(canvas);
            drawLaser(canvas);
        }
    }

}
