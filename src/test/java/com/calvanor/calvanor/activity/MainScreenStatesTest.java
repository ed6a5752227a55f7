/*
 * Checks the scanning header on the main screen in three cases: no Bluetooth permission, Bluetooth
 * off, and Bluetooth on with nothing advertising. In the last case the header moves from Searching
 * to a not-found title. scanningTitle returns the empty string whenever the scanning view is
 * hidden, so each wait compares against an exact title. The first test also checks that the timer
 * threads the screen starts end once it is destroyed.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.stream.Collectors;

public class MainScreenStatesTest extends ServerBackedTest {

    static String scanningTitle(CalvanorActivity activity) {
        View scanning = activity.findViewById(R.id.card_scanning_view);
        // A hidden scanning view gives an empty string rather than a stale title.
        return scanning.getVisibility() == View.VISIBLE
                ? ((TextView) scanning.findViewById(R.id.home_header_title)).getText().toString() : "";
    }

    /**
     * java.util.Timer names its threads Timer- followed by a number by default, so those threads
     * are picked out by name.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void opensToTheMainScreenAndAsksForBluetoothPermission() {
        Set<Thread> before = timerThreads();
        ActivityController<CalvanorActivity> main = startMainScreen();
        CalvanorActivity activity = main.get();
        runClockUntil(() -> activity.findViewById(R.id.splash_view).getVisibility() == View.GONE
                && activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE);
        assertEquals("Bluetooth Permission Needed", scanningTitle(activity));

        // the machine list's refresh timer ends with the screen
        Set<Thread> started = timerThreads();
        // Timer threads that were already running are removed, leaving only those this screen
        // started.
        started.removeAll(before);
        assertFalse(started.isEmpty());
        // The screen runs through pause, stop and destroy, as it does when it is closed.
        main.pause().stop().destroy();
        // A cancelled timer's thread may end a little later, so this polls until none of them is
        // alive.
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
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
        // Searching shows first; the not-found title replaces it only after the search finds
        // nothing.
        runClockUntil(() -> "Searching".equals(scanningTitle(activity)));
        runClockUntil(() -> "No CalvaNor Machine Found".equals(scanningTitle(activity)));
    }
}
