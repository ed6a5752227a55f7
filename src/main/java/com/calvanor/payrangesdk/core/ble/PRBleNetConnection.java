/*
 * Connects to a BLE device, finds the first service whose UUID starts with a fixed prefix, and
 * writes the given data string to that service's first characteristic. connect() opens the link,
 * onConnectionStateChange starts discovery, and onServicesDiscovered issues the write and reports
 * onSuccess. onCharacteristicWrite then closes the GATT client. Disconnects cause no retry here:
 * connect() only counts calls made by the caller, and the sixth call reports onFailure and resets
 * the count.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.calvanor.payrangesdk.helpers.PRLog;

import java.util.List;

public class PRBleNetConnection {
    private static final String TAG = "PRBleNetConnection";

    private static final String UUID_PREFIX = "0000EC51-0000";
    private static final String UUID_SEPARATOR = "-";

    private Handler handler;
    private PRBleNetConnectionCallback callback;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    private Context context;
    private boolean servicesFound;
    private int retryCount = 0;

    /**
     * The callback captures data and writes it once a matching service is found.
     */
    public PRBleNetConnection(BluetoothDevice device, Context context, final String data, PRBleNetConnectionCallback callback) {
        this.device = device;
        this.context = context;
        this.callback = callback;

        handler = new Handler();

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(TAG, "PRBleNetConnection  status = " + status + " newState " + newState);
                }

                // Disconnects are only logged; no reconnect starts from this callback.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(TAG, "onConnectionStateChange  STATE_CONNECTED");
                    }

                    if (gatt != null) {
                        gatt.discoverServices();
                    }

                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(TAG, "triggered discoverServices");
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(TAG, "onServicesDiscovered  status = " + status);
                }

                if(gatt == null) {
                    return;
                }

                List<BluetoothGattService> services = gatt.getServices();

                if (services != null) {
                    // look for the service to write the data to
                    for(int i=0; i<services.size(); i++) {
                        String currentUUID = services.get(i).getUuid().toString().toUpperCase();
                        PRLog.d(TAG, "UUID = " + currentUUID);

                        if(currentUUID.startsWith(UUID_PREFIX)) {
                            try {
                                BluetoothGattCharacteristic characteristic = services.get(i).getCharacteristics().get(0);
                                gatt.setCharacteristicNotification(characteristic, true);
                                // Notification is enabled before the write, and onSuccess follows
                                // as soon as the write has been issued, before
                                // onCharacteristicWrite reports how it went.
                                characteristic.setValue(data);
                                gatt.writeCharacteristic(characteristic);

                                if(PRBleNetConnection.this.callback != null) {
                                    PRBleNetConnection.this.callback.onSuccess(device.getAddress());
                                }

                                // The loop stops at the first matching service; if none matches,
                                // neither callback runs and the client stays open.
                                return;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                if(PRBleNetConnection.this.callback != null) {
                                    PRBleNetConnection.this.callback.onFailure(device.getAddress());
                                }

                            }
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (gatt == null) {
                    return;
                }

                // The field is cleared only when this callback belongs to the current client, so a
                // later connect() or cleanup() won't close that client again; an older client is
                // still closed below.
                if (gatt == PRBleNetConnection.this.gatt) {
                    PRBleNetConnection.this.gatt = null;
                }

                // The connection is closed on the first write callback, whatever status it
                // reports.
                gatt.close();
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
        // Five attempts are allowed between cleanups; the sixth call reports onFailure, and
        // cleanup() resets the count to 0.
        if (retryCount < 5) {
            retryCount += 1;

            if (PRLog.ENABLE_LOGS) {
                PRLog.d(TAG, "connecting to the merchant app, connection attempt #" + retryCount);
            }

            servicesFound = false;
            // Any earlier client is closed before connectGatt opens a new one over the LE
            // transport.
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

            cleanup();

            return false;
        }
    }

    /**
     * onSuccess means the write was issued, not that it has completed.
     */
    public interface PRBleNetConnectionCallback {
        void onSuccess(String deviceAddress);
        void onFailure(String deviceAddress);
    }
}
