package com.calvanor.payrangesdk;

import static org.junit.Assert.assertTrue;

import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** An operator sets up a machine's WiFi and sends it the pricing. */
public class DeviceConfigTest extends DeviceTestBase {
    private static final long WASHER = 22001234L;

    @Test
    public void wifiSetupAndPricingTransferAreAckedAndAMachineOutOfRangeIsReported() {
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        // Pricing goes with the machine's own key, a payment authorization: the wallet must cover a wash.
        server.setBalance(StubServer.OPERATOR_EMAIL, "USD", 500);
        MachineStandIn washer = new MachineStandIn(WASHER, 0);
        scanUntilReady(washer);

        manager.connectForServicing(22007777L, PRServiceType.MOBILE_AND_CASH, null);
        assertTrue(has(22007777L, PRServiceError.LOST_DEVICE_ADDRESS));
        manager.connectForWiFiSetup(22007777L, "LaundryNet", "s3cret");   // out of range: nothing to set up

        // The server fails the WiFi message: the setup ends as failed and the link closes.
        server.failRequestsTo("/wifi");
        manager.connectForWiFiSetup(WASHER, "LaundryNet", "s3cret");
        waitFor(WASHER, PRServiceError.SERVICE_FAILED);
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);
        server.failRequestsTo(null);
        events.clear();

        manager.connectForWiFiSetup(WASHER, "LaundryNet", "s3cret");
        waitFor(WASHER, "wifiConfigACK");
        assertTrue(new String(washer.getWifiConfig(), StandardCharsets.US_ASCII).contains("LaundryNet,s3cret"));
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);

        manager.connectForPricingTransfer(WASHER, false);
        waitFor(WASHER, "laundryConfigACK");
        String pricing = new String(washer.getPricingConfig(), StandardCharsets.US_ASCII);
        assertTrue(pricing.startsWith("PRICE," + WASHER + ",") && pricing.endsWith(",150:1800;200:2400"));
    }
}
