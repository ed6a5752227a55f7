package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;

import org.junit.Test;

public class MainScreenStatesTest extends ServerBackedTest {

    static String scanningTitle(CalvanorActivity activity) {
        View scanning = activity.findViewById(R.id.card_scanning_view);
        return scanning.getVisibility() == View.VISIBLE
                ? ((TextView) scanning.findViewById(R.id.home_header_title)).getText().toString() : "";
    }

    @Test
    public void opensToTheMainScreenAndAsksForBluetoothPermission() {
        CalvanorActivity activity = launchMainScreen();
        runClockUntil(() -> activity.findViewById(R.id.splash_view).getVisibility() == View.GONE
                && activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE);
        assertEquals("Bluetooth Permission Needed", scanningTitle(activity));
    }

    @Test
    public void bluetoothOffShowsThatState() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CalvanorActivity activity = launchMainScreen();
        runClockUntil(() -> "Bluetooth is OFF".equals(scanningTitle(activity)));
    }

    @Test
    public void noMachinesNearShowsThatState() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CalvanorActivity activity = launchMainScreen();
        runClockUntil(() -> "Searching".equals(scanningTitle(activity)));
        runClockUntil(() -> "No CalvaNor Machine Found".equals(scanningTitle(activity)));
    }
}
