package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Maintenance: a transactions-only upload (collection not recorded) over two machines. */
public class MaintenanceUploadOnlyTest extends ServerBackedTest {

    @Test
    public void anUnrecordedRunUploadsTheTransactionsOfBothMachines() throws Exception {
        grantBluetoothPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<CalvanorActivity> main = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        MachineStandIn washer = new MachineStandIn(22001234L, 0);
        // Each machine gets its own cash sale (150 here, 200 on the dryer), so each has a pending
        // entry that the run has to clear.
        washer.recordCashSale(150);
        MachineStandIn dryer = new MachineStandIn(22001235L, 0);
        dryer.recordCashSale(200);
        washer.advertise();
        dryer.advertise();

        // The main screen is paused before the maintenance screen is built and stopped after it,
        // which is the order a real activity switch produces.
        main.pause();
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, new Intent()).setup().get();
        main.stop();
        // Advancing the main looper by six seconds of simulated time runs any tasks posted with
        // delays up to that length before the machine count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The root view is taken so the shown texts cover the whole window, including the progress
        // line checked below.
        View collections = maintenance.findViewById(R.id.machines_list).getRootView();
        waitFor(() -> shownTexts(collections).contains("Nearby machines (2)"));

        maintenance.findViewById(R.id.record_collection).performClick();
        maintenance.findViewById(R.id.start_collection_btn).performClick();
        waitFor(() -> maintenance.findViewById(R.id.done_collection_btn).isShown());
        // Passing the shown texts as the assertion message prints everything on screen when the
        // count does not match.
        assertTrue(shownTexts(collections).toString(), shownTexts(collections).contains("2 of 2 machines done"));
        assertEquals(0, washer.getPendingCount());
        assertEquals(0, dryer.getPendingCount());
    }
}
