package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.fragments.maintanence.DiagnosticsTab;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Maintenance: the operator's machines in range, a collection, a firmware update and diagnostics. */
public class MaintenanceTest extends ServerBackedTest {

    @Test
    public void maintenanceListsTheMachinesInRangeCollectsUpdatesFirmwareAndUploadsAPhoto() throws Exception {
        grantBluetoothPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<CalvanorActivity> main = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        MachineStandIn washer = new MachineStandIn(22001234L, 0);
        washer.recordCashSale(150);
        MachineStandIn dryer = new MachineStandIn(22001235L, 0);
        MachineStandIn unclaimed = new MachineStandIn(22001237L, 0);
        washer.advertise();
        dryer.advertise();
        unclaimed.advertise();

        // The main screen is paused, the maintenance screen set up, and only then the main screen
        // stopped, the order Android uses when one screen opens over another.
        main.pause();
        ActivityController<MaintenanceActivity> controller = Robolectric.buildActivity(MaintenanceActivity.class, new Intent()).setup();
        main.stop();
        MaintenanceActivity maintenance = controller.get();
        // Runs main-looper tasks posted up to six seconds ahead, which a plain idle would leave
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The root view is used so that texts anywhere in the window, not just inside the list,
        // are searched.
        View collections = maintenance.findViewById(R.id.machines_list).getRootView();
        waitFor(() -> shownTexts(collections).contains("Nearby machines (2)"));
        RecyclerView list = maintenance.findViewById(R.id.machines_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // A recorded collection of both machines: the washer's cash sale reaches the server.
        maintenance.findViewById(R.id.start_collection_btn).performClick();
        waitFor(() -> maintenance.findViewById(R.id.done_collection_btn).isShown());
        assertTrue(shownTexts(collections).toString(), shownTexts(collections).contains("2 of 2 machines done"));
        // After collection the washer holds nothing still waiting to be collected.
        assertEquals(0, washer.getPendingCount());
        PRCollectionList done = apiResult(callback -> CalvaNorSDK.INSTANCE.getApiManager().fetchCollectionList(22001234L, 1, callback));
        // The 150 cents of the recorded cash sale come back formatted as $1.50.
        assertEquals("$1.50", done.getCollectionAtIndex(0).getSales().getCashSales());
        maintenance.findViewById(R.id.done_collection_btn).performClick();

        // The firmware tab: the dryer runs version 5 and the server assigns it version 6.
        dryer.setFirmwareVersion(5);
        ((TabLayout) maintenance.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The button does not exist until the tab's content is inflated, hence the null check
        // before isShown.
        waitFor(() -> maintenance.findViewById(R.id.update_firmware_button) != null && maintenance.findViewById(R.id.update_firmware_button).isShown()
                && maintenance.findViewById(R.id.update_firmware_button).isEnabled());
        maintenance.findViewById(R.id.update_firmware_button).performClick();
        waitFor(() -> maintenance.findViewById(R.id.done_fw_update_btn).isShown());
        assertEquals(6, dryer.getFirmwareVersion());
        maintenance.findViewById(R.id.done_fw_update_btn).performClick();

        // Diagnostics: the dryer has no photo; one is taken and uploaded.
        ((TabLayout) maintenance.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View diagnostics = null;
        // The loop keeps the view of the last DiagnosticsTab fragment found among the screen's
        // fragments.
        for (Fragment fragment : maintenance.getSupportFragmentManager().getFragments()) {
            diagnostics = fragment instanceof DiagnosticsTab ? fragment.getView() : diagnostics;
        }
        RecyclerView machines = diagnostics.findViewById(R.id.machines_list);
        waitFor(() -> machines.getChildCount() == 2);
        for (int i = 0; i < machines.getChildCount(); i++) {
            // The dryer's row is picked by its text, since the rows' order is not fixed here.
            if (shownTexts(machines.getChildAt(i)).toString().contains("Dryer 1")) {
                machines.getChildAt(i).performClick();
            }
        }
        RecyclerView diagnoses = diagnostics.findViewById(R.id.diagnosis_grid_view);
        waitFor(() -> diagnoses.getChildCount() == 4);
        // Of the four diagnosis cells, the third one, at index 2, is chosen.
        diagnoses.getChildAt(2).performClick();
        installCamera(maintenance);
        diagnostics.findViewById(R.id.upload_image_btn).performClick();
        // takePhoto is given the controller, so the photo result can be delivered to the
        // maintenance screen.
        takePhoto(controller);
        View save = diagnostics.findViewById(R.id.save_image_btn);
        waitFor(save::isShown);
        save.performClick();
        // The upload finishes asynchronously, so this polls the server's record of the dryer until
        // it has an image URL.
        waitFor(() -> deviceOnServer(22001235L).getMachineImageUrl() != null);
    }
}
