/*
 * Runs three transaction sessions on one washer: a paid vend that lowers the wallet, then a failed
 * vend and a cancelled session that leave it unchanged. A cash sale recorded before the scan has
 * to be uploaded inside the first session before the vend.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRInternalConnectionState;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;

public class DevicePaymentTest extends DeviceTestBase {
    private static final long WASHER = 22001234L;

    @Test
    public void payingAMachineChargesTheWalletAndFailureOrCancelDoNot() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long balance = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        MachineStandIn washer = new MachineStandIn(WASHER, 0);
        // The pending cash record sets the upload flag in the washer's advert, so hasTxnsToUpload
        // is expected to be true after the scan.
        washer.recordCashSale(200);
        PRDevice device = scanUntilReady(washer);
        assertTrue(device.hasTxnsToUpload());

        manager.connectForTransaction(WASHER);
        // The sale made offline goes up first, then the person starts the wash.
        waitFor(() -> washer.isAuthenticated() && washer.getPendingCount() == 0);
        assertTrue(has(WASHER, PRConnectionEvent.CONNECTION_SUCCESS));
        // vend returns false unless the session is authenticated and 150 is within the credit the
        // authorization granted.
        assertTrue(washer.vend(150));
        waitFor(WASHER, PRConnectionEvent.TRANSACTION_SUCCESSFUL);
        // Only the 150 vend is charged; the 200 cash sale uploaded earlier does not touch the
        // wallet.
        assertEquals(balance - 150, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);

        events.clear();
        manager.connectForTransaction(WASHER);
        waitFor(washer::isAuthenticated);
        assertTrue(washer.failVend(150));
        waitFor(WASHER, PRConnectionEvent.TRANSACTION_FAILED);
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);

        events.clear();
        manager.connectForTransaction(WASHER);
        waitFor(() -> device.getInternalConnectionState() == PRInternalConnectionState.AUTHENTICATED);
        manager.disconnect(WASHER);
        waitFor(WASHER, PRConnectionEvent.CONNECTION_CANCELLED);
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);
        // Still exactly 150 below the start, so neither the failed vend nor the cancelled session
        // was charged.
        assertEquals(balance - 150, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));
    }
}
