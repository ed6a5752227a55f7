/*
 * Toggle row for the USE_UI_THREAD_FOR_BLE preference, whose default depends on the Android
 * version. Each flip stores the value and logs an event tagged UI or BG with the OS release and
 * device name. The event also carries the user's id when a signed-in user has one. The info icon
 * shows an explanatory alert.
 */
package com.calvanor.settings;

import android.app.Activity;
import android.os.Build;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.helpers.PhoneMetaInfoHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsToogleItem;

import java.util.Map;

public class SettingsBleThreadToggle extends SettingsToogleItem {

    public SettingsBleThreadToggle(Activity activity) {
        super(activity, R.string.ble_thread_toggle, null, true);
        loadCheckedState();
    }

    private void logThreadEvent(boolean isOptionEnabled) {
        // Checked maps to "UI" and unchecked to "BG".
        Map<String, String> eventData = FlurryManager.getDataMap("thread", isOptionEnabled ? "UI" : "BG");
        eventData.put("osVersion", Build.VERSION.RELEASE);
        eventData.put("deviceType", PhoneMetaInfoHelper.getDeviceName());
        // The id is added only when both the user and its id are non-null, so toggles made while
        // signed out are still logged.
        if (AccountManager.getInstance().getUser() != null && AccountManager.getInstance().getUser().getId() != null) {
            eventData.put("_id", AccountManager.getInstance().getUser().getId());
        }
        FlurryManager.logEvent("EVENT_BLE_CONNECTION_THREAD_TOGGLED", eventData);
    }

    private void loadCheckedState() {
        // Only versions above M (API 23) default to checked until a value is stored: API 23 starts
        // unchecked and API 24 starts checked.
        boolean useUiThread = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
        boolean isChecked = Utils.getSharedPrefBool(getActivity().getApplicationContext(),
                "USE_UI_THREAD_FOR_BLE",
                useUiThread);
        setChecked(isChecked);
    }

    @Override
    public void onInfoClicked() {
        new AlertDialog(getActivity(),
                getActivity().getString(R.string.ble_thread_info),
                getActivity().getString(R.string.ble_thread_toggle)).show();
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        Utils.setSharedPrefBool(getActivity().getApplicationContext(),
                "USE_UI_THREAD_FOR_BLE", isChecked);
        logThreadEvent(isChecked);
    }
}
