/*
 * Toggle row for the isUserImprovementProgramEnabled preference, checked when nothing is stored.
 * Each flip also switches FlurryManager's user-improvement mode and logs a matching on or off
 * event.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsToogleItem;

public class SettingsUserImprovement extends SettingsToogleItem {

    public static final String USER_IMPROVEMENT_PROGRAM_ENABLED = "isUserImprovementProgramEnabled";

    public SettingsUserImprovement(Activity activity) {
        super(activity, R.string.settings_user_improvement_program);
        boolean isChecked = Utils.getSharedPrefBool(this.activity, USER_IMPROVEMENT_PROGRAM_ENABLED, true);
        setChecked(isChecked);
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        // Turning on enables the mode before logging its event, and turning off logs its event
        // before disabling the mode, so both events are logged while the mode is on.
        if (isChecked) {
            FlurryManager.setUserImprovementEnabled(true);
            FlurryManager.logEvent("EVENT_USER_IMPROVEMENT_TURNED_ON");
        } else {
            FlurryManager.logEvent("EVENT_USER_IMPROVEMENT_TURNED_OFF");
            FlurryManager.setUserImprovementEnabled(false);
        }
        // The preference is written after the FlurryManager calls and always holds the switch's
        // new value.
        Utils.setSharedPrefBool(activity, USER_IMPROVEMENT_PROGRAM_ENABLED, isChecked);
    }

}
