package com.calvanor.calvanor.helpers.biometrics;

/**
 * Receives each outcome of a fingerprint check. Every outcome has its own method, so an
 * implementer must supply all ten, even as empty bodies. Four of them report that the check could
 * not start: not supported, not available, permission not granted and SDK version not supported.
 * The rest report a check that ran or failed internally.
 */
public interface BiometricCallback {

    /**
     * Called when the biometric authentication is not supported in the device
     */
    void onBiometricAuthenticationNotSupported();

    /**
     * Called when biometric authentication is not available in the device.
     * This might be because the user has not set any fingerprint in the device.
     */
    void onBiometricAuthenticationNotAvailable();

    /**
     * Called when the runtime permission is not granted by the user for the biometric authentication
     */
    void onBiometricAuthenticationPermissionNotGranted();

    /**
     * Called when the fingerprint doesn't matches with any of the fingerprints registered on the device
     */
    void onAuthenticationFailed();

    /**
     * Called when the user has pressed the cancel button on the Fingerprint dialog
     */
    void onAuthenticationCancelled();

    /**
     * Called when the fingerprint matches with one of the fingerprint registered on the device
     */
    void onAuthenticationSuccessful();

    /**
     * Called when the authentication process shows some help message
     * @param helpCode an integer indicating the help code
     * @param helpString a human-readable string that can be shown in UI
     */
    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    /**
     * Called when an error has been encountered during authentication.
     * @param errorCode An integer identifying the error message
     * @param errString A human-readable error string that can be shown in UI
     */
    void onAuthenticationError(int errorCode, CharSequence errString);

    /**
     * Called when due to any error the biometric could not be authenticated.
     *
     * @param errorMessage Error message
     */
    void onBiometricAuthenticationInternalError(String errorMessage);


    /**
     * Called when the SDK version doesn't support biometric authentication
     */
    void onSdkVersionNotSupported();

}
