package com.calvanor.payrangesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRInternalConnectionState;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.stubs.machine.MachineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MachineStandInTest {
    private static final long DEVICE_ID = 22001234L;

    @Test
    public void scanListsTheMachineAndConnectReachesAuth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PRDeviceManager manager = CalvaNorSDK.INSTANCE.getDeviceManager();

        MachineStandIn machine = new MachineStandIn(DEVICE_ID, 0);
        machine.advertise();
        assertTrue(manager.startScan());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        final PRDevice device = manager.getPRDevice(DEVICE_ID);
        assertNotNull(device);
        assertTrue(manager.getDeviceList().contains(device));
        assertEquals(machine.getAddress(), device.getAddress());

        // What the server's authorization hands over (the body MachineStandIn reads); this test runs without the server.
        device.setDeviceInfo(new PRDeviceInfo(String.valueOf(DEVICE_ID)));
        device.setAuthorization((DEVICE_ID + ",0,500,a1").getBytes(StandardCharsets.US_ASCII));
        manager.connectForTransaction(DEVICE_ID);
        waitFor(() -> device.getInternalConnectionState() == PRInternalConnectionState.AUTHENTICATED);
        assertTrue(machine.isAuthenticated());
        assertTrue(machine.getCommandsReceived().contains("submitAuth"));

        manager.disconnect(DEVICE_ID);
        waitFor(() -> device.getInternalConnectionState() == PRInternalConnectionState.DISCONNECTED);
        assertTrue(machine.getCommandsReceived().contains("can"));
        machine.stopAdvertising();
    }

    /** The key's link runs on a real thread and reports through the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
