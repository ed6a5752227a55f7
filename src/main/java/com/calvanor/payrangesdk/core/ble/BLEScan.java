/*
 * Turns Bluetooth LE advertisements into PRDevice entries and notifies a PRDeviceInternalListener
 * when a device's authorization or range state changes. Scan records arrive in parseScanRecord,
 * either from the legacy LeScanCallback or from the BLEScan2 scanner that start() creates. Names
 * starting with PRBLENET go to PRDeviceManager node tracking, two manufacturer-data parsers fill a
 * ParsedScan, and records matching neither fall through to virtual-device UUID parsing. The single
 * instance comes from getInstance. Until initialize creates the BluetoothHandler, start and stop
 * do nothing, and disableBt, enableBt and restoreBt need that handler. Notifications are posted to
 * a Handler, so listener callbacks run on the looper of the thread that built the instance.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.calvanor.payrangesdk.PRDeviceManager;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRDeviceInternalListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BLEScan implements BLEScanParser {
    private static final String serviceUuidPrefix = "00000010-0000-";
    private static final String virtualDeviceUuidPrefix = "818D72F2-DC83-";
    private Context context;
    private BLEScan2 bleScan2;
    private PRDeviceManager manager;
    public static boolean added = false;
    /**
     * Set once by getInstance and read under the class lock by the static helpers
     * updateHandlerState and setScanningState.
     */
    private static volatile BLEScan instance = null;
    private PRDeviceInternalListener internalListener = null;
    /**
     * When true, parseScanRecord still passes PRBLENET node records to the manager but drops every
     * other advertisement.
     */
    private boolean stopListeningToScan = false;
    private final PRDeviceList deviceList = new PRDeviceList();
    /**
     * Built with the no-argument constructor, so every NotifyListener runs on the looper of the
     * thread that constructed this singleton.
     */
    private final Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothHandler bluetoothHandler = null;
    private boolean started = false;
    private final String logTag = getClass().getSimpleName();
    /**
     * Raised when parseVirtualDeviceRecord adds a virtual device, lowered by removeDeviceFromList,
     * and zeroed whenever the list is cleared; hasCalvaNorVirtualDevice only checks that it is
     * above zero.
     */
    private int virtualDeviceCount = 0;
    /**
     * Legacy callback that feeds parseScanRecord directly; any exception from parsing is caught
     * and logged so it does not escape onLeScan.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override // android.bluetooth.BluetoothAdapter.LeScanCallback
        @RequiresApi(api = 21)
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            StringBuilder advertisingHexString = new StringBuilder();
            for (byte b : record) {
                // Adding 768 maps any signed byte to 640..895, three hex digits whose first is
                // then dropped: -1 gives 2ff, which becomes ff, and 10 gives 30a, which becomes
                // 0a.
                advertisingHexString.append(Integer.toString(b + 768, 16).substring(1)).append(" ");
            }
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("cms BluetoothAdapter", "onLeScan " + device + " " + advertisingHexString.toString());
            }
            try {
                String name = device.getName();
                BLEScan.this.parseScanRecord(device, name, rssi, record);
            } catch (Exception e) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(BLEScan.this.logTag, "onLeScan", e);
                }
            }
        }
    };

    private BLEScan(Context context, PRDeviceManager manager) {
        this.context = context;
        this.manager = manager;
    }

    private void refreshBluetoothAdapter() {
        BluetoothManager bluetoothManager;
        // Cleared first so that a missing BluetoothManager leaves the adapter null rather than
        // stale; getBlueToothDevice then returns null.
        this.bluetoothAdapter = null;
        if ((bluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth")) != null) {
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Handles records no manufacturer parser accepted by searching for a service UUID with the
     * 818D72F2-DC83- prefix whose later groups carry the amount and device id as decimal digits;
     * the listener is notified only when updateBroadcastAmount reports a change.
     */
    private void parseVirtualDeviceRecord(BluetoothDevice device, byte[] record, int rssi) {
        List<UUID> uuids = parseServiceUuids(record);
        PRDevice foundDevice = this.deviceList.findByAddress(device.getAddress());
        if (uuids != null && uuids.size() > 0) {
            for (int j = 0; j < uuids.size(); j++) {
                // UUID.toString is lowercase, so it is uppercased before the prefix test.
                String uuid = uuids.get(j).toString().toUpperCase();
                if (uuid.startsWith("818D72F2-DC83-")) {
                    try {
                        String[] uuidParts = uuid.split("-");
                        // The groups are parsed as decimal, so a hex letter or too many digits
                        // throws NumberFormatException and the next UUID is tried; e.g.
                        // ...-0001-2500-000040000123 gives amount 12500 and deviceId 40000123.
                        long amount = Integer.parseInt(uuidParts[2] + uuidParts[3]);
                        long deviceId = Integer.parseInt(uuidParts[4]);
                        // An id outside 40000001..40999999 is only logged, and the return below
                        // still ends the search.
                        if (deviceId < 40000001 || deviceId > 40999999) {
                            PRLog.d("Merchant", "Ignoring invalid deviceId " + deviceId);
                        } else {
                            // A new address, or an address now advertising a different id, drops
                            // the old entry (lowering the virtual count if it was virtual) and
                            // adds a fresh entry marked virtual.
                            if (foundDevice == null || foundDevice.getDeviceId() != deviceId) {
                                if (foundDevice != null) {
                                    removeDeviceFromList(foundDevice.getDeviceId());
                                }
                                foundDevice = addDeviceToList(device, rssi, deviceId);
                                foundDevice.setVirtualDevice(true);
                                this.virtualDeviceCount++;
                            }
                            // Runs on every accepted advertisement, even when neither the id nor
                            // the amount changed.
                            foundDevice.recordLastSeen();
                            if (PRLog.ENABLE_LOGS) {
                                PRLog.d("Merchant", "Parsed deviceId is " + deviceId + " and amount is " + amount);
                            }
                            if (foundDevice.updateBroadcastAmount(deviceId, amount)) {
                                this.handler.post(new NotifyListener(foundDevice));
                            }
                        }
                        // Only the first parsable virtual device UUID is handled
                        return;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    }

    /**
     * Copies the instance under the class lock but calls the handler outside it; does nothing
     * before getInstance or initialize.
     */
    static void updateHandlerState(boolean state) {
        BLEScan inst;
        synchronized (BLEScan.class) {
            inst = instance;
        }
        if (inst != null && inst.bluetoothHandler != null) {
            BluetoothHandler bh = inst.bluetoothHandler;
            bh.updateState(state);
        }
    }

    private void decrementVirtualDeviceCount() {
        // The floor at zero keeps the count from going negative when a removal has no matching
        // increment.
        if (this.virtualDeviceCount > 0) {
            this.virtualDeviceCount--;
        }
    }

    // Collects the 16-bit, 128-bit and beacon UUIDs found in the advertising structures of a scan record
    private List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> serviceUuids = new ArrayList<>();
        int offset = 0;
        // Walks advertising structures, each a length byte that counts the type byte plus data,
        // then the type, then data; offset jumps to dataOffset after each structure, and a zero
        // length ends the walk early.
        while (offset >= 0 && offset < scanRecord.length - 2) {
            int typeOffset = offset + 1;
            int length = scanRecord[offset] & 255;
            if (length != 0) {
                int dataOffset = typeOffset + 1;
                // In the Bluetooth advertising format, types 2 and 3 list 16-bit service UUIDs and
                // 6 and 7 list 128-bit ones; the byte is signed, so case -1 is type 0xFF,
                // manufacturer-specific data.
                switch (scanRecord[typeOffset]) {
                    case 2:
                    case 3:
                        // length still counts the type byte, so pairs are read while more than one
                        // byte remains; e.g. 03 03 0F 18 yields 0x180F placed on the Bluetooth
                        // base UUID, and dataOffset ends at the next structure.
                        while (length > 1 && dataOffset + 1 < scanRecord.length) {
                            int uuid16 = (scanRecord[dataOffset] & 255) + (scanRecord[dataOffset + 1] << 8);
                            serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(uuid16))));
                            dataOffset += 2;
                            length -= 2;
                        }
                        break;
                    case 6:
                    case 7:
                        // A 17-byte structure (type plus 16 data bytes) yields one UUID; the
                        // finally block advances even when the read fails, so the loop never
                        // rereads the same bytes.
                        while (length >= 16) {
                            try {
                                try {
                                    ByteBuffer buffer = ByteBuffer.wrap(scanRecord, dataOffset, 16).order(ByteOrder.BIG_ENDIAN);
                                    long mostSignificantBits = buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
                                    long leastSignificantBits = buffer.getLong();
                                    serviceUuids.add(new UUID(leastSignificantBits, mostSignificantBits));
                                } catch (IndexOutOfBoundsException e) {
                                    if (PRLog.ENABLE_LOGS) {
                                        PRLog.e("Merchant", e.toString());
                                    }
                                }
                            } finally {
                                dataOffset += 16;
                                length -= 16;
                            }
                        }
                        break;
                    case -1:
                        // Manufacturer specific data carrying a 16-byte beacon UUID
                        if (length == 20 && dataOffset + length - 1 <= scanRecord.length && scanRecord[dataOffset] == 76 && scanRecord[dataOffset + 1] == 0 && scanRecord[dataOffset + 2] == 1) {
                            // The 19 data bytes are three fixed header bytes followed by 16 UUID
                            // bytes, copied and read big-endian; dataOffset ends right after them,
                            // at the next structure.
                            int beaconOffset = dataOffset + 3;
                            int remaining = length - 4;
                            byte[] uuidBytes = new byte[16];
                            int byteIndex = 0;
                            while (remaining > 0) {
                                uuidBytes[byteIndex] = scanRecord[beaconOffset];
                                byteIndex++;
                                remaining--;
                                beaconOffset++;
                            }
                            ByteBuffer uuidBuffer = ByteBuffer.wrap(uuidBytes);
                            long mostSigBits = uuidBuffer.getLong();
                            long leastSigBits = uuidBuffer.getLong();
                            serviceUuids.add(new UUID(mostSigBits, leastSigBits));
                            dataOffset = beaconOffset;
                        } else {
                            // Manufacturer data that does not match is skipped whole by moving
                            // past its length - 1 data bytes.
                            dataOffset += length - 1;
                        }
                        break;
                    default:
                        dataOffset += length - 1;
                        break;
                }
                offset = dataOffset;
            } else {
                return serviceUuids;
            }
        }
        return serviceUuids;
    }

    public PRDevice addDeviceToList(BluetoothDevice btDevice, int rssi, long deviceId) {
        // parseScanRecord and parseVirtualDeviceRecord update the returned object directly instead
        // of looking the device up again.
        return this.deviceList.getOrCreateDevice(btDevice, rssi, deviceId, this.manager);
    }

    public void clearDeviceList() {
        // Also zeroes virtualDeviceCount so that hasCalvaNorVirtualDevice agrees with the emptied
        // list.
        this.deviceList.clear();
        this.virtualDeviceCount = 0;
    }

    /**
     * Returns null when the id is not listed, when the adapter is null, or when getRemoteDevice
     * rejects the stored address.
     */
    public BluetoothDevice getBlueToothDevice(long deviceId) {
        PRDevice prDevice = this.deviceList.findById(deviceId);
        if (prDevice != null && this.bluetoothAdapter != null) {
            try {
                return this.bluetoothAdapter.getRemoteDevice(prDevice.getAddress());
            } catch (IllegalArgumentException ex) {
                if (PRLog.ENABLE_LOGS && PRLog.ENABLE_LOGS) {
                    PRLog.e(this.logTag, "Bluetooth address is not a valid for device " + prDevice.getDeviceId());
                    if (TextUtils.isEmpty(prDevice.getAddress())) {
                        PRLog.e(this.logTag, "Bluetooth address is empty or null");
                        return null;
                    }
                    return null;
                }
                return null;
            }
        }
        return null;
    }

    public void initialize(boolean pushBtHandler, PRDeviceInternalListener internalListener) {
        // Calling it again replaces the handler and listener with new ones and reads the adapter
        // again.
        this.bluetoothHandler = new BluetoothHandler(this.context, pushBtHandler);
        setInternalListener(internalListener);
        refreshBluetoothAdapter();
    }

    @Override // com.calvanor.payrangesdk.core.ble.BLEScanParser
    public void parseScanRecord(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
        if (deviceName != null && deviceName.startsWith("PRBLENET")) {
            // The listener hears about a node only when updateNodeTracking reports a change; in
            // both cases the record is not parsed any further.
            if (this.manager.updateNodeTracking(device.getAddress(), device, parseServiceUuids(scanRecord), rssi) && this.internalListener != null) {
                this.internalListener.onBKConnectUpdated(device.getAddress(), "PI_BLE_UPDATE");
                return;
            }
            return;
        }
        if (this.stopListeningToScan) {
            return;
        }
        ParsedScan ps = null;
        // A null name skips both manufacturer parsers and goes straight to virtual-device parsing.
        if (deviceName != null) {
            ps = parseCalvaNorRecord(deviceName, scanRecord);
            if (ps == null) {
                ps = parsePrRecord(deviceName, scanRecord);
            }
        }
        if (ps != null) {
            long deviceId2 = ps.deviceId;
            long authKey = ps.authKey;
            int connectionType = ps.connectionType;
            int keypadSupport = ps.authFlags;
            int flags = ps.flags;
            // Entries are looked up by advertised id, not by address, so an id seen at a new
            // address keeps its entry; the address is filled only while the entry has none.
            PRDevice prDevice = this.deviceList.findById(deviceId2);
            if (prDevice == null) {
                PRDevice prDevice2 = addDeviceToList(device, rssi, deviceId2);
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(this.logTag, "Added to list" + device.getAddress() + " " + prDevice2.getDeviceId());
                }
                prDevice = prDevice2;
            }
            // Broadcast fields are copied on every advertisement, but only an auth key change or a
            // range change posts a notification.
            prDevice.setBroadcastTimeRemaining(ps.timeRemainingPrimary, ps.timeRemainingSecondary);
            prDevice.updateBleKeypadType(ps.bleKeypadType, ps.bleKeypadSubtype);
            prDevice.setHasTxnsToUpload(ps.hasTxnsToUpload);
            prDevice.setBleFWVersion(ps.bleFwVersion);
            if (TextUtils.isEmpty(prDevice.getAddress())) {
                prDevice.updateBluetoothDevice(device);
            }
            // Both results are computed before the test, so each call updates its state even when
            // the other already reports a change.
            boolean authkeyChanged = prDevice.updateAuthKey(authKey, connectionType, keypadSupport, flags);
            boolean isDeviceInRange = prDevice.IsDeviceInRangeChanged(rssi);
            PRLog.d(this.logTag, "Added to list " + device.getAddress() + " " + prDevice.getDeviceId() + " > " + authkeyChanged + " > " + isDeviceInRange);
            if (authkeyChanged || isDeviceInRange) {
                this.handler.post(new NotifyListener(prDevice));
            }
        } else {
            parseVirtualDeviceRecord(device, scanRecord, rssi);
        }
    }

    /**
     * Returns the removed entry, or null; only a removed virtual device lowers the virtual count.
     */
    public PRDevice removeDeviceFromList(long deviceId) {
        PRDevice device = this.deviceList.removeDevice(deviceId);
        if (device != null && device.isVirtualDevice()) {
            decrementVirtualDeviceCount();
        }
        return device;
    }

    /**
     * resetAll stops scanning and empties the list, otherwise scanning only stops; in both cases
     * the adapter is read again.
     */
    public void reset(boolean resetAll) {
        if (resetAll) {
            resetDevices();
        } else {
            stop();
        }
        refreshBluetoothAdapter();
    }

    public void start() {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("BluetoothHandler", "entering BLEScan => start()");
        }
        // On API 31 and higher, scanning needs BLUETOOTH_SCAN; -1 is
        // PackageManager.PERMISSION_DENIED.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_SCAN") == -1) {
            PRLog.d("BluetoothHandler", "No BLEScan permissions");
            return;
        }
        if (this.bluetoothHandler != null && this.bluetoothHandler.isBluetoothEnabled()) {
            try {
                // One BLEScan2 is created lazily and reused, so stop() reaches the same callback
                // object that start registered.
                if (this.bleScan2 == null) {
                    this.bleScan2 = new BLEScan2(this.context, this);
                }
                this.bleScan2.start();
                if (PRLog.ENABLE_LOGS) {
                    if (this.started | (this.bleScan2 != null)) {
                        PRLog.d(this.logTag, "BLEScan Started Scan sucessfully at " + new Date());
                    } else {
                        PRLog.d(this.logTag, "BLEScan Failed to Start Scan");
                    }
                }
            } catch (Exception ex) {
                PRLog.e(this.logTag, "Crash in BLEScan.start()", ex);
            }
        } else if (this.bluetoothHandler != null && PRLog.ENABLE_LOGS) {
            PRLog.d("BluetoothHandler", "startScan - Adapter was not enabled and current state is " + this.bluetoothHandler.getBluetoothAdapterState());
        }
    }

    public void stop() {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("BluetoothHandler", "entering BLEScan => stop()");
        }
        // With the handler missing or Bluetooth off, nothing is stopped; exceptions from
        // stopScanning are caught and logged.
        if (this.bluetoothHandler != null && this.bluetoothHandler.isBluetoothEnabled()) {
            try {
                if (this.bleScan2 != null) {
                    this.bleScan2.stopScanning();
                }
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(this.logTag, "stop() Method - BLEScan Scan Stopped at " + new Date());
                }
            } catch (Exception ex) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.e(this.logTag, "Crash in BLEScan.stop()", ex);
                }
            }
        } else if (this.bluetoothHandler != null && PRLog.ENABLE_LOGS) {
            PRLog.d("BluetoothHandler", "stopScan - Adapter was not enabled and current state is " + this.bluetoothHandler.getBluetoothAdapterState());
        }
    }

    /**
     * Little-endian, first byte low: bytes 34 12 give 0x1234; each & 255 stops sign extension.
     */
    private int readUnsignedShort(byte[] record, int offset) {
        return (record[offset] & 255) | ((record[offset + 1] & 255) << 8);
    }

    /**
     * Same little-endian rule over four bytes, built as a long so a set top bit stays positive
     * instead of making a negative int.
     */
    private long readUnsignedInt(byte[] record, int offset) {
        return (record[offset] & 255L) | ((record[offset + 1] & 255L) << 8) | ((record[offset + 2] & 255L) << 16) | ((record[offset + 3] & 255L) << 24);
    }

    private int readUnsignedByte(byte[] record, int offset) {
        return record[offset] & 255;
    }

    /**
     * Accepts only the exact name below and reads the first type-255 structure of length 16 whose
     * company field is 133 and next byte 255: id at +5..+8, gift-key flags at +10, connection type
     * at +11, auth key at +12..+15, relative to the length byte.
     */
    private ParsedScan parseCalvaNorRecord(String deviceName, byte[] record) {
        if (!deviceName.equals("CalvaNor")) {
            return null;
        }
        int recordLen = record.length;
        int byteIndex = 0;
        while (byteIndex < recordLen) {
            int len = readUnsignedByte(record, byteIndex);
            // Stops at a zero length or at a structure that would run past the record, so every
            // later read stays inside the array.
            if (len < 1 || recordLen < byteIndex + len + 1) {
                break;
            }
            int type = readUnsignedByte(record, byteIndex + 1);
            if (len == 16 && type == 255 && readUnsignedShort(record, byteIndex + 2) == 133 && readUnsignedByte(record, byteIndex + 4) == 255) {
                long deviceId = readUnsignedInt(record, byteIndex + 5);
                int connectionType = readUnsignedByte(record, byteIndex + 11);
                int giftKeys = readUnsignedByte(record, byteIndex + 10);
                long authKey = readUnsignedInt(record, byteIndex + 11 + 1);
                return new ParsedScan(deviceId, authKey, connectionType, giftKeys);
            }
            byteIndex += len + 1;
        }
        return null;
    }

    /**
     * Creates the result from a type-255 structure with company field 713 and version byte 0: id
     * at +5, auth key at +9, flags at +13, firmware at +15 when length is 17. Time and keypad
     * structures count only after that one has set result, so their order in the record matters.
     */
    private ParsedScan parsePrRecord(String deviceName, byte[] record) {
        if (!deviceName.startsWith("PR")) {
            return null;
        }
        int recordLen = record.length;
        ParsedScan result = null;
        int byteIndex = 0;
        while (byteIndex < recordLen) {
            int len = readUnsignedByte(record, byteIndex);
            if (len < 1 || recordLen < byteIndex + len + 1) {
                break;
            }
            int type = readUnsignedByte(record, byteIndex + 1);
            if (len >= 14 && type == 255 && readUnsignedShort(record, byteIndex + 2) == 713 && record[byteIndex + 4] == 0) {
                long deviceId = readUnsignedInt(record, byteIndex + 5);
                long authKey = readUnsignedInt(record, byteIndex + 9);
                int flags = readUnsignedShort(record, byteIndex + 13);
                result = new ParsedScan(deviceId, authKey, flags);
                if (len == 17) {
                    int bleFwVersion = readUnsignedShort(record, byteIndex + 15);
                    result.bleFwVersion = bleFwVersion;
                }
            }
            // The structure that just set result also reaches this block because its len is at
            // least 14; its version byte is 0, so it takes the else branch.
            if (len >= 10 && type == 255 && result != null) {
                int companyId = readUnsignedShort(record, byteIndex + 2);
                int calvanorManufacturerFormatVersion = readUnsignedByte(record, byteIndex + 4);
                int calvanorStructureVersion = readUnsignedByte(record, byteIndex + 5);
                if (companyId == 713 && calvanorManufacturerFormatVersion == 1 && calvanorStructureVersion == 129) {
                    // Tagged entries: high nibble is the tag, low nibble the data length
                    int byteIndex2 = 6;
                    while (byteIndex2 < len) {
                        int byte_ = record[byteIndex + byteIndex2] & 240;
                        int dataLen = record[byteIndex + byteIndex2] & 15;
                        if (byteIndex2 + dataLen > len) {
                            break;
                        }
                        if (byte_ == 64 && dataLen == 2) {
                            // Unlike the little-endian readers, these two bytes are big-endian:
                            // the entry 42 01 2C is tag 0x40 with two data bytes and the value 1 *
                            // 256 + 44 = 300.
                            int primaryTimeRemaining = readUnsignedByte(record, byteIndex + byteIndex2 + 1) * 256 + readUnsignedByte(record, byteIndex + byteIndex2 + 2);
                            result.timeRemainingPrimary = primaryTimeRemaining;
                        }
                        if (byte_ == 80 && dataLen == 2) {
                            int secondaryTimeRemaining = readUnsignedByte(record, byteIndex + byteIndex2 + 1) * 256 + readUnsignedByte(record, byteIndex + byteIndex2 + 2);
                            result.timeRemainingSecondary = secondaryTimeRemaining;
                        }
                        // Skips the tag byte and its data, so an entry with dataLen 0 still moves
                        // forward by one.
                        byteIndex2 = byteIndex2 + dataLen + 1;
                    }
                } else {
                    // Any other structure of this size skips the keypad check below
                    byteIndex += len + 1;
                    continue;
                }
            }
            // Keypad structures use version byte 2: type at +5, then a little-endian subtype at
            // +6..+7.
            if (len >= 7 && type == 255 && result != null && readUnsignedShort(record, byteIndex + 2) == 713 && record[byteIndex + 4] == 2) {
                int bleKeypadType = readUnsignedByte(record, byteIndex + 5);
                int bleKeypadSubType = readUnsignedShort(record, byteIndex + 6);
                result.bleKeypadType = bleKeypadType;
                result.bleKeypadSubtype = bleKeypadSubType;
            }
            byteIndex += len + 1;
        }
        return result;
    }

    public PRDevice addDeviceToList(String deviceAddress, String deviceName, int rssi, long deviceId) {
        return this.deviceList.getOrCreateNamedDevice(deviceAddress, deviceName, rssi, deviceId);
    }

    public void clearDeviceAuthorizations() {
        this.deviceList.clearAuthorizations();
    }

    public void clearOfferSelections() {
        this.deviceList.clearOfferIds();
    }

    public void disableBt() {
        this.bluetoothHandler.btDisable();
    }

    public void enableBt() {
        this.bluetoothHandler.btEnable();
    }

    public PRDevice findPRDevice(long deviceId) {
        return this.deviceList.findById(deviceId);
    }

    public PRDevice findPRDeviceByAddress(String address) {
        return this.deviceList.findByAddress(address);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    public PRDeviceList getDeviceList() {
        return this.deviceList;
    }

    public boolean hasCalvaNorVirtualDevice() {
        // True while at least one virtual device added by parseVirtualDeviceRecord is still
        // counted.
        return this.virtualDeviceCount > 0;
    }

    public boolean isBluetoothEnabled() {
        return this.bluetoothHandler != null && this.bluetoothHandler.isBluetoothEnabled();
    }

    public void restoreBt() {
        this.bluetoothHandler.btRestore();
    }

    public void setInternalListener(PRDeviceInternalListener internalListener) {
        this.internalListener = internalListener;
    }

    public void setStopListeningToScan(boolean stopListeningToScan) {
        this.stopListeningToScan = stopListeningToScan;
    }

    /**
     * BLEScan2 calls this around starting and stopping the scanner; it does nothing before
     * initialize.
     */
    static void setScanningState(boolean scanning) {
        BLEScan inst;
        synchronized (BLEScan.class) {
            inst = instance;
        }
        if (inst != null && inst.bluetoothHandler != null) {
            BluetoothHandler bh = inst.bluetoothHandler;
            bh.setScanning(scanning);
        }
    }

    /**
     * Only the context and manager from the first call are kept; later arguments are ignored.
     */
    public static synchronized BLEScan getInstance(Context context, PRDeviceManager manager) {
        BLEScan bLEScan;
        synchronized (BLEScan.class) {
            if (instance == null) {
                instance = new BLEScan(context, manager);
            }
            bLEScan = instance;
        }
        return bLEScan;
    }

    private void resetDevices() {
        stop();
        this.deviceList.clear();
        this.virtualDeviceCount = 0;
    }

    /**
     * Fields decoded from one advertisement; bleKeypadType stays -1 unless a keypad structure sets
     * it, and authFlags keeps 8 for the PR-prefix format.
     */
    private static class ParsedScan {
        long authKey;
        int authFlags = 8;
        int bleFwVersion;
        long deviceId;
        int flags;
        boolean hasTxnsToUpload;
        public int timeRemainingSecondary;
        public int timeRemainingPrimary;
        int connectionType;
        public int bleKeypadType;
        public int bleKeypadSubtype;

        /**
         * hasTxnsToUpload comes from bit 1024 or 2048 of flags, and connectionType from the low
         * three bits: 1 gives 1, 2 gives 2, 7 gives 255, and 4 or any other value gives 0; e.g.
         * flags 0x0402 gives connectionType 2 and hasTxnsToUpload true.
         */
        ParsedScan(long deviceId, long authKey, int flags) {
            this.deviceId = deviceId;
            this.authKey = authKey;
            this.bleKeypadType = -1;
            this.flags = flags;
            this.hasTxnsToUpload = (flags & 1024) > 0 || (flags & 2048) > 0;
            int flagTrans = flags & 7;
            switch (flagTrans) {
                case 1:
                    this.connectionType = 1;
                    break;
                case 2:
                    this.connectionType = 2;
                    break;
                case 4:
                    this.connectionType = 0;
                    break;
                case 7:
                    this.connectionType = 255;
                    break;
                default:
                    this.connectionType = 0;
                    break;
            }
            if (deviceId == 22003535) {
                Log.d("BLEScan", deviceId + " > " + authKey + " > " + flags);
            }
        }

        /**
         * Exact-name format: connection type and gift-key flags come straight from the record, and
         * flags and upload state keep their defaults.
         */
        ParsedScan(long deviceId, long authKey, int connectionType, int giftKeys) {
            this.deviceId = deviceId;
            this.authKey = authKey;
            this.connectionType = connectionType;
            this.authFlags = giftKeys;
            this.bleKeypadType = -1;
        }
    }

    /**
     * Reads internalListener when it runs, not when it is posted, so it reaches the listener set
     * at that time and does nothing if none is set.
     */
    private class NotifyListener implements Runnable {
        private final PRDevice device;

        NotifyListener(PRDevice device) {
            this.device = device;
        }

        @Override // java.lang.Runnable
        public void run() {
            if (BLEScan.this.internalListener != null) {
                // A device that needs reauthorization goes to authorize instead of the
                // pre-connection callback; it never gets both.
                if (this.device.doesRequireReautorization()) {
                    BLEScan.this.internalListener.authorize(this.device);
                } else {
                    BLEScan.this.internalListener.onPreConnectionNotification(this.device.getDeviceId(), this.device.getPreConnectionState());
                }
            }
        }
    }
}
