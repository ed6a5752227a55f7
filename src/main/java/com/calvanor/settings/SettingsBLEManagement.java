/*
 * Toggle row backed by the shared-preference flag USER_BLE_MANAGEMENT_ENABLED. The constructor
 * reads the flag into the switch, and each flip writes it back and logs an on or off event through
 * FlurryManager. The info icon opens an alert that uses the row's title string and an explanatory
 * message.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsToogleItem;

public class SettingsBLEManagement extends SettingsToogleItem {

    public SettingsBLEManagement(Activity activity) {
        super(activity, R.string.settings_user_ble_management, null, true);
        loadCheckedState();
    }

    private void loadCheckedState() {
        // The default of true means the switch starts checked until the user turns it off.
        boolean isChecked = Utils.getSharedPrefBool(getActivity().getApplicationContext(),
                "USER_BLE_MANAGEMENT_ENABLED", true);
        setChecked(isChecked);
    }

    @Override
    public void onInfoClicked() {
        new AlertDialog(getActivity(),
                getActivity().getString(R.string.dialog_ble_mgmt_info_msg),
                getActivity().getString(R.string.settings_user_ble_management)).show();
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        // The new value is stored before the event is logged, so the preference is already updated
        // even if logging throws.
        Utils.setSharedPrefBool(getActivity().getApplicationContext(),
                "USER_BLE_MANAGEMENT_ENABLED", isChecked);
        if(isChecked){
            FlurryManager.logEvent("EVENT_USER_BLE_MANAGEMENT_TURNED_ON");
        }else{
            FlurryManager.logEvent("EVENT_USER_BLE_MANAGEMENT_TURNED_OFF");
        }

    }
}
