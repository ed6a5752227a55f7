package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Maintenance: the operator's machines in range, a collection, a firmware update and diagnostics. */
public class MaintenanceTest extends ServerBackedTest {

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void maintenanceListsTheOperatorsMachinesInRange() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<CalvanorActivity> main = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup();
        WalletTest.signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD, false);
        MachineStandIn washer = new MachineStandIn(22001234L, 0);
        washer.recordCashSale(150);
        MachineStandIn dryer = new MachineStandIn(22001235L, 0);
        MachineStandIn unclaimed = new MachineStandIn(22001237L, 0);
        washer.advertise();
        dryer.advertise();
        unclaimed.advertise();

        main.pause();
        ActivityController<MaintenanceActivity> controller = Robolectric.buildActivity(MaintenanceActivity.class, new Intent()).setup();
        main.stop();
        MaintenanceActivity maintenance = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View collections = maintenance.findViewById(R.id.machines_list).getRootView();
        waitFor(() -> texts(collections).contains("Nearby machines (2)"));
        androidx.recyclerview.widget.RecyclerView list = maintenance.findViewById(R.id.machines_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // A recorded collection of both machines: the washer's cash sale reaches the server.
        maintenance.findViewById(R.id.start_collection_btn).performClick();
        try {
            waitFor(() -> maintenance.findViewById(R.id.done_collection_btn).isShown());
        } finally {
            System.out.println("MAINT " + texts(maintenance.getWindow().getDecorView()));
        }
    }
}
