/*
 * Runs operator servicing on two machines. A collection on the washer uploads its two stored cash
 * sales and is then read back from the server. Firmware updates on the dryer fail while the server
 * fails the checksum or the image request, and succeed once both are served.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;

/** An operator services machines: a collection of the sales kept in the machine, and a firmware update. */
public class DeviceServicingTest extends DeviceTestBase {
    private static final long WASHER = 22001234L;
    private static final long DRYER = 22001235L;

    @Test
    public void collectionUploadsTheCashSalesAndFirmwareUpdateSendsEveryChunk() {
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        MachineStandIn washer = new MachineStandIn(WASHER, 0);
        washer.recordCashSale(150);
        // Two cash sales of 150 and 200 give the progress steps 1/2 and 2/2 and the $3.50 cash
        // total checked below.
        washer.recordCashSale(200);
        MachineStandIn dryer = new MachineStandIn(DRYER, 0);
        dryer.setFirmwareVersion(5);
        scan(washer, dryer);
        // The test waits until both machines have device info from the server before servicing
        // either one.
        waitFor(() -> manager.getPRDevice(WASHER).getDeviceInfo() != null && manager.getPRDevice(DRYER).getDeviceInfo() != null);

        PRServiceConfig config = new PRServiceConfig();
        config.setDoCollection(true);
        config.setBagId("BAG-7");
        manager.connectForServicing(WASHER, PRServiceType.MOBILE_AND_CASH, config);
        waitFor(WASHER, PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_ENDED);
        assertTrue(has(WASHER, PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_STARTED));
        assertTrue(has(WASHER, "progress 1/2") && has(WASHER, "progress 2/2"));
        // Each confirmed record leaves the machine's pending queue, so zero means both records
        // were taken.
        assertEquals(0, washer.getPendingCount());
        PRCollectionList list = apiResult(callback -> CalvaNorSDK.INSTANCE.getApiManager().fetchCollectionList(WASHER, 1, callback));
        PRCollection collection = list.getCollectionAtIndex(0);
        assertEquals("BAG-7", collection.getBagId());
        assertEquals("$3.50", collection.getSales().getCashSales());
        waitFor(WASHER, PRConnectionEvent.DISCONNECTED);

        // The server fails the firmware checksum, then the image: each ends the service as failed.
        server.failRequestsTo("/firmware/checksum");
        manager.connectForServicing(DRYER, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
        waitFor(DRYER, PRServiceError.SERVICE_FAILED);
        // Cleared so the next wait cannot match the SERVICE_FAILED left by the checksum attempt.
        events.clear();
        server.failRequestsTo(".image");
        manager.connectForServicing(DRYER, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
        waitFor(DRYER, PRServiceError.SERVICE_FAILED);
        // null stops the request failures, so the third attempt reaches the server normally.
        server.failRequestsTo(null);
        events.clear();

        // The server assigns version 6 to the dryer: 2816 bytes in 22 chunks of 128.
        manager.connectForServicing(DRYER, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
        waitFor(DRYER, PRConnectionEvent.FIRMWARE_UPDATE_ENDED);
        assertTrue(has(DRYER, PRConnectionEvent.FIRMWARE_UPDATE_STARTED));
        assertTrue(has(DRYER, "progress 22/22"));
        // The machine takes the new version only after the chunks add up to the announced size and
        // pass its CRC32 check.
        assertEquals(6, dryer.getFirmwareVersion());
    }
}
