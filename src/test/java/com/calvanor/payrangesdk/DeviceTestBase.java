/*
 * Sets up every device test: grants Bluetooth permissions, enables the shadow adapter and installs
 * a listener that turns each SDK callback into a text line in events. It also provides scan and
 * wait helpers built on those lines. Tests drive machines through MachineStandIn and advance the
 * main looper to run scans. They match events by the exact "deviceId WHAT" text, and clearing
 * events between phases keeps a later wait from matching an earlier callback.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.os.Looper;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.stubs.machine.MachineStandIn;

import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the device job tests: the SDK as CalvaNorApp set it up, Bluetooth on, and the app's listener as the
 * activities implement it (the token comes from AccountManager). Every callback is kept in {@link #events} as
 * "deviceId WHAT" (or the scan stop reason alone).
 */
public abstract class DeviceTestBase extends ServerBackedTest {
    /**
     * Filled by Recorder in callback order; tests clear it between phases.
     */
    protected final List<String> events = new ArrayList<>();
    protected PRDeviceManager manager;

    @Before
    public void startDeviceLayer() {
        grantBluetoothPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set before any scan starts, so every callback of the test is recorded.
        CalvaNorSDK.INSTANCE.setListener(new Recorder());
        manager = CalvaNorSDK.INSTANCE.getDeviceManager();
    }

    /** The machines advertise and one scan cycle runs to its end (5.6 s of the main looper's clock). */
    protected void scan(MachineStandIn... machines) {
        for (MachineStandIn machine : machines) {
            machine.advertise();
        }
        // List.remove drops only the first SCAN_ENDED, the one an earlier scan left, so the check
        // after idling sees this cycle's own end.
        events.remove(PRScanStopReason.SCAN_ENDED.name());
        assertTrue(manager.startScan());
        // Six seconds of looper time cover the 5.6 s cycle and run every 500 ms beacon due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(events.contains(PRScanStopReason.SCAN_ENDED.name()));
    }

    /** Scans and waits for the server's authorization to make the machine READY. */
    protected PRDevice scanUntilReady(MachineStandIn machine) {
        scan(machine);
        PRDevice device = manager.getPRDevice(machine.getDeviceId());
        // READY comes only after the server answers, so this waits beyond the end of the scan.
        waitFor(() -> device.getPreConnectionState() == PRPreConnectionState.READY);
        return device;
    }

    /**
     * Matches a whole recorded line built from the string form of what, so an event constant and a
     * text such as "progress 1/2" both match as recorded.
     */
    protected boolean has(long deviceId, Object what) {
        return events.contains(deviceId + " " + what);
    }

    protected void waitFor(long deviceId, Object what) {
        try {
            waitFor(() -> has(deviceId, what));
        } catch (AssertionError e) {
            // Rethrown with the recorded lines, so a timeout shows what did arrive.
            throw new AssertionError("no \"" + deviceId + " " + what + "\" in " + events);
        }
    }

    /**
     * Callbacks with empty bodies leave no line, so no test can wait for them.
     */
    private class Recorder implements PRListener {
        @Override
        public Location getDeviceLocation() {
            return null;
        }

        @Override
        public String getCalvaNorAuthToken() {
            // The token is read on each call, so a sign-in made during the test is picked up.
            return AccountManager.getInstance().getCalvaNorAuthToken();
        }

        @Override
        public String getWalletId() {
            // The wallet key under which the tests set and read balances on the server.
            return "USD";
        }

        @Override
        public void onAllTransactionsUploaded(long deviceId) {
            events.add(deviceId + " noTxn");
        }

        @Override
        public void onBKConnectUpdated(String address, String status) {
        }

        @Override
        public void onConnectionNotification(long deviceId, PRConnectionEvent event) {
            events.add(deviceId + " " + event);
        }

        @Override
        public void onDeviceInfoUpdate(long deviceId) {
        }

        @Override
        public void onError(PRBaseResponse error) {
        }

        @Override
        public void onLaundryConfigAck(long deviceId) {
            events.add(deviceId + " laundryConfigACK");
        }

        @Override
        public void onPreConnectionNotification(long deviceId, PRPreConnectionState state) {
            events.add(deviceId + " " + state);
        }

        @Override
        public void onScanStopped(PRScanStopReason reason, List<PRDevice> devices) {
            // Only the reason, with no device id, which is the form scan looks for.
            events.add(reason.name());
        }

        @Override
        public void onServiceError(long deviceId, PRServiceError error, String message) {
            events.add(deviceId + " " + error);
        }

        @Override
        public void onServiceProgress(long deviceId, PRServiceType serviceType, int progress, int max) {
            // Recorded as, for example, "22001234 progress 1/2", the form tests match.
            events.add(deviceId + " progress " + progress + "/" + max);
        }

        @Override
        public void onTransactionUploaded(long deviceId, String txnId, String partnerUserId, boolean isUpperMachine) {
            events.add(deviceId + " uploaded");
        }

        @Override
        public void onWiFiConfigAck(long deviceId) {
            events.add(deviceId + " wifiConfigACK");
        }
    }
}
