/*
 * Read-only display row that shows the name of the environment enum reported by CalvaNorSDK, read
 * once at construction.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.settings.types.SettingsDisplayItem;

public class SettingsEnvironment extends SettingsDisplayItem {

    public SettingsEnvironment(Activity activity) {
        super(activity, R.string.settings_environment);
        setDisplayValue(CalvaNorSDK.INSTANCE.getEnvironment().name());
    }

    /**
     * Taps are ignored; the row only shows the value.
     */
    @Override
    public void onClick(SettingsAdapter adapter) {

    }

}
