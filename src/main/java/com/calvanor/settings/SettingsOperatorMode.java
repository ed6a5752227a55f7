/*
 * Toggle row stored under the show_operator_mode preference, checked when nothing is stored. Each
 * flip saves the value and then tells the listener show_operator_mode so the owner can react.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsToogleItem;

public class SettingsOperatorMode extends SettingsToogleItem {

    /**
     * Called on every flip without a null check, so it must be supplied.
     */
    private final SettingsChangedListener settingsChangedListener;

    public SettingsOperatorMode(Activity activity, SettingsChangedListener settingsChangedListener) {
        super(activity, R.string.operator_mode);
        this.settingsChangedListener = settingsChangedListener;
        boolean isChecked = Utils.getSharedPrefBool(activity, "show_operator_mode", true);
        setChecked(isChecked);
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        Utils.setSharedPrefBool(activity, "show_operator_mode", isChecked);
        settingsChangedListener.onSettingsChanged("show_operator_mode");
    }
}
