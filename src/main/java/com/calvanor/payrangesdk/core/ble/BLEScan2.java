/*
 * Runs a Bluetooth LE scan through BluetoothLeScanner and hands each result's device, name, RSSI
 * and raw advertisement bytes to a BLEScanParser. start and stopScanning post their work through
 * BrspConnection.postToUi, get the scanner lazily, and report the scanning state through
 * BLEScan.setScanningState. The instance is itself the ScanCallback passed to startScan and
 * stopScan, so a scan must be stopped through the same object that started it.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = 21)
class BLEScan2 extends ScanCallback {
    private final Context context;
    private final BLEScanParser parser;
    private BluetoothLeScanner scanner;

    BLEScan2(Context context, BLEScanParser parser) {
        this.context = context;
        this.parser = parser;
    }

    /**
     * Results without a ScanRecord are dropped; a null device name is passed on unchanged.
     */
    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        ScanRecord sr = result.getScanRecord();
        if (sr != null) {
            this.parser.parseScanRecord(device, name, result.getRssi(), sr.getBytes());
        }
    }

    /**
     * An IllegalStateException from stopScan clears scanner so the next start fetches a fresh one;
     * scanning is reported false in either case.
     */
    void stopScanning() {
        BLEScan2 callback = this;
        BrspConnection.postToUi(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    if (BLEScan2.this.scanner != null) {
                        BLEScan2.this.scanner.stopScan(callback);
                    }
                } catch (IllegalStateException e) {
                    BLEScan2.this.scanner = null;
                }
                BLEScan.setScanningState(false);
            }
        });
    }

    @Override // android.bluetooth.le.ScanCallback
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            handleScanResult(result);
        }
    }

    /**
     * Scanning is reported true before the posted work runs; a missing context, manager, adapter
     * or scanner reports it false again and skips the scan.
     */
    public void start() {
        BLEScan2 callback = this;
        Runnable startScan = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (BLEScan2.this.scanner == null) {
                    if (BLEScan2.this.context == null) {
                        Log.d("BLEScan2", "ctx is null");
                        BLEScan.setScanningState(false);
                        return;
                    }
                    BluetoothManager bm = (BluetoothManager) BLEScan2.this.context.getSystemService("bluetooth");
                    if (bm == null) {
                        Log.d("BLEScan2", "mgr is null");
                        BLEScan.setScanningState(false);
                        return;
                    }
                    BluetoothAdapter ba = bm.getAdapter();
                    if (ba == null) {
                        Log.d("BLEScan2", "ba is null");
                        BLEScan.setScanningState(false);
                        return;
                    }
                    BLEScan2.this.scanner = ba.getBluetoothLeScanner();
                    if (BLEScan2.this.scanner == null) {
                        Log.d("BLEScan2", "scanner is null");
                        BLEScan.setScanningState(false);
                        return;
                    }
                }
                List<ScanFilter> filters = new ArrayList<>();
                ScanFilter filter = new ScanFilter.Builder().build();
                filters.add(filter);
                // The empty filter matches every advertisement; mode 2 is SCAN_MODE_LOW_LATENCY,
                // callback type 1 is CALLBACK_TYPE_ALL_MATCHES, and delay 0 delivers results one
                // at a time through onScanResult rather than in batches.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(2).setCallbackType(1).setReportDelay(0L).build();
                BLEScan2.this.scanner.startScan(filters, settings, callback);
            }
        };
        BLEScan.setScanningState(true);
        BrspConnection.postToUi(startScan);
    }

    @Override // android.bluetooth.le.ScanCallback
    public void onScanFailed(int errorCode) {
        // Only logs, so the scanning state that start set to true stays as it was.
        Log.d("BLEScan2", "onScanFailed: " + errorCode);
    }

    @Override // android.bluetooth.le.ScanCallback
    public void onScanResult(int callbackType, ScanResult result) {
        handleScanResult(result);
    }
}
