/*
 * Runs Bluetooth discovery of nearby keys, gets their authorizations and device info from the
 * server API, and drives one BluKey connection at a time through transactions, servicing (firmware
 * updates, collections), WiFi setup and pricing transfer. A scan starts in startScanCycle; its
 * timeout runs processDevices, which passes candidate devices to bulkAuthorize, and the batch
 * result reaches each device through applyDeviceAuth and the listener. A connect call fetches an
 * authorization and calls connectToDevice; BluKey then calls back onBluKeyConnected and
 * onBluKeyStateReady, which submit the token. The inner BluKeyResponseListener dispatches each
 * reply by the device's internal state. The steps share mutable fields: bleStatus, serviceInfo,
 * wifiSsid, pricingTransferMode, the pending devices, the cached deviceAuthsById and the static
 * firmwareImage. A separate set of concurrent maps tracks BK-connect nodes by MAC address.
 */
package com.calvanor.payrangesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.core.PRServiceInfo;
import com.calvanor.payrangesdk.core.ble.BLEScan;
import com.calvanor.payrangesdk.core.ble.BluKey;
import com.calvanor.payrangesdk.core.ble.BluKeyMessageEncoder;
import com.calvanor.payrangesdk.core.ble.FirmwareImage;
import com.calvanor.payrangesdk.core.ble.PRBleNetConnection;
import com.calvanor.payrangesdk.core.ble.PRDeviceList;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRInternalConnectionState;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRDeviceInternalListener;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRBatchDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRDebugDataResponse;
import com.calvanor.payrangesdk.models.PRDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRDeviceAuth;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRFWManageMsg;
import com.calvanor.payrangesdk.models.PRFirmwareChecksumResponse;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PROfflineTransactions;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRTransactionUploadResponse;
import com.calvanor.payrangesdk.models.PRTxnMessageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class for all device related interactions
 * Entry points for discoverability
 * startScan()
 * stopScan()
 * <p>
 * PRDevice related calls hang off from {@link PRDeviceManager#getDeviceList()}
 * <p>
 * connectForTransaction()
 * disconnect()
 * setCreditHash()
 * setOfferId()
 * reauthorizeAllDevices()
 * forceAuthNow()
 * <p>
 * connectForServicing()
 * <p>
 * connectForWiFiSetup()
 * <p>
 * initiatePricingTransfer()
 */
public class PRDeviceManager implements BluKey.BluKeyConnectionListener {


    private static final String logTagScan = "BLEScan";
    private static final String logTagBleConnection = "BLE_CONNECTION";
    private static final String logTagServiceConnection = "SERVICE_CONNECTION";
    /**
     * Fixed once in the static block below: 5600 ms from Android N (API 24) upward and 2000 ms
     * below it. It is used only when stopListeningOnScanEnd is false; otherwise the scan timeout
     * is a fixed 2000 ms.
     */
    private static final long scanPeriodMs;
    /**
     * 3 * 60 * 1000 = 180000 ms. processDevices and removeOfflineDevice compare lastSeen plus this
     * value against the current time to decide removal.
     */
    private static final long deviceRemovalTimeoutMs = 3 * 60 * 1000L; // if not seen within this timeout
    /**
     * 60000 ms. In processDevices, a device that is not stale but unseen for longer than this, and
     * whose canStopBroadCasting() is true, is switched to STOPPED_BROADCASTING.
     */
    private static final long broadcastStopTimeoutMs = 60 * 1000L;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scanPeriodMs = 5600L;
        } else {
            scanPeriodMs = 2000;
        }
    }

    /**
     * Static, so it is shared by all instances. startFirmwareUpdate sets it, handleFwChunkRequest
     * reads chunks from it and ignores requests while it is null, and resetFirmwareState clears it
     * on every connectToDevice.
     */
    private static FirmwareImage firmwareImage = null;
    /**
     * When true, a scan cycle ends after 2000 ms by going to SCANNING_AND_NOT_LISTENING, so the
     * radio scan keeps running. The next startScanCycle then only resumes listening and does not
     * start a new scan.
     */
    private final boolean stopListeningOnScanEnd;
    private PRApiManager apiManager;
    private Context context;
    private BLEScan bleScan;
    private BluKey bluKey;
    /**
     * Replaced with a new instance on each connectToDevice. sendToBluKey drops messages while it
     * is null, and initiatePricingTransfer needs it to exist.
     */
    private BluKeyResponseListener bluKeyResponseListener;
    private PRListener listener;
    private Handler scanHandler = null;
    private Runnable scanTimeoutTask;
    private PRConfig config;
    private PRAppBleStatus bleStatus;
    /**
     * Set by the VendSuccess, VendFailure and VendCancel replies. setInternalState reads it when
     * TRANSACTION_COMPLETED is reached, to pick the transaction event. It is reset to null on each
     * connect.
     */
    private TransactionCompletedStatus transactionStatus;
    private boolean isUpperMachine;
    /**
     * Non-null marks a service connection; isServiceConnection tests only this. Many branches in
     * the response handling read it, and clearServiceInfo or notifyServiceError set it back to
     * null.
     */
    private PRServiceInfo serviceInfo;
    /**
     * pricingTransferMode, then a non-empty wifiSsid, choose the path taken after a successful
     * authACK in handleAuthTokenResponse. A config message is sent before the auth token only when
     * both are unset.
     */
    private boolean pricingTransferMode;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Both pending devices are set after authentication and used on the next noTxn reply. Pricing
     * or firmware work therefore starts only after the key reports no transactions left to upload.
     */
    private PRDevice pendingFirmwareDevice = null;
    private PRDevice pendingPricingDevice = null;
    /**
     * Set to the service auth key for pro devices in fetchAuthAndConnect. fetchFirmware and
     * fetchPricing use it instead of the device key when it is above 0. clear and clearServiceInfo
     * reset it to 0.
     */
    private long overrideAuthKey = 0;

    /**
     * bulkAuthorize always re-requests authorization for the device with this id, even when a
     * cached result exists. 0 means no device is current.
     */
    private long currentDeviceId;
    private boolean localContentEnabled;
    /**
     * Set to REFRESH_IN_PROGRESS by refresh and back to REFRESH_DONE by a task posted 4000 ms
     * later. A refresh call during that window returns false.
     */
    private PRRefreshStatus refreshStatus;
    /**
     * Order matters here. The scanner is created with this manager and the internal device
     * listener, and BluKey is created with this class as its connection listener.
     * resetBKConnectMaps runs last, so the tracking maps exist before any node updates arrive.
     * bleStatus starts as IDLE, which startScanCycle accepts.
     */
    PRDeviceManager(Context context, PRApiManager apiManager, PRConfig config, PRListener listener) {
        this.context = context;
        this.currentDeviceId = 0;
        this.localContentEnabled = false;
        this.refreshStatus = PRRefreshStatus.REFRESH_DONE;
        this.listener = listener;
        this.apiManager = apiManager;
        this.config = config;
        this.bleScan = BLEScan.getInstance(context, this);
        bleScan.initialize(config.isRecycleBluetoothOnStart(), createDeviceListener());
        this.bleStatus = PRAppBleStatus.IDLE;
        bluKey = new BluKey(context, this);
        // The Handler is bound to the main looper. BluKey sends, the delayed BK-connect cleanup,
        // the refresh steps and the base-firmware restart all run on the main thread through it.
        mainHandler = new Handler(context.getMainLooper());
        stopListeningOnScanEnd = config.isStopListeningOnScanCycleEnd();
        deviceAuthsById = new HashMap<>();

        resetBKConnectMaps();
    }

    private Handler mainHandler;

    /*
     *
     *  BluKey Callbacks
     *
     */

    private static final long invalidAuthKey = -1; // marks that no auth key could be determined
    /**
     * A one-shot latch in the internal listener's onPreConnectionNotification. Only the first
     * device seen without info triggers a single-device bulkAuthorize until clear or refresh
     * resets the flag.
     */
    private boolean deviceInfoRequested = false;
    /**
     * A cache of batch results keyed by the device id as a decimal string. It can hold null values
     * when the server omits a device, and applyBatchAuthResults checks for that. An entry is
     * removed when a transaction completes, or when an offer transaction by the current user is
     * uploaded.
     */
    private Map<String, PRDeviceAndAuth> deviceAuthsById = null;

    /**
     * Translates a BluKey link change into bleStatus and the device's internal state. A connect
     * only counts while bleStatus is CONNECTING; a connect report in any other status leaves
     * bleStatus unchanged. A disconnect always ends in DISCONNECTED and clears all authorizations.
     */
    @Override
    public void onBluKeyConnected(boolean isConnected, BluetoothDevice bluetoothDevice) {
        PRAppBleStatus prevBleStatus = this.bleStatus;

        if (PRLog.ENABLE_LOGS) {
            logConnection("onBluKeyConnected oldStatus: " + prevBleStatus + " isConnected: " + isConnected);
        }

        // A report with no BluetoothDevice cannot be tied to a device. BluKey is reset and the
        // status forced to DISCONNECTED, and no listener event is sent.
        if (bluetoothDevice == null) {
            if (PRLog.ENABLE_LOGS) {
                if (isConnected) {
                    logConnection("Orphan Connect Message");
                } else {
                    logConnection("Orphan Disconnect Message");
                }
            }
            bluKey.reset();
            this.bleStatus = PRAppBleStatus.DISCONNECTED;
            return;
        }

        PRDevice device = this.bleScan.findPRDeviceByAddress(bluetoothDevice.getAddress());
        if (PRAppBleStatus.CONNECTING.equals(prevBleStatus) && isConnected) {
            this.bleStatus = PRAppBleStatus.CONNECTED;

        } else if (!isConnected) {
            // A disconnect while still CONNECTING means the link never came up. The device gets
            // CONNECTION_ERROR before the generic DISCONNECTED state below.
            if (PRAppBleStatus.CONNECTING.equals(prevBleStatus)) {
                if (device != null) {
                    notifyDeviceConnectionEvent(device, PRConnectionEvent.CONNECTION_ERROR);
                }
            }
            this.bleStatus = PRAppBleStatus.DISCONNECTED;
        }

        // Runs before the device state is updated, so service outcome events reach the listener
        // before the DISCONNECTED event for the same link.
        handleServiceConnectionResult(isConnected);

        // The DISCONNECTING branch is reached only when a connect report arrives while bleStatus
        // is already DISCONNECTING. The status was then not CONNECTING, so it stayed unchanged
        // above.
        if (device != null) {
            if (PRAppBleStatus.CONNECTED.equals(bleStatus)) {
                setInternalState(device, PRInternalConnectionState.CONNECTED);
            } else if (PRAppBleStatus.DISCONNECTING.equals(bleStatus)) {
                setInternalState(device, PRInternalConnectionState.DISCONNECTING);
            } else if (PRAppBleStatus.DISCONNECTED.equals(bleStatus)) {
                setInternalState(device, PRInternalConnectionState.DISCONNECTED);
                clearAuthorizations();
            }
        } else {
            if (PRLog.ENABLE_LOGS) {
                logConnection("Cannot identify PRDevice from BluetoothDevice address and connection status was " + (bleStatus.equals(PRAppBleStatus.DISCONNECTED) ? "Disconnected" : "Connected"));
            }
            // The link cannot be tied to any listed device. A live link is closed through BluKey,
            // and onBluKeyConnected comes back with isConnected false to finish the cleanup.
            if (PRAppBleStatus.CONNECTED.equals(bleStatus)) {
                this.bleStatus = PRAppBleStatus.DISCONNECTING;
                bluKey.disconnect();
            } else {
                this.bleStatus = PRAppBleStatus.DISCONNECTED;
                clearAuthorizations();
            }
        }


    }

    /**
     * Only acts while a service connection is active. A connect marks serviceInfo as successfully
     * connected. A disconnect picks the outcome: a timeout if it never connected, completion
     * events on success, or an error, except after a base firmware update, which schedules a
     * restart.
     */
    private void handleServiceConnectionResult(boolean isConnected) {
        if (isServiceConnection()) {
            if (!isConnected) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("Disconnected from Servicing");
                }
                // Kept as a final local so the collection callback and the delayed restart still
                // have the id after serviceInfo has been cleared.
                final long deviceId = this.serviceInfo.getDeviceId();
                if (!this.serviceInfo.hasSuccessfullyConnected()) {
                    if (PRLog.ENABLE_LOGS) {
                        logConnection("Couldn't Connect to Blukey for Servicing");
                    }
                    notifyServiceError(this.serviceInfo.getDeviceId(), PRServiceError.CONNECTION_TIMEOUT);
                } else if (this.serviceInfo.isServiceSuccess()) {
                    if (PRLog.ENABLE_LOGS) {
                        logConnection("service is successful");
                    }
                    if (this.serviceInfo.isFirmwareService()) {
                        notifyConnectionEvent(deviceId, PRConnectionEvent.FIRMWARE_UPDATE_ENDED);
                    } else if (this.serviceInfo.isCollectionService()) {
                        // A successful collection is closed on the server with the progress count
                        // and whether firmware was updated. Only after the server answers is the
                        // end event sent and the device set to DISCONNECTED; a failure becomes
                        // END_COLLECTION_FAILED.
                        apiManager.endCollectionService(this.serviceInfo.getServiceId(), this.serviceInfo.getProgressCount(),
                                this.serviceInfo.isFirmwareUpdated(), new PRApiResultCallback<PRCollection>() {
                            @Override
                            public void onResponse(PRCollection collection) {
                                notifyConnectionEvent(deviceId, PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_ENDED);
                                setInternalStateById(deviceId, PRInternalConnectionState.DISCONNECTED);
                            }

                            @Override
                            public void onError(PRBaseResponse error) {
                                notifyServiceError(serviceInfo.getDeviceId(), PRServiceError.END_COLLECTION_FAILED);
                            }
                        });
                    } else {
                        notifyConnectionEvent(this.serviceInfo.getDeviceId(), PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_ENDED);
                    }
                } else {
                    if (PRLog.ENABLE_LOGS) {
                        logConnection("service failed");
                    }
                    if (!this.serviceInfo.hasSuccessfullyConnected()) {
                        notifyServiceError(this.serviceInfo.getDeviceId(), PRServiceError.CONNECTION_TIMEOUT);
                    } else if (this.serviceInfo.isBaseFWUpdateRequired() && this.serviceInfo.isFirmwareUpdated()) {
                        final PRServiceInfo pausedServiceInfo = this.serviceInfo;
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (PRLog.ENABLE_LOGS) {
                                    logConnection("Restarting the Collections after Base Firmware Update.");
                                }
                                serviceInfo = pausedServiceInfo;
                                if (PRLog.ENABLE_LOGS) {
                                    logConnection("replaced the serviceInfo instance with old value");
                                }
                                // collectionConfig is null, so no new collection is started.
                                // connectForServicing keeps this paused serviceInfo because it
                                // matches the device id, and it already has a service id.
                                connectForServicing(deviceId, pausedServiceInfo.getServiceType(), null);
                            }
                        }, 59000L);
                        this.serviceInfo.setBaseFWUpdateRequired(false);
                        notifyConnectionEvent(deviceId, PRConnectionEvent.BASE_FIRMWARE_UPDATED_FOR_COLLECTION);
                    } else {
                        notifyServiceError(this.serviceInfo.getDeviceId(), PRServiceError.SERVICE_FAILED);
                    }
                }
            } else {
                // Recorded so that a later disconnect is judged as success or failure rather than
                // as a connection timeout.
                this.serviceInfo.setSuccessfullyConnected(true);
                if (PRLog.ENABLE_LOGS) {
                    logConnection("Successfully Connected for Servicing");
                }
            }
        }
    }

    /**
     * Status "3" marks the node as rebooting. After 5000 ms a cleanup task removes its tracking
     * entries and reports REMOVED, so a reappearing node is tracked as new.
     */
    private void markBKConnectRebooting(final String macAddress) {

        this.bkConnectStatuses.put(macAddress, "3"); // Rebooting
        this.listener.onBKConnectUpdated(macAddress, "REBOOTING");

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // clean up after the device rebooted
                String deviceName = null;
                // Looks for an entry whose value is this MAC under a different key, and removes
                // that key's status too. If several match, the last one iterated wins.
                for (Iterator<Map.Entry<String, String>> it = bkConnectMacAddresses.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    if (entry.getValue().equals(macAddress) && !entry.getKey().equals(macAddress)) {
                        deviceName = entry.getKey();
                    }
                }

                bluetoothDevicesByNode.remove(macAddress);
                bkConnectStatuses.remove(macAddress);
                if (deviceName != null) {
                    bkConnectStatuses.remove(deviceName);
                }

                bkConnectMacAddresses.remove(macAddress);

                // The counter key uses node 0, the value that updateNodeTracking passes to
                // updateHostTracking.
                bkConnectCounters.remove(macAddress + "_" + 0);

                // Removed from the Map
                PRDeviceManager.this.listener.onBKConnectUpdated(macAddress, "REMOVED");
            }
        }, 5 * 1000);

    }

    /**
     * Called when the BluKey link can take messages. A device with no authorization or no info is
     * (re)authorized first. Otherwise a server config message is sent first when present and no
     * WiFi or pricing session is active, and its tcACK leads to submitAuthorization. In all other
     * cases the auth token is submitted at once.
     */
    @Override
    public void onBluKeyStateReady(BluetoothDevice bluetoothDevice, boolean isReady) {

        if (bluetoothDevice != null) {
            PRDevice device = this.bleScan.findPRDeviceByAddress(bluetoothDevice.getAddress());
            if (device != null && isReady) {
                if (device.getAuthorization() == null || device.getDeviceInfo() == null) {
                    // Switching to REAUTHORIZING makes authorizeDevice skip the AUTHORIZING
                    // pre-state and submit the token as soon as the server answers.
                    if (device.getInternalConnectionState() != null && (device.getInternalConnectionState().equals(PRInternalConnectionState.CONNECTING) || device.getInternalConnectionState().equals(PRInternalConnectionState.CONNECTED))) {
                        setInternalState(device, PRInternalConnectionState.REAUTHORIZING);
                    }
                    authorizeDevice(device);
                } else {
                    String configMsg = device.getDeviceInfo().getConfigMsg();
                    if (!TextUtils.isEmpty(configMsg) && TextUtils.isEmpty(wifiSsid) && !pricingTransferMode) {
                        setInternalState(device, PRInternalConnectionState.CONFIG_MSG_SUBMITTED);
                        // The config message text is decoded to bytes and wrapped as a
                        // transaction-complete message. The "tc" tag is one that
                        // shouldSendToBluKey answers false for.
                        byte[] message = BluKeyMessageEncoder.getTransactionCompleteMessage(BluKeyMessageEncoder.decodeMessageToBK(configMsg));
                        sendToBluKey(message, device, "tc");

                    } else {
                        submitAuthorization(device);
                    }
                }
            }
        }
    }

    /**
     * Submits the token only from CONNECTED, REAUTHORIZING or CONFIG_MSG_SUBMITTED; any other
     * state does nothing. The state becomes AUTH_TOKEN_SUBMITTED before sending, so the reply is
     * routed to handleAuthTokenResponse.
     */
    private void submitAuthorization(PRDevice device) {
        if (PRLog.ENABLE_LOGS) {
            logConnection("submitAuthorization - current internal state is " + device.getInternalConnectionState());
        }
        if (device != null && (PRInternalConnectionState.CONNECTED.equals(device.getInternalConnectionState()) || PRInternalConnectionState.REAUTHORIZING.equals(device.getInternalConnectionState()) || PRInternalConnectionState.CONFIG_MSG_SUBMITTED.equals(device.getInternalConnectionState()))) {


            if (device.getAuthorization() != null) {
                setInternalState(device, PRInternalConnectionState.AUTH_TOKEN_SUBMITTED);

                byte[] authMessage = BluKeyMessageEncoder.getSubmitAuthMessage(device.getAuthorization());

                if (PRLog.ENABLE_LOGS) {
                    logConnection("Submitting AuthToken Message " + authMessage);
                }
                sendToBluKey(authMessage, device, "\nsubmitAuth");

            } else {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("Authorization was empty, so requesting authorization.");
                }
                // authorizeDevice submits again on its response only when the state is
                // REAUTHORIZING. From CONNECTED or CONFIG_MSG_SUBMITTED it only sets READY.
                authorizeDevice(device);
            }
        }
    }

    @Override
    public void onBluKeyLog(BluetoothDevice bluetoothDevice, String message, String data) {

        Map<String, String> customDimensionValues = new HashMap<>();
        customDimensionValues.put("user", "");
        customDimensionValues.put("log", data);

        if (bluetoothDevice != null) {
            PRDevice device = this.bleScan.findPRDeviceByAddress(bluetoothDevice.getAddress());

            if (device != null) {
                customDimensionValues.put("device", String.valueOf(device.getDeviceId()));
                if (device.getDeviceInfo() != null) {
                    customDimensionValues.put("firmware", String.valueOf(device.getDeviceInfo().getFirmwareVersion()));
                }
                if (device.getAuthorization() != null) {
                    customDimensionValues.put("authorization", BluKeyMessageEncoder.encodeMessageFromBK(device.getAuthorization()));

                }
            }
        }

        this.apiManager.trackError("BRSP", message, "2.0", customDimensionValues, null);

    }

    /**
     * Looks the device up by id and forwards to notifyDeviceConnectionEvent, which uses the device
     * without a null check.
     */
    private void notifyConnectionEvent(long deviceId, PRConnectionEvent connectionEvent) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        notifyDeviceConnectionEvent(device, connectionEvent);
    }

    /**
     * The event is stored on the device even when no listener is set, so getPRDevice callers can
     * read the last event.
     */
    private void notifyDeviceConnectionEvent(PRDevice device, PRConnectionEvent connectionEvent) {
        device.setConnectionState(connectionEvent);

        if (this.listener != null) {
            // Cleared before the listener runs, as the listener may start the next service.
            if (PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_ENDED.equals(connectionEvent) || PRConnectionEvent.FIRMWARE_UPDATE_ENDED.equals(connectionEvent)) {
                this.clearServiceInfo(); // to reset the service flag
            }
            this.listener.onConnectionNotification(device.getDeviceId(), connectionEvent);
        }
    }

    /**
     * Applies one cached batch entry. An error maps to a pre-connection state; an authorization is
     * decoded and stored, and READY follows unless the device is DISABLED; an entry with neither
     * becomes READY. Valid device info is then stored, and the first offer marked for pre-auth
     * sets the offer id and starts an authorization. The keypad type is updated in every case.
     */
    private void applyDeviceAuth(PRDeviceAndAuth deviceAndAuth, PRDevice device) {
        PRPreConnectionState preConnectionState = null;
        PRDeviceAuth deviceAuth = deviceAndAuth.getDeviceAuth();
        if (deviceAuth != null) {
            if (deviceAuth.hasError()) {
                preConnectionState = mapErrorToPreConnectionState(device, deviceAuth);

            } else if (deviceAuth.getAuthorization() != null) {
                device.setAuthorization(BluKeyMessageEncoder.decodeMessageToBK(deviceAuth.getAuthorization()));
                if (!PRPreConnectionState.DISABLED.equals(device.getPreConnectionState())) {
                    preConnectionState = PRPreConnectionState.READY;
                }
            } else if (deviceAuth.hasError()) {
                preConnectionState = mapErrorToPreConnectionState(device, deviceAuth);
            } else {
                setPreConnectionState(device, PRPreConnectionState.READY);
            }

            if (preConnectionState != null) {
                setPreConnectionState(device, preConnectionState);
            }
        }

        PRDeviceInfo deviceInfo = deviceAndAuth.getDeviceInfo();
        if (deviceInfo != null && !deviceInfo.hasError()) {

            device.setDeviceInfo(deviceInfo);

            // Only the first offer with shouldPreAuth() is used, because the loop breaks after
            // starting its authorization.
            if (deviceInfo.getOffers() != null && deviceInfo.getOffers().size() > 0) {
                for (PROffer offer : deviceInfo.getOffers()) {
                    if (offer.shouldPreAuth()) {
                        device.setOfferId(offer.getId());
                        authorizeDevice(device);
                        break;
                    }
                }
            }

            if (this.listener != null) {
                this.listener.onDeviceInfoUpdate(device.getDeviceId());
            }
        }

        device.updateServerKeypadType(deviceAndAuth.getKeypadType());
    }

    private void setInternalStateById(long deviceId, PRInternalConnectionState connectionState) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        setInternalState(device, connectionState);
    }

    /**
     * Stores the new internal state and maps it to a listener event. Closing states then end the
     * link: CANCELLED gives CONNECTION_CANCELLED and calls closeDeviceConnection. States not
     * listed in the switch, such as REAUTHORIZING, AUTH_TOKEN_SUBMITTED, CANCEL_SENT,
     * CONFIG_MSG_SUBMITTED and TRANSACTION_COMPLETED_ACK_AWAITED, are only stored.
     */
    private void setInternalState(PRDevice device, PRInternalConnectionState connectionState) {
        if (device != null) {
            // Stored before the switch because sendItemSelectionIfNeeded and sendTLKeysIfNeeded
            // send only when the device is already AUTHENTICATED.
            device.setInternalConnectionState(connectionState);

            PRConnectionEvent connEvent = null;
            boolean closeConnection = false;

            switch (connectionState) {
                case CONNECTING:
                    connEvent = PRConnectionEvent.CONNECTING;
                    break;
                case CONNECTED:
                    connEvent = PRConnectionEvent.CONNECTION_SUCCESS;
                    device.setConnectedTime();
                    break;
                case AUTHENTICATED:
                    sendItemSelectionIfNeeded(device.getDeviceId());
                    sendTLKeysIfNeeded(device.getDeviceId());
                    break;
                case TRANSACTION_COMPLETED:
                    closeConnection = true;
                    // transactionStatus comes from the last Vend reply, so TRANSACTION_COMPLETED
                    // must follow one of VendSuccess, VendFailure or VendCancel.
                    switch (transactionStatus) {
                        case SUCCESS:
                            connEvent = PRConnectionEvent.TRANSACTION_SUCCESSFUL;
                            break;
                        case FAILURE:
                            connEvent = PRConnectionEvent.TRANSACTION_FAILED;
                            break;
                        case CANCELED:
                            connEvent = PRConnectionEvent.TRANSACTION_CANCELLED;
                            break;
                    }
                    // since after each transaction the auth gets used up so deviceAuth to be saved for previous one should be removed
                    deviceAuthsById.remove(String.valueOf(device.getDeviceId()));
                    device.setPaymentToken(null);

                    break;
                case CANCELLED:
                    connEvent = PRConnectionEvent.CONNECTION_CANCELLED;
                    closeConnection = true;
                    break;
                case DISCONNECTING:
                    connEvent = PRConnectionEvent.DISCONNECTING;
                    break;
                case DISCONNECTED:
                    connEvent = PRConnectionEvent.DISCONNECTED;
                    break;
                case CONNECTION_ERROR:
                    closeConnection = true;
                    connEvent = PRConnectionEvent.CONNECTION_ERROR;
                    break;
                case TRANSACTION_ERROR:
                    connEvent = PRConnectionEvent.TRANSACTION_ERROR;
                    break;
                // No event is sent here. The callers that reach AUTHENTICATION_FAILED send their
                // own event, such as insufficient balance or invalid authorization, just before.
                case AUTHENTICATION_FAILED:
                    closeConnection = true;
                    break;
            }

            // The event goes out before the connection is closed. The listener therefore sees, for
            // example, CONNECTION_ERROR before the DISCONNECTING event that closeDeviceConnection
            // produces.
            if (connEvent != null) {
                notifyDeviceConnectionEvent(device, connEvent);
            }

            if (closeConnection) {
                closeDeviceConnection(device.getDeviceId());
            }
        }
    }

    private void setPreConnectionStateById(long deviceId, PRPreConnectionState state) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        setPreConnectionState(device, state);
    }

    /**
     * Ignores an unknown (null) device, and otherwise stores the state and forwards it to the
     * listener.
     */
    private void setPreConnectionState(PRDevice device, PRPreConnectionState state) {
        if (device != null) {
            device.setPreConnectionState(state);
            if (this.listener != null) {
                this.listener.onPreConnectionNotification(device.getDeviceId(), state);
            }
        }
    }

    /**
     * Reports the error and ends the service session by clearing serviceInfo, the WiFi
     * credentials, pricing mode and the upper-machine flag. The message is always "Unknown". The
     * fields are reset only when a listener is set.
     */
    private void notifyServiceError(long deviceId, PRServiceError error) {
        if (this.listener != null) {
            this.listener.onServiceError(deviceId, error, "Unknown");
            this.serviceInfo = null;
            this.wifiSsid = null;
            this.wifiPassword = null;
            this.pricingTransferMode = false;
            this.isUpperMachine = false;
        }
    }

    /**
     * Maps a server status code to a pre-connection state, with AUTHORIZATION_FAILED for any code
     * not listed. For example, 202 and 203 both give LOW_BALANCE. 333 also stores the response
     * reason on the device as its auth error. The local code -102 falls to the default.
     */
    private PRPreConnectionState mapErrorToPreConnectionState(PRDevice device, PRBaseResponse response) {
        PRPreConnectionState state;
        switch (response.getStatusCode()) {
            case 202:
            case 203:
                state = PRPreConnectionState.LOW_BALANCE;
                break;
            case 221:
                state = PRPreConnectionState.DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY;
                break;
            case 269:
                state = PRPreConnectionState.DEVICE_OFFER_COMMENT_NEEDED;
                break;
            case 302:
                state = PRPreConnectionState.AUTHORIZATION_MISMATCH;
                break;
            case 304:
                state = PRPreConnectionState.DEVICE_NOT_CONFIGURED;
                break;
            case 333:
                state = PRPreConnectionState.DEVICE_AUTH_ERROR;
                device.setAuthError(response.getReason());
                break;
            case 502:
                state = PRPreConnectionState.OFFER_ALREADY_USED;
                break;
            case 1300:
                state = PRPreConnectionState.ARC_SETUP_NEEDED;
                break;
            case 1301:
                state = PRPreConnectionState.ARC_BIOMETRICS_NEEDED;
                break;
            case 1302:
                state = PRPreConnectionState.ARC_SETUP_NOT_COMPLETE;
                break;
            case 1303:
                state = PRPreConnectionState.ARC_FAIL_MIN_AGE;
                break;
            case 1304:
                state = PRPreConnectionState.ARC_FAIL_EXPIRED_DOC;
                break;
            case 1305:
                state = PRPreConnectionState.ARC_FAIL_RISK_NOT_MET;
                break;
            default:
                state = PRPreConnectionState.AUTHORIZATION_FAILED;
                break;
        }
        return state;
    }

    /**
     * Requests one device's authorization and stores it decoded to BluKey bytes. During a
     * reconnect (REAUTHORIZING) the token is submitted right away. Otherwise the device becomes
     * READY for a later connect. An error becomes a mapped pre-connection state.
     */
    private void authorizeDevice(final PRDevice device) {

        if (!PRInternalConnectionState.REAUTHORIZING.equals(device.getInternalConnectionState())) {
            setPreConnectionState(device, PRPreConnectionState.AUTHORIZING);
        }

        apiManager.requestDeviceAuthorization(device, new PRApiResultCallback<PRDeviceAuth>() {
            @Override
            public void onResponse(PRDeviceAuth deviceAuth) {
                device.setAuthorization(BluKeyMessageEncoder.decodeMessageToBK(deviceAuth.getAuthorization()));

                if (PRInternalConnectionState.REAUTHORIZING.equals(device.getInternalConnectionState())) {
                    submitAuthorization(device);
                } else {
                    setPreConnectionState(device, PRPreConnectionState.READY);
                }
            }

            @Override
            public void onError(PRBaseResponse error) {

                PRPreConnectionState state = mapErrorToPreConnectionState(device, error);
                // A mismatch (status 302) also refetches the device info, so the stored info
                // matches the server again.
                if (PRPreConnectionState.AUTHORIZATION_MISMATCH.equals(state)) {
                    fetchDeviceInfo(device.getDeviceId());
                }
                setPreConnectionState(device, state);
            }
        });
    }

    /**
     * Decides which devices need a fresh batch authorization and applies the results. With
     * auto-auth off and no force, no request is made: every device except DISABLED and IN_USE is
     * simply set READY. Forced calls always request every device. Otherwise a cached result is
     * reused unless one of the conditions below asks for a refresh.
     */
    private void bulkAuthorize(final List<PRDevice> devices, boolean forceAuth) {
        Log.d(">>BLEScan-bulkAuthorize-called", devices.size() + " <> " + forceAuth);
        for (int i = 0; i < devices.size(); i++) {
            Log.d(">>BLEScan-bulkAuthorize", devices.get(i).getDeviceId() + "<");
        }
            if (!this.config.getShouldAutoAuth() && !forceAuth) {
            for (PRDevice d : devices) {
                if (!PRPreConnectionState.DISABLED.equals(d.getPreConnectionState()) && !PRPreConnectionState.IN_USE.equals(d.getPreConnectionState())) {
                    setPreConnectionState(d, PRPreConnectionState.READY);
                }
            }
            return;
        }

        final List<PRDevice> devicesToAuthorize = new ArrayList<>();

        // In seconds, matching the response timestamps compared against the window below.
        long currentTs = System.currentTimeMillis() / 1000; // in secs

        long reAuthWindowInSecs;

        // The window is 300 s outside production and 14400 s in production.
        if (this.config.getEnvironment() != PRConfig.PREnvironment.PRODUCTION) {
            // reauthorize within 5 minutes for test env
            reAuthWindowInSecs = 5 * 60L;
        } else {
            // reauthorize within 4 hours for prod env
            reAuthWindowInSecs = 4 * 60 * 60L;
        }

        for (int i = 0; i < devices.size(); i++) {
            boolean shouldReAuth = true;
            String deviceKey = String.valueOf(devices.get(i).getDeviceId());
            if (this.deviceAuthsById.containsKey(deviceKey) && !forceAuth) {
                shouldReAuth = false;
            }

            if (!shouldReAuth) {
                PRDeviceAndAuth prevDeviceAuth = this.deviceAuthsById.get(deviceKey);
                // A cached result is refreshed for the current device, for non-consumer sessions,
                // for devices whose info shows a timer, or once it is older than the window. For
                // example, in production a result stamped 1000 s when now is 20000 s is refreshed,
                // because 1000 < 20000 - 14400 = 5600.
                if ((devices.get(i).getDeviceId() == this.currentDeviceId) || !this.apiManager.isConsumer()
                        || (prevDeviceAuth != null && prevDeviceAuth.getDeviceInfo() != null && prevDeviceAuth.getDeviceInfo().isShowTimer())
                        || (prevDeviceAuth != null && prevDeviceAuth.getResponseTimestamp() < currentTs - reAuthWindowInSecs)) {
                    shouldReAuth = true;
                }
            }

            if (shouldReAuth) {
                devicesToAuthorize.add(devices.get(i));
            }
        }

        for (int i = 0; i < devicesToAuthorize.size(); i++) {
            Log.d(">>BLEScan-devicesToAuthorize", devicesToAuthorize.get(i).getDeviceId() + "<");
        }
        if (devicesToAuthorize.size() > 0) {
            // The second argument is the inverse of forceAuth, so forced authorizations are
            // requested with it false.
            apiManager.requestBatchDeviceWithAuthorization(devicesToAuthorize, !forceAuth, new PRApiResultCallback<PRBatchDeviceAndAuth>() {
                @Override
                public void onResponse(PRBatchDeviceAndAuth deviceAndAuths) {
                    // Results are cached only for the requested devices; an id missing from the
                    // map is cached as null. Then all passed devices are applied, so devices left
                    // out of the request get their older cached entries.
                    Map<String, PRDeviceAndAuth> data = deviceAndAuths.getDevices();
                    if (data != null) {
                        for (PRDevice d : devicesToAuthorize) {

                            PRDeviceAndAuth deviceAuth = data.get(String.valueOf(d.getDeviceId()));
                            deviceAuthsById.put(String.valueOf(d.getDeviceId()), deviceAuth);

                        }
                        applyBatchAuthResults(devices);
                    } else {
                        for (PRDevice d : devicesToAuthorize) {
                            // -102 is a local code that maps to AUTHORIZATION_FAILED.
                            setPreConnectionState(d, mapErrorToPreConnectionState(d, new PRBaseResponse(-102, "Empty Response")));
                        }
                    }

                    // Set from every successful response, then broadcast with the loaded event.
                    // The onError path sends no broadcast.
                    localContentEnabled = deviceAndAuths.isLocalContentEnabled();

                    broadcastDevicesInfoLoaded();
                }

                @Override
                public void onError(PRBaseResponse error) {
                    for (PRDevice d : devicesToAuthorize) {
                        setPreConnectionState(d, mapErrorToPreConnectionState(d, error));
                    }
                }
            });
        } else if (devices.size() > 0) {
            applyBatchAuthResults(devices);
            broadcastDevicesInfoLoaded();
        }
    }

    /**
     * A device with no entry or a null entry is set to the AUTHORIZATION_FAILED state through the
     * local -102 code.
     */
    private void applyBatchAuthResults(List<PRDevice> devices) {
        for (PRDevice device : devices) {
            String deviceKey = String.valueOf(device.getDeviceId());
            if (deviceAuthsById.containsKey(deviceKey) && deviceAuthsById.get(deviceKey) != null) {
                applyDeviceAuth(deviceAuthsById.get(deviceKey), device);
            } else {
                setPreConnectionState(device, mapErrorToPreConnectionState(device, new PRBaseResponse(-102, "No Data for Device")));
            }
        }
    }

    /**
     * Removes only the pending timeout task; the 100 ms start task posted by startScanCycle is not
     * removed. Nulling the handler makes repeat calls no-ops.
     */
    private void cancelScanTimeout() {
        if (this.scanHandler != null) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTagScan, "timeTickHandler cleared @ " + (new Date()));
            }
            this.scanHandler.removeCallbacks(this.scanTimeoutTask);
            this.scanHandler = null;
        }
    }

    /**
     * Acts only while CONNECTING or CONNECTED. bleStatus becomes DISCONNECTING first, so a second
     * call for the same link does nothing. The device's authorization is cleared before the
     * DISCONNECTING event and the BluKey disconnect; onBluKeyConnected then completes the
     * teardown.
     */
    private void closeDeviceConnection(final long deviceId) {
        if (PRLog.ENABLE_LOGS) {
            logConnection("closeDeviceConnection for " + deviceId);
        }


        if ((bleStatus.equals(PRAppBleStatus.CONNECTING) || bleStatus.equals(PRAppBleStatus.CONNECTED))) {
            bleStatus = PRAppBleStatus.DISCONNECTING;
            PRDevice device = this.bleScan.findPRDevice(deviceId);
            if (device != null) {
                device.clearAuthorization();
                this.setInternalState(device, PRInternalConnectionState.DISCONNECTING);
                this.bluKey.disconnect();
            }

        }
    }

    /**
     * Connect to the device for servicing based on service type
     *
     * @param type             the type of service which requires the auth key to be used.
     * @param deviceId         the id of the device that is in range and is selected on the list screen
     * @param collectionConfig the collection options, may be null when no collection is to be started.
     */
    public synchronized void connectForServicing(final long deviceId, final PRServiceType type, final PRServiceConfig collectionConfig) {

        // Chooses and validates the auth key first, and validateServiceAuthKey reports any failure
        // itself. A paused serviceInfo for the same device is reused, which is how the
        // base-firmware restart resumes. A collection is started on the server only when asked for
        // and no service id exists yet; the auth fetch and connect follow.
        final long authKeyToUse = getAuthKeyToUse(deviceId, type);
        if (PRLog.ENABLE_LOGS) {
            logConnection("authKeyToUse - " + authKeyToUse);
            logConnection("preCheckServicing connection for service");
        }
        if (this.validateServiceAuthKey(deviceId, authKeyToUse)) {

            if (serviceInfo == null || !serviceInfo.isPaused() || serviceInfo.getDeviceId() != deviceId) {
                createServiceInfo(deviceId, type);
            } else {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("serviceInfo existed for device " + deviceId);
                }
            }

            // A resumed paused session already has its service id, so the collection is not
            // started twice.
            if (collectionConfig != null && collectionConfig.isDoCollection() && TextUtils.isEmpty(this.serviceInfo.getServiceId())) {

                this.apiManager.startCollectionService(deviceId, collectionConfig.getBagId(), new PRApiResultCallback<PRId>() {
                    @Override
                    public void onResponse(PRId response) {

                        if (!response.hasError()) {
                            // serviceInfo can be cleared while the request is in flight, for
                            // example by notifyServiceError, so it is recreated before the id is
                            // stored.
                            if (serviceInfo == null) {
                                createServiceInfo(deviceId, type);
                            }
                            serviceInfo.setServiceId(response.getId());
                            fetchAuthAndConnect(deviceId, authKeyToUse);
                        } else {
                            notifyServiceError(deviceId, PRServiceError.START_COLLECTION_FAILED);
                        }
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        notifyServiceError(deviceId, PRServiceError.START_COLLECTION_FAILED);
                    }
                });

            } else {

                fetchAuthAndConnect(deviceId, authKeyToUse);
            }
        }
    }

    /**
     * Returns invalidAuthKey (-1) when the device is not listed. Pro devices use their own key,
     * mode-capable devices map the service type, and pulse-based devices always get the one-button
     * key 1. Any other device uses its own key.
     */
    private long getAuthKeyToUse(long deviceId, PRServiceType type) {
        long authKeyToUse = invalidAuthKey;
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device != null) {
            PRDeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null && deviceInfo.isProDevice()) {
                authKeyToUse = device.getAuthKey();
            } else if (device.isModesSupported()) {
                authKeyToUse = mapServiceTypeToAuthKey(type, device.getAuthKey());
            } else if (deviceInfo != null && deviceInfo.isPulseBasedDevice()) {
                authKeyToUse = mapServiceTypeToAuthKey(PRServiceType.ONE_BUTTON_MODE, 1);
            } else {
                authKeyToUse = device.getAuthKey();
            }
        }
        return authKeyToUse;
    }

    /**
     * Fixed keys per service type: 4, 3, 1 and 0. Any other type, including a null-free default,
     * falls back to defaultAuth.
     */
    private long mapServiceTypeToAuthKey(PRServiceType type, long defaultAuth) {
        switch (type) {
            case FIRMWARE_UPDATE_ONLY:
                return 4;
            case MOBILE_AND_CASH:
                return 3;
            case ONE_BUTTON_MODE:
                return 1;
            case MOBILE_TXN_ONLY:
                return 0;
            default:
                break;
        }
        return defaultAuth;
    }

    /**
     * Returns silently when the device is not in the list or has no info yet, so no error reaches
     * the listener.
     */
    private void fetchAuthAndConnect(final long deviceId, long authKey) {
        final PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device == null || device.getDeviceInfo() == null) {
            return;
        }
        // The callback looks the device up again by id because the list may change while the
        // request is pending. A missing device becomes LOST_DEVICE_ADDRESS, and any request error
        // becomes AUTH_ERROR.
        PRApiResultCallback<PRDeviceAuth> resultCallback = new PRApiResultCallback<PRDeviceAuth>() {
            @Override
            public void onResponse(PRDeviceAuth deviceAuth) {
                PRDevice connectedPairedDevice = PRDeviceManager.this.bleScan.findPRDevice(deviceId);
                if (connectedPairedDevice != null) {
                    connectedPairedDevice.setAuthorization(BluKeyMessageEncoder.decodeMessageToBK(deviceAuth.getAuthorization()));
                    connectToDevice(deviceId);
                } else {
                    notifyServiceError(deviceId, PRServiceError.LOST_DEVICE_ADDRESS);
                }
            }

            @Override
            public void onError(PRBaseResponse error) {
                notifyServiceError(deviceId, PRServiceError.AUTH_ERROR);
            }
        };
        // Pro devices get a maintenance authorization for the given key. The key is also kept in
        // overrideAuthKey so later firmware and pricing requests use it.
        if (device.getDeviceInfo() != null && device.getDeviceInfo().isProDevice()) {
            overrideAuthKey = authKey;
            apiManager.fetchMaintenanceAuth(device, authKey, resultCallback);
        } else {
            apiManager.requestDeviceAuthorization(device, authKey, resultCallback);
        }
    }

    /**
     * Starts a fresh session, so progress, flags and the service id are all reset.
     */
    private void createServiceInfo(long deviceId, PRServiceType type) {
        this.serviceInfo = new PRServiceInfo(type);
        this.serviceInfo.setDeviceId(deviceId);
        this.serviceInfo.setStartTime();
    }

    /**
     * True only on a service connection where the key's reported version is below the base version
     * in the device info. For example, base 20 and remote 18 gives true and marks serviceInfo. The
     * flag makes the disconnect handler schedule a second round.
     */
    private boolean checkBaseFirmwareUpdate(PRDevice device, int remoteFirmwareVersion) {

        boolean isBaseFWUpgradeRequired = isServiceConnection() && device != null && device.getDeviceInfo() != null && remoteFirmwareVersion < device.getDeviceInfo().getFwBaseVersion();

        if (isBaseFWUpgradeRequired) {
            this.serviceInfo.setBaseFWUpdateRequired(true); // need to do the auth & BLE collection again after updating the base firmware
        }
        if (PRLog.ENABLE_LOGS) {
            logConnection("Base Firmware Update Required - " + isBaseFWUpgradeRequired);

        }

        return isBaseFWUpgradeRequired;
    }

    /**
     * Service connections log each message under both tags; other connections log only under the
     * BLE tag.
     */
    private void logConnection(String message) {
        if (isServiceConnection()) {
            PRLog.d(logTagServiceConnection, message);
        }
        PRLog.d(logTagBleConnection, message);
    }

    /**
     * Fails with LOST_DEVICE_ADDRESS for an unknown device or a key of -1. A requested key of 1
     * also needs the device's own key to be 1; a pulse device whose key is 3 gives
     * KEY_NOT_IN_ONE_BUTTON_MODE. On failure the listener is told and false is returned.
     */
    private boolean validateServiceAuthKey(long deviceId, long authKeyToUse) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        PRServiceError error = null;
        if (device == null || authKeyToUse == invalidAuthKey) {
            error = PRServiceError.LOST_DEVICE_ADDRESS;
        } else {

            if (authKeyToUse == 1 && device.getAuthKey() != 1) {
                error = PRServiceError.KEY_NOT_IN_ONE_BUTTON_MODE;
            }
        }

        if (error != null) {
            notifyServiceError(deviceId, error);
            return false;
        }

        return true;
    }

    /**
     * Always cancels the scan timeout. A running scan is stopped only when the current status is
     * SCANNING; a move to SCANNING_AND_NOT_LISTENING only mutes results and keeps the scanner
     * running. The new status is stored last.
     */
    private void setBleStatus(PRAppBleStatus bleStatus) {
        this.cancelScanTimeout();

        if (this.bleScan != null && PRAppBleStatus.SCANNING.equals(this.bleStatus)) {

            if (PRAppBleStatus.SCANNING_AND_NOT_LISTENING.equals(bleStatus)) {
                this.bleScan.setStopListeningToScan(true);
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTagScan, "stopDiscovery - Stopped Listening to Scan @ " + (new Date()));
                }

            } else {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTagScan, "stopDiscovery - Stopping Scan @ " + (new Date()));
                }

                this.bleScan.stop();
            }
        }

        this.bleStatus = bleStatus;
    }

    /**
     * Starts a cycle only with Bluetooth on and the status DISCONNECTED, IDLE or
     * SCANNING_AND_NOT_LISTENING; any other status, such as CONNECTED, returns false. The start is
     * delayed 100 ms, and the timeout ends the cycle and triggers device processing.
     */
    private boolean startScanCycle() {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTagScan, "is BluetoothEnabled " + this.bleScan.isBluetoothEnabled());
            PRLog.d(logTagScan, "PRAppBleStatus is " + this.bleStatus.name());
        }
        if (this.bleScan.isBluetoothEnabled() && (PRAppBleStatus.DISCONNECTED.equals(this.bleStatus) || PRAppBleStatus.IDLE.equals(this.bleStatus) || PRAppBleStatus.SCANNING_AND_NOT_LISTENING.equals(this.bleStatus))) {
            final boolean wasListening = PRAppBleStatus.SCANNING_AND_NOT_LISTENING.equals(this.bleStatus);
            this.cancelScanTimeout();

            // Handler() with no looper binds to the calling thread's looper, so startScanCycle
            // must run on a thread that has one.
            this.scanHandler = new Handler();
            this.bleStatus = PRAppBleStatus.SCANNING;

            this.scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(logTagScan, "Scan Period Timed out @ " + (new Date()));
                    }

                    // The status changes before processDevices, which works only in IDLE,
                    // DISCONNECTED or SCANNING_AND_NOT_LISTENING.
                    setBleStatus(stopListeningOnScanEnd ? PRAppBleStatus.SCANNING_AND_NOT_LISTENING : PRAppBleStatus.IDLE);

                    List<PRDevice> devices = processDevices();

                    if (PRDeviceManager.this.listener != null) {
                        PRDeviceManager.this.listener.onScanStopped(PRScanStopReason.SCAN_ENDED, devices);
                    }
                }
            };

            this.scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // A scan that is still running from the previous cycle only resumes listening,
                    // instead of a second bleScan.start.
                    if (wasListening) {
                        bleScan.setStopListeningToScan(false);
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTagScan, "started listening again @ " + (new Date()));
                        }
                    } else {
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTagScan, "startDiscovery @ " + (new Date()));
                        }
                        bleScan.start();
                    }

                }
            }, 100L);
            // 2000 ms when listening stops at cycle end; otherwise scanPeriodMs (5600 or 2000).
            this.scanHandler.postDelayed(this.scanTimeoutTask, this.stopListeningOnScanEnd ? 2000L : scanPeriodMs);

            return true;
        }

        return false;
    }

    /**
     * Returns null while scanning or connected. Otherwise it removes stale devices, marks
     * long-silent ones STOPPED_BROADCASTING and sends the candidates to bulkAuthorize. It returns
     * the sorted full list.
     */
    private List<PRDevice> processDevices() {
        if (PRAppBleStatus.IDLE.equals(this.bleStatus) || PRAppBleStatus.DISCONNECTED.equals(this.bleStatus) || PRAppBleStatus.SCANNING_AND_NOT_LISTENING.equals(bleStatus)) {
            PRDeviceList deviceList = this.bleScan.getDeviceList();

            List<PRDevice> devices = new ArrayList<>();
            List<Long> devicesToDelete = new ArrayList<>();

            for (PRDevice d : deviceList.getDevices()) {

                if (d != null) {
                    long lastSeen = d.getLastSeen();
                    // Stale ids are collected here and removed after the loop, so the list is not
                    // changed while it is iterated.
                    if (!d.isDontDelete() && isDeviceStale(d)) {
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTagScan, "CalvaNorKey last stopped:" + d.getDeviceId() + ":" + Long.toString(lastSeen) + " hence being REMOVED from the device list");
                        }

                        devicesToDelete.add(d.getDeviceId());

                    } else {
                        if ((lastSeen + broadcastStopTimeoutMs < System.currentTimeMillis()) && (d.canStopBroadCasting())) {

                            if (PRLog.ENABLE_LOGS) {
                                PRLog.d(logTagScan, "CalvaNorKey last stopped:" + Long.toString(d.getDeviceId()) + ":" + Long.toString(lastSeen) + " so setting the device to STOPPED_BROADCASTING state");
                            }

                            d.setPreConnectionState(PRPreConnectionState.STOPPED_BROADCASTING);

                            if (this.listener != null) {
                                this.listener.onPreConnectionNotification(d.getDeviceId(), d.getPreConnectionState());
                            }
                        }
                    }

                    // A device is kept for authorization only when it is AVAILABLE, or when it has
                    // no info and is in one of the listed states. Any other device is skipped.
                    // When auto-auth is off, the state of each skipped device is sent again.
                    if (!PRPreConnectionState.AVAILABLE.equals(d.getPreConnectionState())
                            && (d.getDeviceInfo() != null
                            || !(PRPreConnectionState.BROADCAST_AMOUNT_UPDATED.equals(d.getPreConnectionState()) || PRPreConnectionState.UNAVAILABLE.equals(d.getPreConnectionState()) || PRPreConnectionState.DISABLED.equals(d.getPreConnectionState()) || PRPreConnectionState.IN_USE.equals(d.getPreConnectionState()) || PRPreConnectionState.AUTHORIZATION_FAILED.equals(d.getPreConnectionState())))) {
                        if (!this.config.getShouldAutoAuth()) {
                            if (this.listener != null) {
                                this.listener.onPreConnectionNotification(d.getDeviceId(), d.getPreConnectionState());
                            }
                        }
                        continue;
                    }

                    devices.add(d);
                }
            }

            if (devicesToDelete.size() > 0) {
                for (Long id : devicesToDelete) {
                    this.bleScan.removeDeviceFromList(id);
                }
            }

            Log.d(">>BLEScan-reason1", "processDevices : " + devices.size() + ", delete: " + devicesToDelete.size());
            this.bulkAuthorize(devices, false);
            // Returns the whole sorted list, not only the devices sent for authorization.
            return deviceList.sortDevices();
        }

        return null;
    }

    /**
     * Stale means unseen for over 180000 ms, or having no address. A device added with a null
     * address, like addOfflineDevice does, is stale at once, so processDevices keeps it only while
     * isDontDelete() is true.
     */
    private boolean isDeviceStale(PRDevice device) {
        return ((device != null) && ((device.getLastSeen() + deviceRemovalTimeoutMs < System.currentTimeMillis()) || (TextUtils.isEmpty(device.getAddress()))));
    }

    /**
     * Runs on the main thread and drops null or empty messages, and messages sent while no
     * response listener exists. The last argument to bluKey.send is true on service connections or
     * for commands that shouldSendToBluKey answers true for. A failed send while CONNECTED turns
     * into CONNECTION_ERROR, which closes the link.
     */
    private void sendToBluKey(final byte[] message, final PRDevice device, final String command) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message == null || message.length == 0) {
                    return;
                }

                if (bluKey != null && bluKeyResponseListener != null) {

                    if (PRLog.ENABLE_LOGS) {
                        logConnection("Sending to BluKey the msg " + command.trim() + " (" + message.length + " bytes)");
                    }

                    boolean blindSend = isServiceConnection() || shouldSendToBluKey(command);
                    if (!bluKey.send(message, bluKeyResponseListener, blindSend)) {
                        if (bleStatus == PRAppBleStatus.CONNECTED) {
                            setInternalStateById(device.getDeviceId(), PRInternalConnectionState.CONNECTION_ERROR);
                        }
                    }
                }
            }
        });
    }

    /**
     * False for exactly five tags: "tc", "fwUpd", "dbgACK", "item," and "keys,". Any other tag,
     * including "can", "wifiConfig", "laundryConfig" and "fwChunk", gives true.
     */
    private static boolean shouldSendToBluKey(String command) {
        if ("tc".equals(command)) {
            return false;
        } else if ("fwUpd".equals(command)) {
            return false;
        } else if ("dbgACK".equals(command)) {
            return false;
        } else if ("item,".equals(command)) {
            return false;
        } else if ("keys,".equals(command)) {
            return false;
        }

        return true;
    }

    /**
     * Stores the fetched info when the device is still listed. The listener gets
     * onDeviceInfoUpdate on both success and error.
     */
    private void fetchDeviceInfo(final long deviceId) {
        apiManager.fetchDeviceInfo(deviceId, new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onResponse(PRDeviceInfo response) {
                PRDevice device = null;

                if (PRDeviceManager.this.bleScan != null) {
                    device = PRDeviceManager.this.bleScan.findPRDevice(deviceId);
                }

                if (device != null) {
                    device.setDeviceInfo(response);
                    if (PRDeviceManager.this.listener != null) {
                        PRDeviceManager.this.listener.onDeviceInfoUpdate(deviceId);
                    }
                }
            }

            @Override
            public void onError(PRBaseResponse error) {
                if (PRDeviceManager.this.listener != null) {
                    PRDeviceManager.this.listener.onDeviceInfoUpdate(deviceId);
                }
            }
        });
    }

    /**
     * Forwards scanner events to the public listener. With no listener set, the getters return
     * null location, an empty token and "USD" as wallet id.
     */
    private PRDeviceInternalListener createDeviceListener() {
        return new PRDeviceInternalListener() {

            @Override
            public void authorize(PRDevice device) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("OnDemand authorization.");
                }

                authorizeDevice(device);
            }

            @Override
            public Location getDeviceLocation() {
                if (listener != null) {
                    return listener.getDeviceLocation();
                }
                return null;
            }

            @Override
            public String getCalvaNorAuthToken() {
                if (listener != null) {
                    return listener.getCalvaNorAuthToken();
                }
                return "";
            }

            @Override
            public String getWalletId() {
                if (listener != null) {
                    return listener.getWalletId();
                }
                return "USD";
            }

            @Override
            public void onAllTransactionsUploaded(long deviceId) {
                if (listener != null) {
                    listener.onAllTransactionsUploaded(deviceId);
                }
            }

            @Override
            public void onConnectionNotification(long deviceId, PRConnectionEvent event) {
                if (listener != null) {
                    listener.onConnectionNotification(deviceId, event);
                }
            }

            @Override
            public void onDeviceInfoUpdate(long deviceId) {

                if (listener != null) {
                    listener.onDeviceInfoUpdate(deviceId);
                }
            }

            @Override
            public void onError(PRBaseResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onPreConnectionNotification(long deviceId, PRPreConnectionState state) {
                // Only the first device reported without info starts a one-device bulkAuthorize.
                // deviceInfoRequested then blocks later ones until clear or refresh.
                if (!deviceInfoRequested) {

                    PRDevice device = getPRDevice(deviceId);
                    if (device != null && device.getDeviceInfo() == null) {
                        deviceInfoRequested = true;
                        List<PRDevice> devices = new ArrayList<>();
                        devices.add(device);

                        Log.d(">>BLEScan-reason", "onPreConnectionNotification");
                        bulkAuthorize(devices, false);
                    }
                }

                if (listener != null) {
                    listener.onPreConnectionNotification(deviceId, state);
                }
            }

            @Override
            public void onTransactionUploaded(long deviceId, String txnId, String partnerUserId, boolean isUpperMachine) {
                if (listener != null) {
                    listener.onTransactionUploaded(deviceId, txnId, partnerUserId, isUpperMachine);
                }
            }

            @Override
            public void onScanStopped(PRScanStopReason stopReason, List<PRDevice> devices) {
                if (listener != null) {
                    listener.onScanStopped(stopReason, devices);
                }
            }

            @Override
            public void onBKConnectUpdated(String macAddress, String status) {
                if (listener != null) {
                    listener.onBKConnectUpdated(macAddress, status);
                }
            }

            @Override
            public void onWiFiConfigAck(long deviceId) {
                if (listener != null) {
                    listener.onWiFiConfigAck(deviceId);
                }
            }

            @Override
            public void onLaundryConfigAck(long deviceId) {
                if (listener != null) {
                    listener.onLaundryConfigAck(deviceId);
                }
            }

            @Override
            public void onServiceProgress(long deviceId, PRServiceType serviceType, int progress, int max) {
                if (listener != null) {
                    listener.onServiceProgress(deviceId, serviceType, progress, max);
                }
            }

            @Override
            public void onServiceError(long deviceId, PRServiceError error, String message) {
                if (listener != null) {
                    listener.onServiceError(deviceId, error, message);
                }
            }
        };
    }

    /**
     * Stops any scan first and resets the firmware state. bleStatus becomes CONNECTING, the device
     * goes IN_CONNECTION and CONNECTING, and a new response listener is made before BluKey
     * connects. A device with no known BluetoothDevice goes straight to CONNECTION_ERROR.
     */
    private synchronized void connectToDevice(long deviceId) {

        // this call ensures subsequent scan doesn't update the BLE connection status
        stopScan();
        resetFirmwareState();
        bleStatus = PRAppBleStatus.CONNECTING;
        this.setPreConnectionStateById(deviceId, PRPreConnectionState.IN_CONNECTION);
        this.setInternalStateById(deviceId, PRInternalConnectionState.CONNECTING);
        this.bluKeyResponseListener = new BluKeyResponseListener();

        BluetoothDevice bluetoothDevice = this.bleScan.getBlueToothDevice(deviceId);

        if (bluetoothDevice != null) {
            if (apiManager != null) {
                // Stores 1 under "prsdk.txndone" in shared preferences before each connect attempt
                // that has a Bluetooth device.
                apiManager.setSharedPrefLong(context, "prsdk.txndone", 1);
            }

            this.bluKey.connect(bluetoothDevice);
        } else {
            setInternalStateById(deviceId, PRInternalConnectionState.CONNECTION_ERROR);
        }

    }

    private void resetFirmwareState() {
        this.transactionStatus = null;
        firmwareImage = null;
    }

    /**
     * Add offline CalvaNorKeys from previous scans
     */
    public PRDevice addOfflineDevice(int connType, long assignedId) {
        // The device is added with no address and set to STOPPED_BROADCASTING directly, without a
        // listener notification.
        PRDevice device = this.bleScan.addDeviceToList(null, connType, assignedId);
        device.setPreConnectionState(PRPreConnectionState.STOPPED_BROADCASTING);
        return device;
    }

    /**
     * Cancel the currently connected transaction
     *
     * @param deviceId the id of the device the transaction is happening
     */
    public synchronized void cancelConnection(long deviceId) {
        // CANCEL_SENT makes onBluKeyResponse turn any next reply into CANCELLED, which closes the
        // connection. The "can" message goes out unconditionally, whatever the current state.
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device != null) {
            byte[] cancelVendMessage = BluKeyMessageEncoder.getCancelVendMessage();

            setInternalState(device, PRInternalConnectionState.CANCEL_SENT);
            sendToBluKey(cancelVendMessage, device, "can");
        }
    }

    /**
     * Empties the scanned device list and session flags, then goes IDLE through setBleStatus,
     * which stops an active scan. serviceInfo and deviceAuthsById are kept.
     */
    public void clear() {
        this.bleScan.clearDeviceList();

        deviceInfoRequested = false;
        this.pricingTransferMode = false;
        this.isUpperMachine = false;
        this.pendingFirmwareDevice = null;
        this.pendingPricingDevice = null;
        this.overrideAuthKey = 0L;

        this.setBleStatus(PRAppBleStatus.IDLE);

    }

    /**
     * Resets BluKey and removes the stored authorization from every scanned device.
     * onBluKeyConnected calls it on every disconnect.
     */
    public void clearAuthorizations() {
        this.bluKey.reset();
        this.bleScan.clearDeviceAuthorizations();
    }

    /**
     * Dropping the cache makes the next bulkAuthorize request every device again.
     */
    public void clearDeviceInfos() {
        deviceAuthsById = new HashMap<>();
    }

    /**
     * Disconnects and resets BluKey before clear, which does not touch the link.
     */
    public void clearEverything() {
        bluKey.disconnect();
        bluKey.reset();
        clear();
    }

    public void clearOfferSelections() {
        this.bleScan.clearOfferSelections();
    }

    /**
     * Also called by notifyDeviceConnectionEvent on the end events, before the listener runs.
     * Unlike notifyServiceError, it resets the pending devices and overrideAuthKey as well.
     */
    public void clearServiceInfo() {
        this.serviceInfo = null;
        this.wifiPassword = null;
        this.wifiSsid = null;
        this.pricingTransferMode = false;
        isUpperMachine = false;
        this.pendingFirmwareDevice = null;
        this.pendingPricingDevice = null;
        this.overrideAuthKey = 0L;

        if (PRLog.ENABLE_LOGS) {
            logConnection("serviceInfo cleared ");

        }
    }

    /**
     * @param upperMachine whether we need to send pricing by upper machine
     */
    public synchronized void connectForPricingTransfer(long deviceId, boolean upperMachine) {

        // The mode flag sends the authenticated key down the pricing path. That path stores
        // pendingPricingDevice, and the transfer starts on the next noTxn. Unknown devices are
        // ignored.
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device != null) {
            this.pricingTransferMode = true;
            this.isUpperMachine = upperMachine;
            fetchAuthAndConnect(deviceId, device.getAuthKey());
        }
    }

    public synchronized void connectForTransaction(long deviceId) {
        connectToDevice(deviceId);
    }

    public synchronized void connectForWiFiSetup(long deviceId, String ssid, String password) {
        // The WiFi credentials are stored before connecting, and auth key 2 is requested. A
        // non-empty SSID makes a successful authACK call fetchWifi and skips the firmware check.
        this.wifiSsid = ssid;
        this.wifiPassword = password;
        fetchAuthAndConnect(deviceId, 2);
    }

    public void disableBluetooth() {
        if (bleScan != null) {
            bleScan.disableBt();
        }
    }

    /**
     * Disconnect currently connected device
     *
     * @param deviceId the id of the device that is connect to be disconnected, can be connected to only one device at any instance.
     */
    public synchronized void disconnect(long deviceId) {
        // Acts only on a live or pending link. Before authentication the connection is cancelled
        // locally. Once AUTHENTICATED, a cancel message is sent, and the key's reply finishes the
        // cancel. Other states only log.
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device != null && device.getInternalConnectionState() != null && (PRAppBleStatus.CONNECTING.equals(bleStatus) || PRAppBleStatus.CONNECTED.equals(bleStatus))) {

            if (PRLog.ENABLE_LOGS) {
                logConnection("cancel connection - " + deviceId);
            }

            switch (device.getInternalConnectionState()) {
                case CONNECTING:
                case CONNECTED:
                case AUTH_TOKEN_SUBMITTED:
                    setInternalState(device, PRInternalConnectionState.CANCELLED);
                    break;
                case AUTHENTICATED:
                    byte[] cancelVendMessage = BluKeyMessageEncoder.getCancelVendMessage();
                    setInternalState(device, PRInternalConnectionState.CANCEL_SENT);
                    sendToBluKey(cancelVendMessage, device, "can");
                    break;
                default:
                    if (PRLog.ENABLE_LOGS) {
                        logConnection(deviceId + " - Device is not in state that requires cancelling");
                    }
                    break;
            }
        }
    }

    public void enableBluetooth() {
        if (bleScan != null) {
            bleScan.enableBt();
        }
    }

    /**
     * Authorizes for the lower machine (isUpper false).
     */
    public void forceAuthNow(PRDevice device) {
        boolean isUpper = false;
        this.forceAuthNow(device, isUpper);
    }

    /**
     * Returns the id of the first listed device with ARC enabled, or 0 when none has it.
     */
    public long getARCDeviceId() {
        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            PRDevice device = devices.get(i);
            if (device != null) {
                PRDeviceInfo deviceInfo = device.getDeviceInfo();
                if (deviceInfo != null && deviceInfo.isARCEnabled()) {
                    return device.getDeviceId();
                }
            }
        }

        return 0;
    }

    public PRAppBleStatus getAppBleStatus() {
        return this.bleStatus;
    }

    /**
     * Returns the first campus id found among devices with info, or an empty string.
     */
    public String getCampusId() {
        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            PRDeviceInfo deviceInfo = devices.get(i).getDeviceInfo();
            if (deviceInfo != null && deviceInfo.getCampusId() != null) {
                return deviceInfo.getCampusId();
            }
        }
        return "";
    }

    public long getCurrentDeviceId() {
        return this.currentDeviceId;
    }

    public void setCurrentDeviceId(long currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
    }

    public int getDevicesCount() {
        return this.bleScan.getDeviceList().getDeviceCount();
    }

    public PRDevice getPRDevice(long deviceId) {
        return this.bleScan.findPRDevice(deviceId);
    }

    public PRServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    /**
     * The BK-connect tracking maps are keyed by MAC address; the counter map's keys are MAC + "_"
     * + node. A status value is a UUID string, a count as text, or one of the codes "2", "3" or
     * "4" set by sendDataToBKConnect and markBKConnectRebooting.
     */
    private ConcurrentHashMap<String, String> bkConnectStatuses;
    private ConcurrentHashMap<String, String> bkConnectMacAddresses;
    private ConcurrentHashMap<String, Long> bkConnectTimestamps;
    private ConcurrentHashMap<String, Integer> bkConnectCounters;
    private ConcurrentHashMap<String, Integer> bkConnectRssi;
    private ConcurrentHashMap<String, BluetoothDevice> bluetoothDevicesByNode;

    /**
     * Builds one row per status entry. A missing MAC mapping gives "" and a missing RSSI gives
     * "0".
     */
    public ArrayList<HashMap<String, String>> getBKConnects() {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        for (Map.Entry<String, String> entry : bkConnectStatuses.entrySet()) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", entry.getKey());
            row.put("status", entry.getValue());
            String mac_addr = "";
            if (bkConnectMacAddresses.containsKey(entry.getKey())) {
                mac_addr = bkConnectMacAddresses.get(entry.getKey());
            }
            row.put("macAddr", mac_addr);
            int rssi = 0;
            if (bkConnectRssi.containsKey(entry.getKey())) {
                rssi = bkConnectRssi.get(entry.getKey());
            }
            row.put("rssi", rssi + "");
            // Resolves through the SDK singleton's device manager rather than this instance. The
            // value is the Bluetooth name of the node stored for that MAC, or "".
            row.put("deviceId", CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceIdForNode(mac_addr));
            result.add(row);
        }

        return result;
    }

    public String getDeviceIdForNode(String macAddress) {

        if (bluetoothDevicesByNode.containsKey(macAddress)) {
            return bluetoothDevicesByNode.get(macAddress).getName();
        }

        return "";
    }

    public List<PRDevice> getDeviceList() {
        if (this.bleScan != null) {
            return this.bleScan.getDeviceList().getDevices();
        }

        return null;
    }

    /**
     * Returns the category that first reaches the highest count, so ties go to the earlier leader.
     * For example A, B, A, B gives A: B ties at 1 and at 2 but never exceeds A's count. With no
     * categories the result is "".
     */
    public String getOverallDeviceCategory() {
        String overallCategory = "";
        Map<String, Integer> categories = new HashMap<>();

        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        int maxCount = 0;
        for (int i = 0; i < devices.size(); i++) {
            String category = devices.get(i).getTopLevelCategory();
            if (category != null) {
                int count = 0;
                if (categories.containsKey(category)) {
                    count = categories.get(category);
                }
                count += 1;

                if (count > maxCount) {
                    overallCategory = category;
                    maxCount = count;
                }

                categories.put(category, count);
            }
        }

        return overallCategory;
    }

    public boolean hasAmusementDevices() {
        boolean hasAmuserment = false;
        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            PRDevice device = devices.get(i);
            if (device != null) {
                PRDeviceInfo deviceInfo = device.getDeviceInfo();
                if (deviceInfo != null && deviceInfo.getDeviceCategory() != null && deviceInfo.getDeviceCategory().getCategory() != null) {
                    // The match is case-sensitive and exact.
                    if (deviceInfo.getDeviceCategory().getCategory().equals("Amusement")) {
                        hasAmuserment = true;
                        break;
                    }
                }
            }
        }
        return hasAmuserment;
    }

    public boolean hasEBTDevices() {
        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSupportsEBT()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSNAPDevices() {
        List<PRDevice> devices = this.bleScan.getDeviceList().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSupportsSNAP()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVirtualDevice() {
        return this.bleScan != null && bleScan.hasCalvaNorVirtualDevice();
    }

    /**
     * Needs a response listener from a previous connectToDevice, and does nothing without one.
     * isUpperMachine is set before the request, because fetchPricing reads it.
     */
    public synchronized void initiatePricingTransfer(long deviceId, boolean upperMachine) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (this.bluKeyResponseListener != null && device != null) {
            this.isUpperMachine = upperMachine;
            this.bluKeyResponseListener.fetchPricing(device);
        }
    }

    public boolean isRefreshing() {
        return PRRefreshStatus.REFRESH_IN_PROGRESS.equals(refreshStatus);
    }

    public boolean isServiceConnection() {
        return this.serviceInfo != null;
    }

    public boolean needRSSICheck() {
        return this.config.getShouldCheckRSSI();
    }

    public void notifyDeviceChange(PRDevice device) {
        if (this.listener != null) {
            this.listener.onPreConnectionNotification(device.getDeviceId(), device.getPreConnectionState());
        }
    }

    /**
     * Sets every listed device to AVAILABLE and tells the listener before the batch. Cached
     * results within the window are still reused, because the call is not forced.
     */
    public void reauthorizeAllDevices() {
        List<PRDevice> deviceList = this.bleScan.getDeviceList().sortDevices();
        List<PRDevice> devices = new ArrayList<>();
        for (PRDevice d : deviceList) { // reset all devices to AVAILABLE before reauthorizing them
            if (d != null) {
                d.setPreConnectionState(PRPreConnectionState.AVAILABLE);
                if (this.listener != null) {
                    this.listener.onPreConnectionNotification(d.getDeviceId(), d.getPreConnectionState());
                }
                devices.add(d);
            }
        }

        Log.d(">>BLEScan-reason", "reauthorizeAllDevices");
        this.bulkAuthorize(devices, false);
    }

    private static enum TransactionCompletedStatus {
        SUCCESS,
        FAILURE,
        CANCELED
    }

    private static enum PRRefreshStatus {
        REFRESH_IN_PROGRESS,
        REFRESH_DONE
    }

    public PRDevice addDeviceWithAddress (String address, String name, int malformedMode, long deviceId) {
        return this.bleScan.addDeviceToList(address, name, malformedMode, deviceId);
    }

    /**
     * Returns false while a refresh is in progress. Otherwise the status goes DISCONNECTED, which
     * stops a running scan. The scanner is reset at 100 ms, a scan starts at 200 ms, and new
     * refreshes are accepted again from 4000 ms.
     */
    public boolean refresh(final boolean resetBluetooth) {
        if (PRRefreshStatus.REFRESH_IN_PROGRESS.equals(refreshStatus)) {
            return false;
        }

        refreshStatus = PRRefreshStatus.REFRESH_IN_PROGRESS;

        setBleStatus(PRAppBleStatus.DISCONNECTED);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceInfoRequested = false;
                bleScan.reset(resetBluetooth);
            }
        }, 100);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 200);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshStatus = PRRefreshStatus.REFRESH_DONE;
            }
        }, 4000);

        return true;
    }

    /**
     * Lets the device be removed again. It is removed at once only when it is already stale;
     * otherwise a later processDevices removes it.
     */
    public void removeOfflineDevice(long deviceId) {
        PRDevice device = this.bleScan.findPRDevice(deviceId);
        if (device != null) {
            device.setDontDelete(false);
            if (isDeviceStale(device)) {
                this.bleScan.removeDeviceFromList(deviceId);
            }
        }
    }

    /**
     * Replaces the maps rather than clearing them, so the cleanup task in markBKConnectRebooting
     * only changes the new maps.
     */
    public void resetBKConnectMaps() {
        bkConnectStatuses = new ConcurrentHashMap<String, String>();
        bkConnectMacAddresses = new ConcurrentHashMap<String, String>();
        bkConnectTimestamps = new ConcurrentHashMap<String, Long>();
        bkConnectCounters = new ConcurrentHashMap<String, Integer>();
        bluetoothDevicesByNode = new ConcurrentHashMap<String, BluetoothDevice>();
        bkConnectRssi = new ConcurrentHashMap<String, Integer>();
    }

    // Make sure we put the Bluetooth back into its original state,
    // in case it was on when this SDK is using it.
    public void restoreBluetoothState() {
        if (bleScan != null) {
            bleScan.restoreBt();
        }

    }

    /**
     * Sets status "2" before connecting, and "4" when the node is unknown or the connection fails.
     * A success only logs, so the status stays "2".
     */
    public void sendDataToBKConnect(final String address, String data) {
        bkConnectStatuses.put(address, "2"); // connecting
        listener.onBKConnectUpdated(address, "CONNECTING");

        final BluetoothDevice device = bluetoothDevicesByNode.get(address);

        if (device == null) {
            bkConnectStatuses.put(address, "4"); // error
            listener.onBKConnectUpdated(address, "ERROR");
            return;
        }

        PRBleNetConnection conn = new PRBleNetConnection(device, this.context, data, new PRBleNetConnection.PRBleNetConnectionCallback() {
            @Override
            public void onFailure(String s) {
                bkConnectStatuses.put(address, "4"); // error
                listener.onBKConnectUpdated(address, "ERROR");
            }

            @Override
            public void onSuccess(String s) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d("connectNodeToNetwork", "Connection found deviceId is " + s);
                }
            }
        });

        if (PRLog.ENABLE_LOGS) {
            PRLog.d("Merchant", "connecting to the device " + device.getName() + " at address " + device.getAddress());
        }
        conn.connect();
    }

    /**
     * Sends the pending item only while AUTHENTICATED, then clears the selection so it goes out
     * once. setInternalState also calls this on AUTHENTICATED, so a selection made earlier is sent
     * at authentication.
     */
    public void sendItemSelectionIfNeeded(long deviceId) {

        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }

        if (device != null && device.getItemSelectionId() != null && device.getInternalConnectionState() != null && device.getInternalConnectionState().equals(PRInternalConnectionState.AUTHENTICATED)) {
            byte[] message = BluKeyMessageEncoder.getTLItemMessage(device.getItemSelectionId());
            sendToBluKey(message, device, "item,");
            device.resetItemSelection();
        }
    }

    public void sendTLKeysIfNeeded(long deviceId) {

        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }

        if (device != null && device.getTLKeys() != null && device.getInternalConnectionState() != null && device.getInternalConnectionState().equals(PRInternalConnectionState.AUTHENTICATED)) {
            byte[] message = BluKeyMessageEncoder.getTLKeysMessage(device.getTLKeys());
            sendToBluKey(message, device, "keys,");
            device.resetTLKeys();
        }
    }

    /**
     * A new credit hash changes what the server authorizes, so the device is authorized again at
     * once.
     */
    public void setCreditHash(long deviceId, String hash) {

        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }
        if (device != null) {
            device.setCreditHash(hash);

            if (PRLog.ENABLE_LOGS) {
                logConnection("User selected a credit option.");
            }
            authorizeDevice(device);
        }
    }

    public void setItemSelection(long deviceId, String itemId, String itemDescription) {

        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }

        if (device != null) {
            // The message is sent only when setItemSelection returns true; the selection is
            // otherwise left for authentication.
            if (device.setItemSelection(itemId, itemDescription)) {
                sendItemSelectionIfNeeded(deviceId);
            }
        }
    }

    public void setOfferId(long deviceId, String offerId) {


        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }
        if (device != null) {
            device.setOfferId(offerId);
            if (PRLog.ENABLE_LOGS) {
                logConnection(TextUtils.isEmpty(offerId) ? "Offer unselected" : "Offer selected");

            }

            authorizeDevice(device);
        }
    }

    public void setTLKeys(long deviceId, String keys) {

        PRDevice device = null;
        if (this.bleScan != null) {
            device = this.bleScan.findPRDevice(deviceId);
        }

        if (device != null) {
            if (device.setTLKeys(keys)) {
                sendTLKeysIfNeeded(deviceId);
            }
        }
    }

    /**
     * With Bluetooth off the listener still gets SCAN_ENDED with the current list, and false is
     * returned. True only when startScanCycle actually started a cycle.
     */
    public boolean startScan() {
        boolean status = false;
        if (this.bleScan != null && !bleScan.isBluetoothEnabled()) {
            if (listener != null) {
                listener.onScanStopped(PRScanStopReason.SCAN_ENDED, getDeviceList());
            }
            return false;
        }

        // conditions to start scan
        if (this.context != null && this.bleScan != null) {
            status = this.startScanCycle();
        }
        return status;
    }

    /**
     * Always reports SCAN_CANCELLED when the context and scanner exist, even if no scan was
     * running.
     */
    public void stopScan() {

        if (this.context != null && this.bleScan != null) {
            this.setBleStatus(PRAppBleStatus.IDLE);
            if (this.listener != null) {
                this.listener.onScanStopped(PRScanStopReason.SCAN_CANCELLED, getDeviceList());
            }
        }
    }

    /**
     * Skipped only when the public config exists and has BK pro timers off and the local config
     * exists and auto-report is off. A missing public config always sends the update. The result
     * is ignored.
     */
    public void updateCycleTime(PRDevice device, long cycleTime) {


        PRPublicConfig publicConfig = this.apiManager.getLastPublicConfig();

        if ((publicConfig != null && !publicConfig.isBkproTimers())
                && (this.config != null && !this.config.getShouldAutoReportBroadcast())) {
            return;
        }
        this.apiManager.updateDeviceTimer(device, cycleTime, new PRApiResultCallback<PRBaseResponse>() {
            @Override
            public void onResponse(PRBaseResponse response) {
            }

            @Override
            public void onError(PRBaseResponse error) {
            }
        });
    }

    public void updateCycleTimeUpper(PRDevice device, long cycleTime) {


        PRPublicConfig publicConfig = this.apiManager.getLastPublicConfig();

        if ((publicConfig != null && !publicConfig.isBkproTimers())
                && (this.config != null && !this.config.getShouldAutoReportBroadcast())) {
            return;
        }
        this.apiManager.updateDeviceUpperTimer(device, cycleTime, new PRApiResultCallback<PRBaseResponse>() {
            @Override
            public void onResponse(PRBaseResponse response) {
            }

            @Override
            public void onError(PRBaseResponse error) {
            }
        });
    }

    /**
     * A UUID string becomes the node's status, with the MAC mapped to itself. The first call for a
     * MAC and node pair either stores that UUID or, without one, raises a numeric status by one,
     * for example "2" to "3". It then records the pair in the counter map.
     */
    public void updateHostTracking(final String macAddress, long node, final String uuidString, String deviceName, boolean notifyListener) {

        if (uuidString != null) {
            bkConnectStatuses.put(macAddress, uuidString);
            bkConnectMacAddresses.put(macAddress, macAddress);
        }

        String key = macAddress + "_" + node;
        if (!bkConnectCounters.containsKey(key)) {

            if (uuidString == null) {
                Integer count = 0;
                if (bkConnectStatuses.containsKey(macAddress)) {
                    count = Integer.parseInt(bkConnectStatuses.get(macAddress));
                }
                count += 1;
                bkConnectStatuses.put(macAddress, count + "");

                if (deviceName != null) {
                    bkConnectMacAddresses.put(macAddress, deviceName);
                }
            }

            bkConnectCounters.put(key, 1);
        }

        // The key is always present by this point, so the listener is told only when
        // notifyListener is true.
        if (!bkConnectCounters.containsKey(key) || notifyListener) {
            listener.onBKConnectUpdated(macAddress, "COUNTER");
        }

        long now = System.currentTimeMillis();
        bkConnectTimestamps.put(macAddress, now);
    }

    /**
     * The node and RSSI are stored, then the new UUID text is compared with the stored status
     * before updateHostTracking overwrites it. Returns true for a new node or a changed UUID set.
     */
    public boolean updateNodeTracking(final String macAddress, BluetoothDevice bluetoothDevice, final List<UUID> uuidStrings, int rssi) {
        boolean isNewDevice = false;

        if (bluetoothDevicesByNode.get(macAddress) == null) {
            isNewDevice = true;
        }

        bluetoothDevicesByNode.put(macAddress, bluetoothDevice);
        bkConnectRssi.put(macAddress, rssi);

        boolean gattChanged = true;

        String newUuid = uuidListToString(uuidStrings);
        String currentUuid = bkConnectStatuses.get(macAddress);

        if (currentUuid != null && newUuid != null && newUuid.equals(currentUuid)) {
            gattChanged = false;
        }

        updateHostTracking(macAddress, 0, newUuid, null, gattChanged);
        // A UUID text containing "ec54" marks the node rebooting, and its entries are removed 5 s
        // later.
        if (newUuid != null && (newUuid.indexOf("ec54") > -1)) {
            markBKConnectRebooting(macAddress);
        }
        if (isNewDevice || gattChanged) {
            return true;
        }

        return false;
    }

    /**
     * Uses List.toString, so the result is bracketed and comma-separated. The fixed suffix and
     * every "ffff" are removed.
     */
    private String uuidListToString(List<UUID> uuids) {
        String str = uuids.toString().replaceAll("0000-1000-8000-00805f9b34fb", "").replaceAll("ffff", "");
        return str;
    }

    /**
     * The upper flag is stored on the device before the forced batch, and AUTHORIZING is reported
     * at once.
     */
    public void forceAuthNow(PRDevice device, boolean isUpper) {
        device.setIsUpper(isUpper);
        this.setPreConnectionState(device, PRPreConnectionState.AUTHORIZING);

        List<PRDevice> devices = new ArrayList<>();
        devices.add(device);
        Log.d(">>BLEScan-reason", "forceAuthNow");
        this.bulkAuthorize(devices, true);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get it.
     */
    private void broadcastDevicesInfoLoaded() {
        Intent i = new Intent("DEVICES_INFO_LOADED");
        i.putExtra("LOCAL_CONTENT_ENABLED", localContentEnabled);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(i);
    }

    /**
     * Needs device info. A server message is decoded, wrapped as a WiFi update and sent. The key's
     * wifiConfigACK then notifies the listener and closes the link through shouldCloseConnection.
     */
    private void fetchWifi(final PRDevice device) {

        if (device.getDeviceInfo() == null) {
            return;
        }

        apiManager.fetchWiFiManageMsg(device, this.wifiSsid, this.wifiPassword, new PRApiResultCallback<PRFWManageMsg>() {
            @Override
            public void onResponse(PRFWManageMsg fwManageMsg) {
                if (fwManageMsg != null) {


                    byte[] message = BluKeyMessageEncoder.decodeMessageToBK(fwManageMsg.getMessage());
                    message = BluKeyMessageEncoder.getWiFiUpdateMessage(message);


                    sendToBluKey(message, device, "wifiConfig");

                }
            }

            // The setup ends as failed, and the link is closed as after the WiFi ack.
            @Override
            public void onError(PRBaseResponse error) {
                Log.d("PRWiFiManageMsg:error", error.toString());
                notifyServiceError(device.getDeviceId(), PRServiceError.SERVICE_FAILED);
                closeDeviceConnection(device.getDeviceId());
            }
        });
    }

    /**
     * Sends the checksum message only while AUTHENTICATED. The key then requests chunks with
     * fwChunk.
     */
    private void sendFirmwareUpdate(String fwCheckSumMsg, PRDevice device) {
        if (device.getInternalConnectionState().equals(PRInternalConnectionState.AUTHENTICATED)) {
            byte[] message = BluKeyMessageEncoder.getFWUpdateMessage(BluKeyMessageEncoder.decodeMessageToBK(fwCheckSumMsg));

            if (PRLog.ENABLE_LOGS) {
                logConnection("fw checksum = " + fwCheckSumMsg);
            }

            sendToBluKey(message, device, "fwUpd");

        }
    }

    /**
     * Handles replies for one connection. Each reply is routed by the device's internal state when
     * it arrives, so the order of state changes elsewhere decides which handler sees it.
     */
    private class BluKeyResponseListener implements BluKey.BluKeyResponseListener {


        /**
         * Only tcACK moves on to token submission; other replies are ignored in this state.
         */
        private void handleConfigAck(PRDevice device, ArrayList<String> responses) {
            String command = responses.get(0);
            if (command.equalsIgnoreCase("tcACK")) {
                // submit the auth now
                submitAuthorization(device);
            }
        }

        /**
         * A tcACK carrying a new key stores it and authorizes again, and the connection stays
         * open. A plain tcACK completes the transaction, which closes the link.
         */
        private void handleTcAck(PRDevice device, ArrayList<String> responses) {
            String command = responses.get(0);

            if ("tcACK".equalsIgnoreCase(command)) {
                if (responses.size() > 1 && !TextUtils.isEmpty(responses.get(1))) {
                    long newAuthKey = Long.parseLong(responses.get(1));
                    device.setAuthKey(newAuthKey);
                    if (PRLog.ENABLE_LOGS) {
                        logConnection("tcACK received with newAuthKey");
                    }
                    authorizeDevice(device);

                } else {
                    setInternalStateById(device.getDeviceId(), PRInternalConnectionState.TRANSACTION_COMPLETED);
                }
            }
        }

        @Override
        public void onBluKeyResponse(ArrayList<String> responses, byte[] responseData, BluetoothDevice bluetoothDevice) {

            if (PRLog.ENABLE_LOGS) {
                logConnection("onBluKeyResponse received for command " + responses);
            }

            if (bluetoothDevice == null) {
                return;
            }

            PRDevice device = bleScan.findPRDeviceByAddress(bluetoothDevice.getAddress());

            if (device == null) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("onBluKeyResponse - PRDevice is missing in the list ");
                }
                return;
            }

            PRInternalConnectionState connState = device.getInternalConnectionState();

            for (int i = 0; i < responses.size(); i++) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("State:" + connState + " onBluKeyResponse, Auth Req Response : " + responses.get(i));
                }
            }

            if (PRInternalConnectionState.CONFIG_MSG_SUBMITTED.equals(connState)) {
                handleConfigAck(device, responses);
            } else if (PRInternalConnectionState.TRANSACTION_COMPLETED_ACK_AWAITED.equals(connState)) {
                handleTcAck(device, responses);
            } else if (PRInternalConnectionState.AUTH_TOKEN_SUBMITTED.equals(connState)) {
                handleAuthTokenResponse(device, responses, responseData);
            } else if (PRInternalConnectionState.AUTHENTICATED.equals(connState)) {


                for (int i = 0; i < responses.size(); i++) {

                    if (PRLog.ENABLE_LOGS) {
                        logConnection("BKSAuthenticated, Auth Req Response : " + responses.get(i));
                    }

                }
                handleAuthenticatedResponse(device, responses, responseData);
            } else if (PRInternalConnectionState.CANCEL_SENT.equals(connState)) {
                setInternalStateById(device.getDeviceId(), PRInternalConnectionState.CANCELLED);
            }
        }

        @Override
        public void onBluKeyResponseTimeOut(BluetoothDevice bluetoothDevice) {

            if (PRLog.ENABLE_LOGS) {
                logConnection("onBluKeyResponseTimeOut received");
            }

            if (bluetoothDevice != null) {
                PRDevice device = bleScan.findPRDeviceByAddress(bluetoothDevice.getAddress());
                if (device != null) {
                    setInternalState(device, PRInternalConnectionState.TRANSACTION_ERROR);
                    closeDeviceConnection(device.getDeviceId());
                }
            }
        }

        /**
         * A failed download ends a service connection as a failed update. On other connections the
         * transfer is simply skipped.
         */
        private void downloadFirmware(final String firmwareUrl, final int newFirmwareVersion, final long deviceId, final String fwCheckSumMsg) {

            apiManager.downloadFirmwareImage(firmwareUrl, new PRApiResultCallback<byte[]>() {

                @Override
                public void onResponse(byte[] firmwareImageData) {


                    if (PRLog.ENABLE_LOGS) {
                        logConnection("fwImage data downloaded from the network ...." + firmwareUrl);
                    }

                    startFirmwareUpdate(deviceId, firmwareImageData, newFirmwareVersion, fwCheckSumMsg);


                }

                @Override
                public void onError(PRBaseResponse error) {
                    endServiceOnFirmwareError(deviceId);
                }
            });
        }

        /**
         * A firmware step that fails ends a service connection as a failed update, as fwFail does,
         * so the disconnect reports SERVICE_FAILED. Other connections go on without the update.
         */
        private void endServiceOnFirmwareError(long deviceId) {
            if (isServiceConnection()) {
                PRDeviceManager.this.serviceInfo.setFWUpdateFailed();
                closeDeviceConnection(deviceId);
            }
        }

        /**
         * Closing replies are checked first. Otherwise the first item is the command, and it is
         * handled by name; unknown commands are ignored.
         */
        private void handleAuthenticatedResponse(PRDevice device, ArrayList<String> responses, byte[] responseData) {


            String command = responses.get(0);

            if (PRLog.ENABLE_LOGS) {
                logConnection("handleAuthencticatedState command - " + command);
            }

            if (shouldCloseConnection(responses)) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("shouldCloseConnection");
                }

                // This marks the firmware update as failed, so the disconnect ends in
                // SERVICE_FAILED.
                if (command.equals("fwFail") && PRDeviceManager.this.isServiceConnection() && PRDeviceManager.this.serviceInfo != null) {
                    PRDeviceManager.this.serviceInfo.setFWUpdateFailed();
                }

                if (command.equals("wifiConfigACK")) {
                    if (PRDeviceManager.this.listener != null) {

                        PRDeviceManager.this.listener.onWiFiConfigAck(device.getDeviceId());
                    }
                }

                closeDeviceConnection(device.getDeviceId());
                return;
            }

            switch (command) {
                case "dt":

                    // Only the first upload of a non-firmware service sends the started event,
                    // because max count is still 0 until the first upload response sets it.
                    if (PRDeviceManager.this.isServiceConnection() && !PRDeviceManager.this.serviceInfo.isFirmwareService() && PRDeviceManager.this.serviceInfo.getMaxMsgCount() == 0) {
                        PRDeviceManager.this.notifyDeviceConnectionEvent(device, PRConnectionEvent.SERVICE_TRANSACTION_UPLOAD_STARTED);
                    }

                    uploadTransaction(device, responseData, "dt");
                     break;


                case "VendSuccess":
                    // transactionStatus is set first so setInternalState can map
                    // TRANSACTION_COMPLETED. With data, completion waits for the server's reply
                    // message and the key's tcACK.
                    transactionStatus = TransactionCompletedStatus.SUCCESS;
                    if (responseData != null && responseData.length > 0) {
                        uploadTransaction(device, responseData, "VendSuccess");
                    } else {
                        setInternalState(device, PRInternalConnectionState.TRANSACTION_COMPLETED);
                    }

                    break;

                case "VendFailure":
                    transactionStatus = TransactionCompletedStatus.FAILURE;
                    // Uploaded even without response data, unlike success and cancel.
                    uploadTransaction(device, responseData, "VendFailure");

                    break;

                case "VendCancel":
                    transactionStatus = TransactionCompletedStatus.CANCELED;
                    if (responseData != null && responseData.length > 0) {
                        uploadTransaction(device, responseData, "VendCancel");
                    } else {
                        setInternalState(device, PRInternalConnectionState.TRANSACTION_COMPLETED);
                    }
                    break;

                // fwDone and fwChunk share one handler. For fwDone it reports the final chunk as
                // sent.
                case "fwDone":
                    handleFwChunkRequest(responses, device);
                    break;

                case "fwChunk":
                    handleFwChunkRequest(responses, device);
                    break;

                case "canACK":
                    setInternalStateById(device.getDeviceId(), PRInternalConnectionState.CANCELLED);
                    break;

                case "dbg":
                    uploadDebugData(device, responseData);
                    break;

                case "laundryConfigACK":
                    if (PRDeviceManager.this.listener != null) {

                        PRDeviceManager.this.listener.onLaundryConfigAck(device.getDeviceId());
                    }
                    break;

                // The key has no transactions left. Pending firmware and pricing work starts only
                // now, so uploads finish first.
                case "noTxn":
                    if (listener != null) {
                        listener.onAllTransactionsUploaded(device.getDeviceId());
                    }

                    if (pendingFirmwareDevice != null) {
                        int firmwareVersion = device.getBleFWVersion();
                        boolean isBaseFWUpgradeRequired = checkBaseFirmwareUpdate(device, firmwareVersion);

                        // The install check is asked for when a base update is needed or this is a
                        // firmware service. A firmware service also forces the update.
                        fetchFirmware(pendingFirmwareDevice, isBaseFWUpgradeRequired || (isServiceConnection() && PRDeviceManager.this.serviceInfo.isFirmwareService()), isServiceConnection() && PRDeviceManager.this.serviceInfo.isFirmwareService());
                        pendingFirmwareDevice = null;
                    }

                    if (pendingPricingDevice != null) {
                        initiatePricingTransfer(pendingPricingDevice.getDeviceId(), true);
                        pendingPricingDevice = null;
                    }


                    break;
            }
        }

        /**
         * Handles replies to a submitted token. authACK carries a reason, either ok, bal, msg or
         * old, with extra fields; tcACK carries a new key.
         */
        private void handleAuthTokenResponse(PRDevice device, ArrayList<String> responses, byte[] responseData) {

            for (int i = 0; i < responses.size(); i++) {
                if (PRLog.ENABLE_LOGS) {
                    logConnection("BKSTokenSubmitted, Auth Req Response : " + responses.get(i));
                }
            }


            PRInternalConnectionState connState = device.getInternalConnectionState();
            String command = responses.get(0);

            if (connState == PRInternalConnectionState.AUTH_TOKEN_SUBMITTED) {
                switch (command) {
                    case "authACK":

                        String reason = responses.get(1);

                        switch (reason) {
                            case "ok":

                                if (PRLog.ENABLE_LOGS) {
                                    logConnection("CMD_RESPONSE_OK");
                                }

                                String currentVersionStr = responses.get(2);

                                // AUTHENTICATED is set before the info check, so pending items and
                                // keys are sent even when the device has no info.
                                setInternalState(device, PRInternalConnectionState.AUTHENTICATED);
                                PRDeviceInfo prDeviceInfo = device.getDeviceInfo();
                                if (prDeviceInfo == null) {
                                    return;
                                }
                                int currentVersion = Integer.parseInt(currentVersionStr);
                                device.setBleFWVersion(currentVersion);
                                int recVersion = prDeviceInfo.getFirmwareVersion();

                                boolean isBaseFWUpgradeRequired = checkBaseFirmwareUpdate(device, currentVersion);

                                // Pricing mode wins over WiFi, and WiFi over firmware. The
                                // firmware branch runs for non-service connections, for a needed
                                // base update, or when the service asks for a firmware check.
                                if (PRDeviceManager.this.pricingTransferMode) {
                                    pendingPricingDevice = device;
                                } else if (!TextUtils.isEmpty(wifiSsid)) {
                                    fetchWifi(device);
                                } else if (!isServiceConnection() || isBaseFWUpgradeRequired || PRDeviceManager.this.serviceInfo.shouldCheckFirmwareUpdate()) {

                                    // For example, outside a service with version 7 reported and
                                    // info versions 5 and 6, 5 != 6 makes the device pending. A
                                    // reported version of 0 alone never triggers it.
                                    if ((PRDeviceManager.this.isServiceConnection() && PRDeviceManager.this.serviceInfo.shouldCheckFirmwareUpdate()) || isBaseFWUpgradeRequired || (currentVersion > 0 && recVersion != prDeviceInfo.getAssignedVersion())) {
                                        if (PRLog.ENABLE_LOGS) {
                                            logConnection("isBaseFWUpgradeRequired = " + isBaseFWUpgradeRequired);
                                        }
                                        pendingFirmwareDevice = device;
                                    } else {
                                        if (PRLog.ENABLE_LOGS) {
                                            logConnection("FW Upgrade not required");
                                        }
                                        // A service connection with nothing to update has no more
                                        // work, so the link is closed.
                                        if (isServiceConnection()) {
                                            closeDeviceConnection(device.getDeviceId());
                                        }
                                    }

                                }

                                break;

                            case "bal":
                                // Not enough balance
                                long newAuthKey = Long.parseLong(responses.get(2));
                                device.setAuthKey(newAuthKey);
                                notifyConnectionEvent(device.getDeviceId(), PRConnectionEvent.CONNECTION_FAILED_INSUFFICIENT_BALANCE);
                                setInternalStateById(device.getDeviceId(), PRInternalConnectionState.AUTHENTICATION_FAILED);

                                break;

                            case "msg":
                                // The tag is "authACK", not a Vend command, so the server reply is
                                // sent without entering TRANSACTION_COMPLETED_ACK_AWAITED.
                                uploadTransaction(device, responseData, "authACK");
                                break;

                            case "old":
                                // On a service connection to a pulse-based device a stale key ends
                                // the service with KEY_NOT_IN_ONE_BUTTON_MODE instead of
                                // reauthorizing.
                                if (PRDeviceManager.this.isServiceConnection() && device.getDeviceInfo() != null && device.getDeviceInfo().isPulseBasedDevice()) {
                                    if (PRLog.ENABLE_LOGS) {
                                        logConnection("Auth was old and device was of pulse type, hence disconnecting as sending new auth will result in a operator roles doing txn on their own machine");
                                    }
                                    notifyServiceError(device.getDeviceId(), PRServiceError.KEY_NOT_IN_ONE_BUTTON_MODE);
                                    setInternalStateById(device.getDeviceId(), PRInternalConnectionState.AUTHENTICATION_FAILED);
                                } else {
                                    // The authorization key used was too old. Store the new key and
                                    // reauthorize.
                                    reauthorizeWithKey(device, Long.parseLong(responses.get(2)));
                                }

                                break;

                            default:
                                notifyConnectionEvent(device.getDeviceId(), PRConnectionEvent.CONNECTION_FAILED_INVALID_AUTHORIZATION);
                                setInternalStateById(device.getDeviceId(), PRInternalConnectionState.AUTHENTICATION_FAILED);
                                break;
                        }

                        break;

                    case "tcACK":
                        // A tcACK in this state stores the new key and authorizes again, and the
                        // connection stays open.
                        if (responses.size() > 1 && responses.get(1) != null) {
                            long newAuthKey = Long.parseLong(responses.get(1));

                            reauthorizeWithKey(device, newAuthKey);
                        }
                        break;
                }
            }
        }

        /**
         * REAUTHORIZING makes authorizeDevice skip the AUTHORIZING pre-state and submit the token
         * when the server answers, on the same link.
         */
        private void reauthorizeWithKey(PRDevice device, long newAuthKey) {
            device.setAuthKey(newAuthKey);
            setInternalState(device, PRInternalConnectionState.REAUTHORIZING);
            if (PRLog.ENABLE_LOGS) {
                logConnection("Old command received, so reauthorizing with newAuthKey " + newAuthKey);
            }
            authorizeDevice(device);
        }

        /**
         * Pro devices get a manage message with the override key when one is set. The other
         * devices get a checksum and download URL. A request error ends a service connection as a
         * failed update.
         */
        private void fetchFirmware(final PRDevice device, boolean checkInstall, boolean forceFW) {
            PRDeviceInfo prDeviceInfo = device.getDeviceInfo();
            if (prDeviceInfo == null) {
                return;
            }

            if (prDeviceInfo.isProDevice()) {
                long authKey = PRDeviceManager.this.overrideAuthKey > 0 ? PRDeviceManager.this.overrideAuthKey : device.getAuthKey();

                apiManager.fetchFWManageMsg(device, authKey, new PRApiResultCallback<PRFWManageMsg>() {
                    @Override
                    public void onResponse(PRFWManageMsg fwManageMsg) {
                        if (fwManageMsg != null) {
                            String fwCheckSumMsg = fwManageMsg.getMessage();
                            int newFirmwareVersion = fwManageMsg.getVersion();
                            // The image URL is built from the SDK API URL and version. A version
                            // of 0 means no download: the install version is used and the image is
                            // made without data.
                            String firmwareUrl = CalvaNorSDK.INSTANCE.getApiUrl() + "/device/firmware/" + newFirmwareVersion + ".image";

                            if (newFirmwareVersion == 0) {
                                newFirmwareVersion = fwManageMsg.getInstall();
                                handleFirmwareVersion(device, newFirmwareVersion, fwCheckSumMsg, firmwareUrl, true);
                            } else {
                                handleFirmwareVersion(device, newFirmwareVersion, fwCheckSumMsg, firmwareUrl, false);
                            }

                        }
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        Log.d("PRFWManageMsg:error", error.toString());
                        endServiceOnFirmwareError(device.getDeviceId());
                    }
                });

            } else {
                apiManager.getFirmwareChecksum(device, checkInstall, forceFW, new PRApiResultCallback<PRFirmwareChecksumResponse>() {
                    @Override
                    public void onResponse(PRFirmwareChecksumResponse firmwareChecksumResponse) {
                        if (firmwareChecksumResponse != null) {
                            String firmwareUrl = firmwareChecksumResponse.getFirmareUrl();
                            String fwCheckSumMsg = firmwareChecksumResponse.getChecksum();
                            int newFirmwareVersion = firmwareChecksumResponse.getFirmwareVersion();

                            handleFirmwareVersion(device, newFirmwareVersion, fwCheckSumMsg, firmwareUrl, false);
                        }
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        endServiceOnFirmwareError(device.getDeviceId());
                    }
                });
            }
        }

        /**
         * Starts an update only when the server version differs from the version in the device
         * info. On a service connection the listener gets the started event, or the ended event
         * when nothing changes.
         */
        private void handleFirmwareVersion(PRDevice device, int newFirmwareVersion, String fwCheckSumMsg, String firmwareUrl, boolean preDownloaded) {
            PRDeviceInfo prDeviceInfo = device.getDeviceInfo();
            if (prDeviceInfo == null) {
                return;
            }

            if (PRLog.ENABLE_LOGS) {
                logConnection("versionFromServer is " + newFirmwareVersion + " and current Version in the key is " + prDeviceInfo.getFirmwareVersion());
            }

            long deviceId = device.getDeviceId();
            if (newFirmwareVersion != prDeviceInfo.getFirmwareVersion()) {
                if (preDownloaded) {
                    startFirmwareUpdate(deviceId, null, newFirmwareVersion, fwCheckSumMsg);
                } else {
                    downloadFirmware(firmwareUrl, newFirmwareVersion, device.getDeviceId(), fwCheckSumMsg);
                }

                if (isServiceConnection()) {
                    notifyConnectionEvent(deviceId, PRConnectionEvent.FIRMWARE_UPDATE_STARTED);
                }
            } else {
                if (isServiceConnection()) {
                    notifyConnectionEvent(deviceId, PRConnectionEvent.FIRMWARE_UPDATE_ENDED);
                }
            }
        }

        /**
         * The state is checked again because this runs after a network request. The image is kept
         * in the static field for the chunk requests, then the checksum message starts the
         * transfer.
         */
        private void startFirmwareUpdate(long deviceId, byte[] firmwareImageData, int newFirmwareVersion, String fwCheckSumMsg) {
            PRDevice device = bleScan.findPRDevice(deviceId);

            if (device != null && PRInternalConnectionState.AUTHENTICATED.equals(device.getInternalConnectionState())) {
                if (firmwareImageData != null) {
                    firmwareImage = new FirmwareImage(firmwareImageData, newFirmwareVersion);
                } else {
                    firmwareImage = new FirmwareImage(newFirmwareVersion);
                }

                sendFirmwareUpdate(fwCheckSumMsg, device);
            }
        }

        /**
         * wifiConfigACK always closes. On a service connection, a finished firmware update closes
         * on any reply, because the key must reboot. noTxn closes a non-firmware service and
         * fwFail closes any service.
         */
        private boolean shouldCloseConnection(ArrayList<String> responses) {
            if (responses != null && responses.size() != 0) {
                String command = responses.get(0);
                if ("wifiConfigACK".equalsIgnoreCase(command)) {
                    return true;

                } else if (isServiceConnection()) {
                    if (serviceInfo.isFirmwareUpdated()) {
                        if (PRLog.ENABLE_LOGS) {
                            logConnection("BK Reboot Required ");
                        }

                        return true;
                    }
                    if (!serviceInfo.isFirmwareService() && "noTxn".equalsIgnoreCase(command)) {
                        return true;
                    } else if ("fwFail".equalsIgnoreCase(command)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The debug payload is encoded and uploaded; success acknowledges to the key. A failed
         * upload is a transaction error, and the link is closed.
         */
        private void uploadDebugData(final PRDevice device, byte[] responseData) {

            final String[] messages = new String[1];
            messages[0] = BluKeyMessageEncoder.encodeMessageFromBK(responseData);

            apiManager.uploadDebugData(device, messages, new PRApiResultCallback<PRDebugDataResponse>() {
                @Override
                public void onResponse(PRDebugDataResponse response) {
                    byte[] message = BluKeyMessageEncoder.getDebugAckMessage();
                    sendToBluKey(message, device, "dbgACK");
                }

                @Override
                public void onError(PRBaseResponse error) {
                    setInternalState(device, PRInternalConnectionState.TRANSACTION_ERROR);
                    closeDeviceConnection(device.getDeviceId());
                }
            });
        }

        /**
         * Needs device info and uses the override key when set. The config is sent as a laundry
         * config message, and the key answers with laundryConfigACK. Errors go to the listener
         * with the server reason.
         */
        private void fetchPricing(final PRDevice device) {
            if (device.getDeviceInfo() == null) {
                return;
            }
            long authKey = PRDeviceManager.this.overrideAuthKey > 0 ? PRDeviceManager.this.overrideAuthKey : device.getAuthKey();

            apiManager.fetchPricingConfigMsg(device, authKey, isUpperMachine, new PRApiResultCallback<PRFWManageMsg>() {
                @Override
                public void onResponse(PRFWManageMsg response) {
                    if (response != null) {
                        byte[] message = BluKeyMessageEncoder.decodeMessageToBK(response.getMessage());
                        message = BluKeyMessageEncoder.getLaundryConfigMessage(message);

                        sendToBluKey(message, device, "laundryConfig");
                    }
                }

                @Override
                public void onError(PRBaseResponse error) {
                    if (listener != null) {
                        listener.onServiceError(device.getDeviceId(), PRServiceError.LAUNDRY_CONFIG_ERROR, error.getReason());
                    }
                    Log.d("PRPricingManageMsg:error", error.toString());
                }
            });
        }

        /**
         * Sends the requested chunk and reports progress. For example, with 0 chunks counted the
         * total is taken as 100. fwChunk "39" sends chunk 39 and reports 40 of 100, and 40 is a
         * multiple of 10, so the server gets progress too. fwDone counts as chunk max - 1,
         * reporting 100 of 100.
         */
        private void handleFwChunkRequest(ArrayList<String> responses, final PRDevice device) {

            if (PRLog.ENABLE_LOGS) {
                PRDeviceManager.this.logConnection("FW Chunk requested");
            }

            if (firmwareImage == null) {
                return;
            }

            final long deviceId = device.getDeviceId();

            int maxChunkNum = firmwareImage.getChunkCount() == 0 ? 100 : firmwareImage.getChunkCount();

            int numChunksTransferred = maxChunkNum - 1;

            if ("fwChunk".equalsIgnoreCase(responses.get(0))) {
                numChunksTransferred = Integer.parseInt(responses.get(1));

                byte[] chunk = firmwareImage.getChunk(numChunksTransferred);

                if (chunk != null) {
                    byte[] message = BluKeyMessageEncoder.getFWChunkMessage(numChunksTransferred, chunk);
                    sendToBluKey(message, device, "fwChunk");
                }
            }

            final int numChunksTransferredFinal = numChunksTransferred + 1;

            final int numberMaxChunkNum = maxChunkNum;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PRDeviceManager.this.listener != null) {
                        PRServiceType type = null;
                        if (isServiceConnection()) {

                            type = PRDeviceManager.this.serviceInfo.getServiceType();
                        }

                        PRDeviceManager.this.listener.onServiceProgress(deviceId, type, numChunksTransferredFinal, numberMaxChunkNum);

                        if (PRLog.ENABLE_LOGS) {
                            PRDeviceManager.this.logConnection("updateFWProgress:" + Integer.toString(numChunksTransferredFinal));
                        }
                    }
                }
            });

            // The server gets progress every 10 chunks and at the final one, not on every request.
            if (numChunksTransferredFinal > 0 && (numChunksTransferredFinal % 10 == 0 || numChunksTransferredFinal == maxChunkNum)) {
                PRDeviceManager.this.apiManager.updateFirmwareProgress(device, numChunksTransferredFinal, maxChunkNum, firmwareImage.getVersion());
            }

            if (PRDeviceManager.this.isServiceConnection()) {
                // Progress is stored on the service session. The final chunk marks firmware as
                // updated, so the next reply closes the link through shouldCloseConnection.
                PRDeviceManager.this.serviceInfo.setMaxMsgCount(maxChunkNum);
                PRDeviceManager.this.serviceInfo.setProgressCount(numChunksTransferredFinal);
                if (numChunksTransferredFinal == maxChunkNum) {
                    if (PRLog.ENABLE_LOGS) {
                        logConnection("Final Chunk was sent to BluKey 500ms before, so ending connection");
                    }

                    PRDeviceManager.this.serviceInfo.setFirmwareUpdated(true);
                    if (PRDeviceManager.this.serviceInfo.isCollectionService() && PRDeviceManager.this.serviceInfo.isBaseFWUpdateRequired()) { // to not run the base firmware again for collection after disconnection
                        PRDeviceManager.this.serviceInfo.setPaused(true);
                    }
                }
            }
        }

        /**
         * Uploads one message with the device location. A reply message from the server is sent
         * back to the key as a tc message. For Vend commands the state becomes
         * TRANSACTION_COMPLETED_ACK_AWAITED first, so the key's tcACK reaches handleTcAck.
         */
        private void uploadTransaction(final PRDevice device, final byte[] responseData, final String command) {
            final String[] messages = new String[1];
            messages[0] = BluKeyMessageEncoder.encodeMessageFromBK(responseData);
            if (PRLog.ENABLE_LOGS) {
                logConnection("uploading Transaction");
            }
            apiManager.uploadTransactions(device, messages, listener.getDeviceLocation(), new PRApiResultCallback<PRTransactionUploadResponse>() {
                @Override
                public void onResponse(PRTransactionUploadResponse result) {

                    String[] messages = result.getMessages();
                    PROfflineTransactions txns = result.getOfflineTransactions();
                    // The credit hash is used up by a successful vend, so it is cleared even when
                    // the reply has no message.
                    if (command != null && command.equals("VendSuccess")) {
                        device.setCreditHash(null);
                    }

                    if (messages != null && messages.length > 0 && !TextUtils.isEmpty(messages[0])) {
                        byte[] respMessage = BluKeyMessageEncoder.decodeMessageToBK(messages[0]);
                        if ("VendSuccess".equals(command) || "VendFailure".equals(command) || "VendCancel".equals(command)) {
                            setInternalStateById(device.getDeviceId(), PRInternalConnectionState.TRANSACTION_COMPLETED_ACK_AWAITED);
                        }
                        byte[] message = BluKeyMessageEncoder.getTransactionCompleteMessage(respMessage);
                        sendToBluKey(message, device, "tc");

                        if (PRDeviceManager.this.isServiceConnection() && !PRDeviceManager.this.serviceInfo.isFirmwareService()) {
                            // update the progress to the Activity
                            if (PRLog.ENABLE_LOGS) {
                                logConnection("uploadTransaction success");
                            }

                            // The first response fixes the total at remaining + 1; later ones
                            // report progress as total minus remaining. For example, 9 remaining
                            // sets total 10, and a later response with 4 remaining reports 6 of
                            // 10.
                            if (PRDeviceManager.this.serviceInfo.getMaxMsgCount() == 0) {
                                PRDeviceManager.this.serviceInfo.setMaxMsgCount(txns.getTotalTransactionCount() + 1); // plus 1 just add some units for firmware update
                                if (PRLog.ENABLE_LOGS) {
                                    logConnection("Total Transactions to Upload " + PRDeviceManager.this.serviceInfo.getMaxMsgCount());
                                }
                            }

                            PRDeviceManager.this.serviceInfo.setProgressCount(PRDeviceManager.this.serviceInfo.getMaxMsgCount() - txns.getTotalTransactionCount());

                            if (PRDeviceManager.this.listener != null) {
                                PRDeviceManager.this.listener.onServiceProgress(device.getDeviceId(), PRDeviceManager.this.serviceInfo.getServiceType(), PRDeviceManager.this.serviceInfo.getProgressCount(), PRDeviceManager.this.serviceInfo.getMaxMsgCount());
                            }
                        }
                    } else {
                        // A successful vend with no reply message is reported as an upload
                        // failure; other commands get no event.
                        if (command.equals("VendSuccess")) {
                            notifyDeviceConnectionEvent(device, PRConnectionEvent.TRANSACTION_UPLOAD_FAILURE);
                        }
                    }
                    PRTxnMessageInfo[] messageInfos = result.getMessagesInfo();
                    if (messageInfos != null && messageInfos.length > 0) {
                        for (int i = 0; i < messageInfos.length; i++) {
                            if (listener != null) {
                                listener.onTransactionUploaded(device.getDeviceId(), messageInfos[i].getTxnId(), messageInfos[i].getPartnerUserId(), messageInfos[i].getIsUpperMachine());
                            }

                            if (messageInfos[i].getOfferId() != null && messageInfos[i].getUserId() != null && apiManager.getCurrentUserId() != null) {
                                // Every listed device with any offers loses its cached auth, and
                                // the loop over message infos stops at the first match.
                                if (messageInfos[i].getUserId().equals(apiManager.getCurrentUserId())) { // user's txn, remove auths of all devices having this offer
                                    List<PRDevice> deviceList = getDeviceList();
                                    for (int j = 0; j < deviceList.size(); j++) {
                                        PRDeviceInfo info = deviceList.get(j).getDeviceInfo();
                                        if (info != null && info.getOffers() != null && info.getOffers().size() > 0) {

                                            deviceAuthsById.remove(String.valueOf(deviceList.get(j).getDeviceId()));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(PRBaseResponse error) {
                    // Only VendSuccess reports the failure; other commands fail silently and the
                    // state is unchanged.
                    if (command.equals("VendSuccess")) {
                        notifyDeviceConnectionEvent(device, PRConnectionEvent.TRANSACTION_UPLOAD_FAILURE);
                    }
                }
            });
        }
    }

}
