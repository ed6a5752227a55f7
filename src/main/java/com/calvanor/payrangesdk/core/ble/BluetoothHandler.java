/*
 * Tracks whether the SDK itself enabled the adapter. btRestore disables the adapter only in that
 * case, and while a connection or scan runs it sets restorePending and waits. updateState and
 * setScanning then run the waiting restore once their flag clears. A broadcast receiver relays
 * state changes and finishes the optional off-and-on recycle begun in the constructor.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Turns Bluetooth on for the SDK and back off when the SDK was the one that turned it on. The
 * restore waits while a scan or a connection is running. Adapter state changes are passed on as
 * the local broadcasts BLUETOOTH_TURNED_ON/OFF and BLUETOOTH_TURNING_ON/OFF.
 */
class BluetoothHandler {
    private final BluetoothAdapter adapter;
    private boolean recycling;
    private boolean enabledBySdk;
    private boolean restorePending;
    private boolean connecting;
    private boolean scanning;

    /**
     * @param recycleBluetooth turn Bluetooth off and on again once at start when it is on
     */
    BluetoothHandler(final Context context, boolean recycleBluetooth) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when there is no Bluetooth service, and every method checks for it.
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing extra gives ERROR, which matches no case, so nothing is broadcast.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                String action = null;
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        action = "BLUETOOTH_TURNED_ON";
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        action = "BLUETOOTH_TURNED_OFF";
                        if (recycling) {
                            // Cleared before enabling, so only the first STATE_OFF after the
                            // constructor turns the adapter back on.
                            recycling = false;
                            adapter.enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        action = "BLUETOOTH_TURNING_ON";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        action = "BLUETOOTH_TURNING_OFF";
                        break;
                }
                if (action != null) {
                    // A local broadcast reaches only receivers in this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);

        if (recycleBluetooth && isBluetoothEnabled()) {
            recycling = true;
            adapter.disable();
        }
    }

    boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    int getBluetoothAdapterState() {
        return adapter != null ? adapter.getState() : BluetoothAdapter.STATE_OFF;
    }

    synchronized void btEnable() {
        // An explicit enable cancels any restore that is still waiting.
        restorePending = false;
        if (adapter != null && !adapter.isEnabled()) {
            // Set only when the adapter was off. If it was already on, a restore leaves it on.
            enabledBySdk = true;
            adapter.enable();
        }
    }

    synchronized void btDisable() {
        // Cleared so that a later restore does not disable the adapter a second time.
        enabledBySdk = false;
        if (adapter != null) {
            adapter.disable();
        }
    }

    synchronized void btRestore() {
        // With scanning true, the restore only sets the flag. A later setScanning(false) calls
        // back here, and with connecting false the adapter is disabled if the SDK enabled it.
        if (connecting || scanning) {
            restorePending = true;
            return;
        }
        restorePending = false;
        if (enabledBySdk) {
            btDisable();
        }
    }

    /** @param connecting whether a connection to a key is running */
    synchronized void updateState(boolean connecting) {
        this.connecting = connecting;
        // The waiting restore also needs scanning to be false; otherwise btRestore just sets
        // restorePending again.
        if (!connecting && restorePending) {
            btRestore();
        }
    }

    synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
        if (!scanning && restorePending) {
            btRestore();
        }
    }
}
