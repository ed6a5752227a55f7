/*
 * Toggle row for biometric login whose starting state mirrors whether AccountManager holds
 * biometric credentials. Turning it on runs a biometric prompt whose description includes the last
 * logged-in email. Success updates the biometric auth tokens and logs an enable event. Cancel or
 * failure only notifies the listener with TOUCH_ID_SETTING. Turning it off clears the biometric
 * tokens at once and logs a disable event.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.settings.types.SettingsToogleItem;

import java.util.Map;

public class SettingsBiometricLoginToggle extends SettingsToogleItem {

    /**
     * Called on cancel or failure of the prompt without a null check, so callers must supply one.
     */
    private final SettingsChangedListener settingsChangedListener;

    public SettingsBiometricLoginToggle(Activity activity, SettingsChangedListener settingsChangedListener) {
        super(activity, R.string.touch_id_login, null, false);
        this.settingsChangedListener = settingsChangedListener;
        loadCheckedState();
    }

    /**
     * Attributes carry action=enable or action=disable, and only enable events also get
     * at=settings.
     */
    private void logSetupEvent(boolean enabled) {
        Map<String, String> extra = FlurryManager.getDataMap(
                "action", enabled ? "enable" : "disable");

        if (enabled) {
            extra.put("at", "settings");
        }

        FlurryManager.logEvent("EVENT_BIOMETRIC_SETUP", extra);
    }

    private void startBiometricSetup() {
        // The description formats the email stored under payr_last_logged_email into the setup
        // string resource.
        BiometricManager biometricManager = new BiometricManager.BiometricBuilder(getActivity())
                .setTitle(getActivity().getString(R.string.biometric_title))
                .setSubtitle(getActivity().getString(R.string.biometric_subtitle))
                .setDescription(getActivity().getString(R.string.biometric_setup_description,
                        Utils.getSharedPrefString(getActivity().getApplicationContext(), "payr_last_logged_email")))
                .setNegativeButtonText(getActivity().getString(com.tapjoy.sdk.R.string.cancel))
                .build();

        //start authentication
        biometricManager.authenticate(new BiometricCallbackImpl(new BiometricCallbackImpl.BiometricAuthenticationResult() {
            @Override
            public void onSuccess() {
                // Tokens are updated and the enable event logged only after a successful prompt;
                // the listener is not called here, so the switch stays checked.
                AccountManager.getInstance().updateBioMetricAuthTokens();
                logSetupEvent(true);
            }

            @Override
            public void onCancelled() {
                // The item was already marked checked when the switch flipped, so the listener is
                // told the setting changed and the owner can react.
                settingsChangedListener.onSettingsChanged("TOUCH_ID_SETTING");
            }

            @Override
            public void onFailed() {
                settingsChangedListener.onSettingsChanged("TOUCH_ID_SETTING");
            }
        }));

    }

    private void loadCheckedState() {
        // The starting state comes from AccountManager rather than from a preference.
        boolean isChecked = AccountManager.getInstance().hasBioMetricAuthCredentials();
        setChecked(isChecked);
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        if (isChecked) {
            startBiometricSetup();
        } else {
            // Disabling needs no prompt: the tokens are cleared and the disable event is logged
            // straight away.
            AccountManager.getInstance().clearBioMetricTokens(true);
            logSetupEvent(false);
        }
    }
}
