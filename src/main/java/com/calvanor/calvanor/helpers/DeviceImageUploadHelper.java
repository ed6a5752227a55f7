/*
 * Compresses a Bitmap to full-quality JPEG, Base64-encodes it and sends it through the SDK's
 * uploadImage call with the device id and pin fixed at construction. The result comes back through
 * DeviceImageUploadListener: either onError with a string resource and an optional server reason,
 * or onPhotoUploadSuccess with the helper's upload type.
 */
package com.calvanor.calvanor.helpers;

import android.graphics.Bitmap;
import android.util.Base64;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import java.io.ByteArrayOutputStream;

/**
 * Uploads a machine photo as one-line Base64 JPEG. The upload type is handed back on success.
 */
public class DeviceImageUploadHelper {

    public interface DeviceImageUploadListener {
        /**
         * @param errorStringRes string resource to show when errorString is empty
         */
        void onError(int errorStringRes, String errorString);

        void onPhotoUploadSuccess(int uploadType);
    }

    private final long deviceId;
    private final String pin;
    private final int uploadType;

    public DeviceImageUploadHelper(long deviceId, String pin, int uploadType) {
        this.deviceId = deviceId;
        this.pin = pin;
        this.uploadType = uploadType;
    }

    public void upload(Bitmap photo, final DeviceImageUploadListener listener) {
        String encodedImage;
        try {
            // Compression and encoding run on the calling thread, before any network call is made.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        } catch (OutOfMemoryError e) {
            // The JPEG bytes and their Base64 string are both held in memory. If either does not
            // fit, the caller gets the low-memory message with no reason string, and no upload is
            // tried.
            listener.onError(R.string.dev_reg_image_upload_failed_low_memory, null);
            return;
        }
        CalvaNorSDK.INSTANCE.getApiManager().uploadImage(deviceId, pin, encodedImage, new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onError(PRBaseResponse error) {
                // As in the other upload screens, only codes 3 and 101 show the server's reason.
                int code = error.getStatusCode();
                listener.onError(R.string.dev_reg_image_upload_failed,
                        code == 3 || code == 101 ? error.getReason() : null);
            }

            @Override
            public void onResponse(PRDeviceInfo deviceInfo) {
                // The returned device info is ignored. Only the upload type given at construction
                // is passed on, so one helper reports the same type for every upload.
                listener.onPhotoUploadSuccess(uploadType);
            }
        });
    }
}
