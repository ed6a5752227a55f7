package com.calvanor.calvanor.activity;

import static com.calvanor.calvanor.activity.MainScreenStatesTest.findText;
import static com.calvanor.calvanor.activity.MainScreenStatesTest.grantPermissions;
import static com.calvanor.calvanor.activity.MainScreenStatesTest.open;
import static com.calvanor.calvanor.activity.MainScreenStatesTest.runUntil;
import static com.calvanor.calvanor.activity.MainScreenStatesTest.tapMachineRow;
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
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (long machine : new long[]{22001234L, 22001235L, 22001236L}) {
            new MachineStandIn(machine, 0).advertise();
        }
        CalvanorActivity activity = open();
        View list = activity.findViewById(R.id.laundry_list_view);
        runUntil(() -> findText(list, "Washer 1") != null && findText(list, "Dryer 1") != null
                && findText(list, "Snack machine") != null);
        View card = activity.findViewById(R.id.main_card_container);
        assertNull(findText(card, "Sign in to pay"));

        tapMachineRow(activity, "Washer 1");
        runUntil(() -> findText(card, "Sign in to pay") != null);
        assertEquals("Washer 1", ((TextView) activity.findViewById(R.id.tvMachineName)).getText().toString());
        assertEquals(22001234L, com.calvanor.payrangesdk.CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId());
    }
}
