/*
 * Adapts the wide BiometricCallback interface to the three-outcome BiometricAuthenticationResult
 * listener. It forwards only failure, cancellation and success, and the remaining callbacks have
 * no effect.
 */
package com.calvanor.calvanor.helpers.biometrics;

public class BiometricCallbackImpl implements BiometricCallback {
    /**
     * May be null; each forwarding method checks it first, so with a null listener every callback
     * does nothing.
     */
    private BiometricAuthenticationResult resultListener;

    public BiometricCallbackImpl(BiometricAuthenticationResult resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {

    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {

    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {

    }

    @Override
    public void onAuthenticationFailed() {
        if (resultListener != null) {
            resultListener.onFailed();
        }
    }

    @Override
    public void onAuthenticationCancelled() {
        if (resultListener != null) {
            resultListener.onCancelled();
        }
    }

    @Override
    public void onAuthenticationSuccessful() {
        if (resultListener != null) {
            resultListener.onSuccess();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {

    }

    @Override
    public void onSdkVersionNotSupported() {

    }

    /**
     * Narrow listener a caller supplies to hear only the final outcome of an authentication
     * attempt.
     */
    public interface BiometricAuthenticationResult {
        void onCancelled();
        void onFailed();
        void onSuccess();
    }
}
