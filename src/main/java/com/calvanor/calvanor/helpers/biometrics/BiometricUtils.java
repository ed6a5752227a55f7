/*
 * Static checks for whether fingerprint authentication can be used. isTouchEnabled combines the
 * SDK, hardware and enrolment checks with a short-circuit AND, so enrolment is queried only when
 * hardware is detected.
 */
package com.calvanor.calvanor.helpers.biometrics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Suppresses lint's missing-permission warning for the FingerprintManagerCompat calls below, which
 * the platform guards with the fingerprint permission.
 */
@SuppressLint("MissingPermission")
public class BiometricUtils {
    public static boolean isBiometricPromptEnabled() {
        // True from Android 9 (API 28) upward, where the platform BiometricPrompt exists.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    public static boolean isSdkVersionSupported() {
        // Returns true unconditionally, so this check never rules a device out in isTouchEnabled.
        return true;
    }

    public static boolean isHardwareSupported(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean isTouchEnabled(Context context) {
        return (isSdkVersionSupported() && isHardwareSupported(context) && isFingerprintAvailable(context));
    }
}
