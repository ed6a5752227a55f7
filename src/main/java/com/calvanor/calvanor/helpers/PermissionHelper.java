/*
 * Wraps the runtime-permission flow for one activity. requestPermission either reports an already
 * granted permission, hands off to the listener for a rationale, or starts the system request.
 * onRequestPermissionsResult then sorts each result into granted, denied or never ask again.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for one runtime permission at a time and reports the outcome to the listener. The activity
 * must forward onRequestPermissionsResult here.
 */
public class PermissionHelper {

    public interface PermissionListener {
        void OnPermissionGranted(String permission, int requestCode);

        void OnPermissionDenied(String permission, int requestCode);

        void OnNeverAskAgain(String permission, int requestCode);

        void OnShowRationale(String permission, int requestCode);
    }

    private final Activity activity;
    private final PermissionListener listener;

    public PermissionHelper(Activity activity, PermissionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean checkSelfPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        // Defaults to offering a rationale first.
        requestPermission(permission, requestCode, true);
    }

    /**
     * A granted permission is reported at once. With addRationale the listener is asked to
     * explain first when Android says a rationale should be shown.
     */
    public void requestPermission(String permission, int requestCode, boolean addRationale) {
        if (checkSelfPermission(permission)) {
            if (listener != null) {
                listener.OnPermissionGranted(permission, requestCode);
            }
        } else if (addRationale && listener != null
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The system dialog is not shown on this path; it appears only on a later call that
            // reaches requestPermissions.
            listener.OnShowRationale(permission, requestCode);
        } else {
            // Also reached when the listener is null, so the request is still made, but
            // onRequestPermissionsResult drops its outcome.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener == null) {
            return;
        }
        // Bounded by both arrays, so an empty result, as when the request is interrupted, reports
        // nothing. The request code is passed on without being checked.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                listener.OnPermissionGranted(permission, requestCode);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                listener.OnNeverAskAgain(permission, requestCode);
            } else {
                listener.OnPermissionDenied(permission, requestCode);
            }
        }
    }
}
