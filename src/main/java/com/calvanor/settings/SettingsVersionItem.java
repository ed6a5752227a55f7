/*
 * Display row that shows versionName, " #" and versionCode, e.g. "2.4 #120", or "0.0" when package
 * info can't be read. It counts taps and throws a RuntimeException from the tenth tap on, which
 * gives a user-triggered crash for testing.
 */
package com.calvanor.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.settings.types.SettingsDisplayItem;

public class SettingsVersionItem extends SettingsDisplayItem {
    /**
     * Lives as long as this item; it is never reset or stored.
     */
    private int clickCount;
    private final String tag = this.getClass().getSimpleName();


    public SettingsVersionItem(Activity activity) {
        super(activity, R.string.settings_version);
        clickCount = 0;
        loadVersionInfo();
    }

    private void loadVersionInfo() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName + " #" + Integer.toString(pInfo.versionCode);
            setDisplayValue(version);
        } catch (Exception e) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.w(tag, "Unable to get version info");
            }
            setDisplayValue("0.0");
        }
    }

    @Override
    public void onClick(SettingsAdapter adapter) {
        clickCount++;
        // Taps one to nine do nothing; because the count keeps rising, the tenth and every later
        // tap throw.
        if(clickCount >= 10) {
            throw new RuntimeException("User-generated crash for testing");
        }
    }
}
