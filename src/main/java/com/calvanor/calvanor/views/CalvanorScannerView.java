package com.calvanor.calvanor.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * A {@link ZXingScannerView} that ignores exceptions thrown while
 * handling a camera preview frame.
 */
public class CalvanorScannerView extends ZXingScannerView {
    public CalvanorScannerView(Context context) {
        super(context);
    }

    public CalvanorScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // An exception while handling one preview frame drops only that frame, so scanning goes on
        // with the next one.
        try {
            super.onPreviewFrame(data, camera);
        } catch (Exception e) {
            // a failing frame is skipped
        }
    }
}
