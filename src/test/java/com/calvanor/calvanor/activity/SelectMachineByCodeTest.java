package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

/** Machines near the user are picked by a payr://spid link, by the number typed from their label, or by scanning their code. */
@Config(qualifiers = "w360dp-h640dp")
public class SelectMachineByCodeTest extends ServerBackedTest {

    /**
     * Both checks are needed: a device can be current before its pre-connection state reaches
     * READY.
     */
    private static boolean selectedAndReady(long deviceId) {
        return CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId() == deviceId
                && PRPreConnectionState.READY.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId).getPreConnectionState());
    }

    @Test
    public void aMachineIsSelectedByALinkByItsTypedNumberAndByItsScannedCode() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new MachineStandIn(22001234L, 7).advertise();
        new MachineStandIn(22001235L, 8).advertise();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        ActivityController<CalvanorActivity> controller = startMainScreen();
        CalvanorActivity main = controller.get();
        View list = main.findViewById(R.id.laundry_list_view);
        // Both rows must be listed before the first link, so every selection has a target.
        runClockUntil(() -> findText(list, "Washer 1") != null && findText(list, "Dryer 1") != null);

        followLink(controller, "payr://spid=SPID-DRYER-1");
        runClockUntil(() -> selectedAndReady(22001235L));

        main.findViewById(R.id.action_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the type-to-select item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_type_to_select));
        Dialog typeDialog = latestDialog();
        ((EditText) typeDialog.findViewById(R.id.enter_code)).setText("10001");
        typeDialog.findViewById(R.id.button_search).performClick();
        // The number typed is expected to select 22001234, and the dryer selected before must
        // appear in the list again.
        runClockUntil(() -> selectedAndReady(22001234L) && findText(list, "Dryer 1") != null);   // the dryer is listed again

        scanOnMainScreen(main, "SPID-DRYER-1");
        runClockUntil(() -> selectedAndReady(22001235L));

        followLink(controller, "payr://spid=NOPE");   // no machine has it: the selection stays
        // Eight seconds of main-looper time give the unknown link room to act before the unchanged
        // selection is asserted.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(22001235L, CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId());
    }
}
