/*
 * Checks that the server's authorization, fetched after a scan, sorts machines into pre-connection
 * states by wallet balance and by whether the server knows them.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;

public class DeviceAuthorizeTest extends DeviceTestBase {

    @Test
    public void serverAuthorizationMakesMachinesReadyAndMapsLowBalanceAndRefusal() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // The snack machine costs 1.00, the washer 1.50; 22009999 is not registered.
        server.setBalance(StubServer.DEMO_EMAIL, "USD", 120);
        scan(new MachineStandIn(22001236L, 0), new MachineStandIn(22001234L, 0), new MachineStandIn(22009999L, 0));

        // 120 cents covers the snack machine's 100 but not the washer's 150, so one becomes READY
        // and the other LOW_BALANCE, while the unknown id fails authorization.
        waitFor(() -> has(22001236L, PRPreConnectionState.READY) && has(22001234L, PRPreConnectionState.LOW_BALANCE)
                && has(22009999L, PRPreConnectionState.AUTHORIZATION_FAILED));
        assertNotNull(manager.getPRDevice(22001236L).getAuthorization());
        // A machine left at LOW_BALANCE holds no authorization.
        assertNull(manager.getPRDevice(22001234L).getAuthorization());
    }
}
