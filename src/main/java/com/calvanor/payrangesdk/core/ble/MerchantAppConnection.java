/*
 * Connects to a BLE device over GATT, reads its service list, and reports a machine id and a
 * customer id taken from the first service UUID that has a known prefix. connect() opens the link.
 * The GATT callback then starts discovery once connected, parses UUIDs when discovery ends, and
 * disconnects. A disconnect before discovery has run posts another connect(), and connect() gives
 * up with onFailure after five attempts. connect(), cleanup() and the callback share
 * servicesFound, retryCount and gatt, and cleanup() resets all three so the object can connect
 * again.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.calvanor.payrangesdk.helpers.PRLog;

import java.util.List;

public class MerchantAppConnection {
    private static final String TAG = "MerchantAppConnection";

    private static final String UUID_PREFIX = "818D72F2-DC83-";
    private static final String UUID_SEPARATOR = "-";

    /**
     * Bound to the looper of the thread that builds this object, so reconnects and cleanup are
     * posted there rather than run inside the GATT callback.
     */
    private Handler handler;
    private MerchantAppConnectionCallback callback;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    private Context context;
    private boolean servicesFound;
    /**
     * Counts attempts since the last cleanup(); connect() allows five.
     */
    private int retryCount = 0;

    MerchantAppConnection(BluetoothDevice device, Context context, MerchantAppConnectionCallback callback) {
        this.device = device;
        this.context = context;
        this.callback = callback;

        handler = new Handler();

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(TAG, "onConnectionStateChange  status = " + status + " newState " + newState);
                }

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(TAG, "onConnectionStateChange  STATE_CONNECTED");
                    }

                    // Discovery needs a live link, so it starts only on STATE_CONNECTED; its
                    // result arrives in onServicesDiscovered.
                    gatt.discoverServices();

                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(TAG, "triggered discoverServices");
                    }

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(TAG, "onConnectionStateChange  STATE_DISCONNECTED");
                    }

                    if (!servicesFound) {
                        // if the services discovery wasn't completed before this disconnect, connect again
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each retry goes through connect(), so it counts toward the
                                // five-attempt limit, and the sixth call reports onFailure instead
                                // of connecting.
                                MerchantAppConnection.this.connect();
                            }
                        });
                    } else {
                        // otherwise clean up
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cleanup();
                            }
                        });
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(TAG, "onServicesDiscovered  status = " + status);
                }

                List<BluetoothGattService> services = gatt.getServices();

                if (services != null) {
                    // look for the id
                    for (int i=0; i<services.size(); i++) {
                        // UUID.toString() gives lower-case hex, so the string is upper-cased
                        // before it is matched against the upper-case prefix.
                        String currentUUID = services.get(i).getUuid().toString().toUpperCase();
                        PRLog.d(TAG, "UUID = " + currentUUID);

                        // The id is the third and fourth groups joined and parsed as decimal, and
                        // customerId is the fifth group. For example,
                        // 818D72F2-DC83-0012-3456-000000000789 gives id 123456 and customerId 789.
                        // A group with hex letters throws, and the loop moves to the next
                        // service.
                        if (currentUUID.startsWith(UUID_PREFIX)) {
                            try {
                                String[] currentUUIDComponents = currentUUID.split(UUID_SEPARATOR);
                                // The two joined groups hold at most eight digits, so the value
                                // fits in an int before it is widened to long.
                                long id = Integer.parseInt(currentUUIDComponents[2] + currentUUIDComponents[3]);
                                long customerId = Long.parseLong(currentUUIDComponents[4]);

                                if (callback != null) {
                                    callback.onSuccess(gatt.getDevice().getAddress(), customerId, id);
                                }
                                break;
                            } catch (NumberFormatException ignore) { }
                        }
                    }
                }

                // This flag is set whether or not a service matched, so the disconnect below
                // always leads to cleanup and not a retry; with no match, neither callback runs.
                servicesFound = true;

                // disconnect when done
                gatt.disconnect();
            }
        };
    }

    private void cleanup() {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(TAG, "cleaning up merchant app connection");
        }

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        retryCount = 0;
        servicesFound = false;
    }

    public boolean connect() {
        // Five calls each connect, and the sixth reports failure; for example, retryCount goes 0→1
        // on the first call and stops at 5.
        if (retryCount < 5) {
            retryCount += 1;

            if (PRLog.ENABLE_LOGS) {
                PRLog.d(TAG, "connecting to the merchant app, connection attempt #" + retryCount);
            }

            servicesFound = false;
            if (gatt != null) {
                gatt.close();
            }
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

            return true;
        } else {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(TAG, "exceeded max retries, calling back failure");
            }

            if (callback != null) {
                callback.onFailure(device.getAddress());
            }

            // Resets retryCount to 0, so a later connect() starts a fresh set of five attempts.
            cleanup();

            return false;
        }
    }

    interface MerchantAppConnectionCallback {
        void onSuccess(String deviceAddress, long customerId, long machineId);
        void onFailure(String deviceAddress);
    }
}
