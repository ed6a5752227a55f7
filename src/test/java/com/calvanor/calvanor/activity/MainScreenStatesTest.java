package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class MainScreenStatesTest extends ServerBackedTest {

    /** Opens the main screen as the launcher does. */
    static CalvanorActivity open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CalvanorActivity.class);
        return Robolectric.buildActivity(CalvanorActivity.class, launcher).setup().get();
    }

    /** What the phone's owner does when the app asks: Bluetooth and location permissions. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the main looper's clock run (scans end on it) until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String scanningTitle(CalvanorActivity activity) {
        View scanning = activity.findViewById(R.id.card_scanning_view);
        return scanning.getVisibility() == View.VISIBLE
                ? ((TextView) scanning.findViewById(R.id.home_header_title)).getText().toString() : "";
    }

    /** The shown TextView under root with this text, or null. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the machine's row in the list of machines near you. */
    static void tapMachineRow(CalvanorActivity activity, String name) {
        View list = activity.findViewById(R.id.laundry_list_view);
        runUntil(() -> findText(list, name) != null);
        View row = findText(list, name);
        while (row.getId() != R.id.item_conatiner) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    @Test
    public void opensToTheMainScreenAndAsksForBluetoothPermission() {
        CalvanorActivity activity = open();
        runUntil(() -> activity.findViewById(R.id.splash_view).getVisibility() == View.GONE
                && activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE);
        assertEquals("Bluetooth Permission Needed", scanningTitle(activity));
    }

    @Test
    public void bluetoothOffShowsThatState() {
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CalvanorActivity activity = open();
        runUntil(() -> "Bluetooth is OFF".equals(scanningTitle(activity)));
    }

    @Test
    public void noMachinesNearShowsThatState() {
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CalvanorActivity activity = open();
        runUntil(() -> "Searching".equals(scanningTitle(activity)));
        runUntil(() -> "No CalvaNor Machine Found".equals(scanningTitle(activity)));
    }
}
