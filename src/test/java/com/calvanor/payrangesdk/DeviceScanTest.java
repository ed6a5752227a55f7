/*
 * Runs scans while pushing the main looper's clock forward. It checks that a machine whose beacon
 * stops is first reported as STOPPED_BROADCASTING and kept in the list. On a later scan that
 * machine is removed from the manager's list.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.stubs.machine.MachineStandIn;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The device list's clock (lastSeen) runs on the main looper's clock here, so minutes pass in a moment. */
@Config(instrumentedPackages = {"com.calvanor.payrangesdk.PRDeviceManager", "com.calvanor.payrangesdk.core.PRDevice"})
public class DeviceScanTest extends DeviceTestBase {

    @Test
    public void scanListsMachinesInRangeAndDropsOneThatStopsBroadcasting() {
        MachineStandIn washer = new MachineStandIn(22001234L, 0);
        MachineStandIn dryer = new MachineStandIn(22001235L, 0);
        scan(washer, dryer);
        assertEquals(2, manager.getDevicesCount());
        assertEquals(dryer.getAddress(), manager.getPRDevice(22001235L).getAddress());

        dryer.stopAdvertising();
        // After 61 s with no dryer beacon, the next scan marks the dryer, but the device count
        // stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        scan();
        assertTrue(has(22001235L, PRPreConnectionState.STOPPED_BROADCASTING));
        assertEquals(2, manager.getDevicesCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        scan();
        assertNull(manager.getPRDevice(22001235L));
        assertEquals(1, manager.getDevicesCount());
        // The washer's beacon posts itself again on the main looper every 500 ms until it is
        // stopped.
        washer.stopAdvertising();
    }
}
