package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tool on a locked shelf is rented from its screen: the receipt is scanned first, then the shelf opens. */
@Config(qualifiers = "w360dp-h640dp")
public class DeviceTxnTest extends ServerBackedTest {

    @Test
    public void aLockedToolIsUnlockedAfterItsReceiptIsScanned() {
        grantBluetoothAndLocationPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MachineStandIn drill = new MachineStandIn(22001240L, 9);
        drill.setFlags(4 | 0x8000);   // ready, tool locked
        drill.advertise();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // The balance is read before anything is bought so the last check can expect exactly 500
        // less; balances are in cents, so this is a $5.00 sale.
        long before = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        CalvanorActivity main = launchMainScreen();
        tapMachineRow(main, "Drill 20V");

        // Robolectric only records the intent the main screen started, so the tool screen is built
        // by hand from that same intent.
        DeviceTxnActivity tool = Robolectric.buildActivity(DeviceTxnActivity.class, nextStarted(main, DeviceTxnActivity.class)).setup().get();
        TextView status = tool.findViewById(R.id.device_status_title);
        // Before the receipt is scanned, the locked tool shows as not activated.
        assertEquals("Not Activated", status.getText().toString());
        tool.findViewById(R.id.dvc_status_container).performClick();
        Intent scan = nextStarted(tool, ScannerActivity.class);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        scanner.handleResult(new Result("RCPT-0001", null, null, BarcodeFormat.CODE_128));
        // The scanner's result code and data are handed back to the tool screen by hand, as
        // Robolectric delivers no activity results on its own.
        shadowOf(tool).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        runClockUntil(drill::isAuthenticated);
        drill.vend(500);
        // Dropping 0x8000 leaves only the ready flag 4.
        drill.setFlags(4);   // the shelf lets the tool go
        // Both settle asynchronously, so the clock runs until the status reads Unlocked and the
        // server balance is exactly 500 cents lower.
        runClockUntil(() -> "Unlocked".contentEquals(status.getText())
                && server.balanceOf(StubServer.DEMO_EMAIL, "USD") == before - 500);
    }
}
