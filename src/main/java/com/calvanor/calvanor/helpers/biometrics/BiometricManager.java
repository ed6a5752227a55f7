/*
 * Runs one fingerprint authentication and forwards its outcome to a BiometricCallback.
 * authenticate checks SDK level, hardware and enrolled fingerprints in turn. It then picks either
 * the framework BiometricPrompt or a FingerprintManagerCompat session shown in a
 * BiometricDialogV23. Each path stores its cancellation signal, and the older path also stores its
 * dialog, so that dismissDialog can stop whichever is running.
 */
package com.calvanor.calvanor.helpers.biometrics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Runs one fingerprint check: the system BiometricPrompt on API 28 and later, else
 * FingerprintManagerCompat with BiometricDialogV23. Build it with {@link BiometricBuilder}.
 */
@SuppressLint("MissingPermission")
public class BiometricManager {
    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    /**
     * Set only by the BiometricPrompt path and never cleared; null until that path has run.
     */
    private CancellationSignal cancellationSignal;
    private androidx.core.os.CancellationSignal compatCancellationSignal;
    private BiometricDialogV23 biometricDialogV23;

    /**
     * Private, so instances come only from BiometricBuilder.build; builder fields that were never
     * set arrive here as null.
     */
    private BiometricManager(BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(BiometricCallback callback) {
        // The checks run in this order, and the first one that fails decides the single callback.
        // So a device with no fingerprint hardware reports that even when no fingerprints are
        // enrolled.
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
        } else if (!BiometricUtils.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricUtils.isFingerprintAvailable(context)) {
            callback.onBiometricAuthenticationNotAvailable();
        } else if (BiometricUtils.isBiometricPromptEnabled()) {
            displayBiometricPrompt(callback);
        } else {
            displayBiometricDialog(callback);
        }
    }

    public void dismissDialog() {
        // Cancels both signals and closes the dialog where present. Fields still null are skipped,
        // so this also works before authenticate or after only one path has run.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        if (compatCancellationSignal != null) {
            compatCancellationSignal.cancel();
        }
        if (biometricDialogV23 != null) {
            biometricDialogV23.dismiss();
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void displayBiometricPrompt(final BiometricCallback callback) {
        cancellationSignal = new CancellationSignal();
        new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButton(negativeButtonText, context.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callback.onAuthenticationCancelled();
                    }
                })
                .build()
                .authenticate(cancellationSignal, context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // A user cancel from the system prompt is reported as
                        // onAuthenticationCancelled, the same as the negative button; every other
                        // error code is passed on unchanged.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                            callback.onAuthenticationCancelled();
                        } else {
                            callback.onAuthenticationError(errorCode, errString);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Means a fingerprint was not recognised. The prompt stays open, so this
                        // may fire several times before a success or an error.
                        callback.onAuthenticationFailed();
                    }
                });
    }

    private void displayBiometricDialog(final BiometricCallback callback) {
        // The dialog only displays; the sensor session itself is started below with
        // FingerprintManagerCompat.
        biometricDialogV23 = new BiometricDialogV23(context, callback);
        biometricDialogV23.setTitle(title);
        biometricDialogV23.setSubtitle(subtitle);
        biometricDialogV23.setDescription(description);
        biometricDialogV23.setButtonText(negativeButtonText);
        biometricDialogV23.show();

        compatCancellationSignal = new androidx.core.os.CancellationSignal();
        // Uses no crypto object, flags 0 and a null handler. The session ends on success, on
        // error, or when compatCancellationSignal is cancelled.
        FingerprintManagerCompat.from(context).authenticate(null, 0, compatCancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Errors and hints are shown in the dialog's status text before being
                        // forwarded; the dialog is not closed here.
                        biometricDialogV23.updateStatus(String.valueOf(errString));
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        biometricDialogV23.updateStatus(String.valueOf(helpString));
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        biometricDialogV23.dismiss();
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, null);
    }

    /**
     * Collects the texts for the prompt or dialog. Each setter returns the builder for chaining,
     * and every call to build gives a new manager.
     */
    public static class BiometricBuilder {
        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
