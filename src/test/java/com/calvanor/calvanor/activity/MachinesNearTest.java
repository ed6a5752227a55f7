package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.stubs.machine.MachineStandIn;

import org.junit.Test;

/** The list layout, as a guest sees it. */
public class MachinesNearTest extends ServerBackedTest {

    @Test
    public void machinesNearAreListedAndSelectingOneShowsItsCard() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (long machine : new long[]{22001234L, 22001235L, 22001236L}) {
            new MachineStandIn(machine, 0).advertise();
        }
        CalvanorActivity activity = launchMainScreen();
        View list = activity.findViewById(R.id.laundry_list_view);
        // All three names must be present at once, since the list fills in as advertisements
        // arrive.
        runClockUntil(() -> findText(list, "Washer 1") != null && findText(list, "Dryer 1") != null
                && findText(list, "Snack machine") != null);
        View card = activity.findViewById(R.id.main_card_container);
        // The card has no sign-in prompt before a machine is picked, so the later wait proves the
        // tap caused it.
        assertNull(findText(card, "Sign in to pay"));

        tapMachineRow(activity, "Washer 1");
        runClockUntil(() -> findText(card, "Sign in to pay") != null);
        assertEquals("Washer 1", ((TextView) activity.findViewById(R.id.tvMachineName)).getText().toString());
        // The SDK's current device is the tapped washer's id.
        assertEquals(22001234L, com.calvanor.payrangesdk.CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId());
    }
}
