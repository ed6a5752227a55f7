/*
 * Two-way contract between the SDK and its host app. The SDK calls the three getters whenever it
 * needs the location, token or wallet id, and the on-methods push scan, connection, service,
 * upload and config events, most of them keyed by the numeric device id.
 */
package com.calvanor.payrangesdk.listeners;

import android.location.Location;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.List;

/**
 * What the app gives the SDK (location, auth token, wallet) and hears back from it.
 */
public interface PRListener {

    Location getDeviceLocation();

    String getCalvaNorAuthToken();

    String getWalletId();

    void onAllTransactionsUploaded(long deviceId);

    /**
     * Keyed by an address string, not by device id.
     */
    void onBKConnectUpdated(String address, String status);

    /**
     * Helper.isCardConnected treats this event as connected only for CONNECTING and
     * CONNECTION_SUCCESS.
     */
    void onConnectionNotification(long deviceId, PRConnectionEvent event);

    void onDeviceInfoUpdate(long deviceId);

    void onError(PRBaseResponse error);

    void onLaundryConfigAck(long deviceId);

    void onPreConnectionNotification(long deviceId, PRPreConnectionState state);

    void onScanStopped(PRScanStopReason reason, List<PRDevice> devices);

    void onServiceError(long deviceId, PRServiceError error, String message);

    void onServiceProgress(long deviceId, PRServiceType serviceType, int progress, int max);

    void onTransactionUploaded(long deviceId, String txnId, String partnerUserId, boolean isUpperMachine);

    void onWiFiConfigAck(long deviceId);
}
