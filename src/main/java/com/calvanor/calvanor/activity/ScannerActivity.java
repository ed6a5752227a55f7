/*
 * Full-screen camera barcode scanner that returns the first decoded result to its caller. onCreate
 * builds a CalvanorScannerView with a custom view finder and reads the device id and optional
 * instruction and mode extras. In bluekey or receipt mode it limits decoding to three
 * one-dimensional formats and shows a hint image. onResume registers this activity as result
 * handler and starts the camera, and onPause stops it. handleResult stops the camera, returns the
 * scanned text and device id with RESULT_OK and finishes, while back logs a failed scan and sets
 * no result of its own.
 */
package com.calvanor.calvanor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.views.CalvanorScannerView;
import com.calvanor.payrangesdk.helpers.PRLog;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Result extra holding the decoded text.
     */
    public static final String EXTRA_SCANNED_DATA = "ScannerActivity.scannedData";

    private CalvanorScannerView scannerView;
    private long deviceId;

    private final String tag = this.getClass().getSimpleName();
    /**
     * Device id passed in by the caller and echoed back unchanged in the result.
     */
    public static final String EXTRA_DEVICE_ID = "ScannerActivity.deviceId";
    /**
     * Mode flags are checked only by presence; their values are never read.
     */
    public static final String SHOW_RECEIPT = "show_receipt";
    public static final String SHOW_BLUEKEY = "show_blukey";
    public static final String SCAN_INSTRUCTION = "scan_instruction";

    @Override
    public void handleResult(Result result) {
        // Scan details are logged only when SDK logging is enabled.
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(tag, result.getText());
            PRLog.d(tag, result.getBarcodeFormat().toString());
        }

        // The camera is stopped before finishing so no further frames are decoded.
        scannerView.stopCamera();

        FlurryManager.logEvent("Scan_Success");

        Intent intent = new Intent();
        intent.putExtra(EXTRA_SCANNED_DATA, result.getText());
        // Echoing deviceId lets the caller tie the scan to a device; it is 0 when the extra was
        // absent.
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        FlurryManager.logEvent("Scan_Failed");
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Requesting no title must happen before setContentView, or Android rejects the window
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scanner);
        FrameLayout v = findViewById(R.id.scanner_view_layout);
        // An anonymous subclass swaps in CustomViewFinderView as the overlay.
        scannerView = new CalvanorScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        v.addView(scannerView);
        ImageView scanInstructionImage = findViewById(R.id.image_instruction);
        TextView scanInstructionText = findViewById(R.id.scannerInstructionText);
        Intent parentIntent = getIntent();
        deviceId = parentIntent.getLongExtra(EXTRA_DEVICE_ID, 0);
        if (parentIntent.hasExtra(SCAN_INSTRUCTION)) {
            scanInstructionText.setText(parentIntent.getStringExtra(SCAN_INSTRUCTION));
        }
        // Either flag limits decoding to CODE_128, CODE_39 and CODE_93 and shows the bluekey
        // image; without a flag the view's default formats stay in force.
        if (parentIntent.hasExtra(SHOW_BLUEKEY) || parentIntent.hasExtra(SHOW_RECEIPT)) {
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            scannerView.setFormats(formats);
            scanInstructionText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            scanInstructionImage.setVisibility(View.VISIBLE);
            scanInstructionImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bluekey_blue));
        }
        // Receipt mode replaces the bluekey image set just above but keeps the same formats; this
        // also applies when both flags are present.
        if (parentIntent.hasExtra(SHOW_RECEIPT)) {
            scanInstructionImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hd_receipt));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the camera on pause pairs with startCamera in onResume.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        scannerView.setResultHandler(this);
        // Start camera on resume
        scannerView.startCamera();
    }

    /**
     * View finder overlay that also prepares a white, anti-aliased text paint.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        final Paint textPaint = new Paint();
        static final int textSizeDp = 40;

        /**
         * Both constructors call initPaint, so the paint is set up however the view is created.
         */
        public CustomViewFinderView(Context context) {
            super(context);
            initPaint();
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaint();
        }

        private void initPaint() {
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            // textSizeDp is converted through COMPLEX_UNIT_SP, so the resulting pixel size follows
            // the display's scaled density.
            float textPixelSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, textSizeDp, getResources().getDisplayMetrics());
            textPaint.setTextSize(textPixelSize);
        }

    }
}
