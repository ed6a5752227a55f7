package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each advertisement a scan delivers.
 */
interface BLEScanParser {
    void parseScanRecord(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord);
}
