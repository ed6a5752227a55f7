/*
 * Display row that shows an integer stored in shared preferences under dummyMachinesCount and lets
 * the user change it. A tap opens DummyMachinesNumberFragment seeded with the current count. On
 * dismiss, the chosen number is saved, shown and the list redrawn.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.fragments.DummyMachinesNumberFragment;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.settings.types.SettingsDisplayItem;

public class SettingsAddDummyMachines extends SettingsDisplayItem {

    public static final String DUMMY_MACHINES_COUNT = "dummyMachinesCount";
    /**
     * Kept in step with the displayed text by updateCount, and used to seed the picker on each
     * tap.
     */
    private int count;

    public SettingsAddDummyMachines(Activity activity) {
        super(activity, R.string.settings_add_dummy_machines);
        // Defaults to 0 when nothing has been stored, so the row first shows "0".
        int count = Utils.getSharedPrefInt(activity, DUMMY_MACHINES_COUNT, 0);
        updateCount(count);
    }

    private void updateCount(int updated) {
        this.count = updated;
        setDisplayValue("" + count);
    }

    @Override
    public void onClick(SettingsAdapter adapter) {
        DummyMachinesNumberFragment.newInstance(count,  new DummyMachinesNumberFragment.OnDismissListener() {
            @Override
            public void onDimiss(int count) {
                // The value is saved first and then shown, and the adapter redraw makes the new
                // count visible in the list.
                Utils.setSharedPrefInt(getActivity(), DUMMY_MACHINES_COUNT, count);
                updateCount(count);
                adapter.notifyDataSetChanged();
            }
        }).show(activity.getFragmentManager(), "DummyMachines");
    }

}
