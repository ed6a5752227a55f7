package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsToogleItem;

/**
 * Defaults to shown when nothing is stored. The key must match in the constructor and in
 * onSwitchChanged.
 */
public class SettingsOperatorMode extends SettingsToogleItem {

    public SettingsOperatorMode(Activity activity) {
        super(activity, R.string.operator_mode);
        boolean isChecked = Utils.getSharedPrefBool(activity, "show_operator_mode", true);
        setChecked(isChecked);
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        Utils.setSharedPrefBool(activity, "show_operator_mode", isChecked);
    }
}
