package com.calvanor.stubs.machine;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a payment-enabled machine (a washer, dryer or vending machine with its Bluetooth key). The machines
 * are devices and are not rebuilt here, so this plays one under Robolectric's Bluetooth shadows: it advertises in the
 * layout that core/ble/BLEScan parses (a "PR" name and the company 713 record with device id, auth key and flags) and
 * answers, over the GATT service that BrspConnection opens, the key messages PRDeviceManager sends, in the line format
 * of core/ble/BluKeyMessageEncoder ({@code fields[:hex]\n}). What it answers follows from what the app writes and
 * from its own state; the person at the machine is played by {@link #vend}, {@link #failVend}, {@link #cancelVend}
 * and {@link #recordCashSale}.
 * <p>
 * Bodies it reads and writes are ASCII with comma-separated fields (the replacement server makes and reads them):
 * <ul>
 * <li>authorization (submitAuth): {@code deviceId,authKey,creditCents[,authId]}; keys 2 to 4 (WiFi, collection,
 * firmware) are service keys and need no credit.</li>
 * <li>firmware checksum message (fwUpd): {@code version,length,crc32}.</li>
 * <li>transaction record (VendSuccess, VendFailure, dt): {@code kind,deviceId,seq,amountCents,authId} with kind
 * vend (paid), fail (not delivered) or cash.</li>
 * </ul>
 * tc, wifiConfig and laundryConfig bodies are kept as they come.
 */
public class MachineStandIn {
    private static final UUID SERVICE = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
    private static final UUID NOTIFY = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");
    private static final UUID ENABLE = UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");
    private static final UUID WRITE = UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final long ADVERTISING_INTERVAL_MS = 500;
    private static final int TXNS_TO_UPLOAD = 0x400;

    private final long deviceId;
    private final String address;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private long authKey;
    private int flags = 4;
    private int firmwareVersion = 1;
    private int rssi = -60;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean indicating;
    private boolean brspEnabled;
    private final StringBuilder line = new StringBuilder();
    private final List<String> commands = new ArrayList<>();

    private boolean authenticated;
    private long credit;
    private String authId = "";
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private boolean pendingSent;
    private String vendRecord;
    private int seq;
    private byte[] debugData;
    private byte[] wifiConfig;
    private byte[] pricingConfig;

    private int newFirmwareVersion;
    private int firmwareLength;
    private long firmwareCrc;
    private ByteArrayOutputStream firmware;
    private int firmwareChunks;

    private final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * @param deviceId the id it advertises (u32)
     * @param authKey  the consumer auth key it advertises and expects in authorizations
     */
    public MachineStandIn(long deviceId, long authKey) {
        this.deviceId = deviceId;
        this.authKey = authKey;
        address = String.format("C0:2C:%02X:%02X:%02X:%02X", (deviceId >> 24) & 255, (deviceId >> 16) & 255, (deviceId >> 8) & 255, deviceId & 255);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("PR" + deviceId);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);

        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(ENABLE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Starts advertising to the app's active scans, every 500 ms of the main looper's clock. */
    public void advertise() {
        handler.removeCallbacks(beacon);
        handler.post(beacon);
    }

    public void stopAdvertising() {
        handler.removeCallbacks(beacon);
    }

    public String getAddress() {
        return address;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public synchronized long getAuthKey() {
        return authKey;
    }

    /** A new key is advertised from the next beacon on; authorizations for the old one get "authACK,old". */
    public synchronized void setAuthKey(long authKey) {
        this.authKey = authKey;
    }

    /** The advertised flags; bits 0-2 are the action (4 ready, 1 in use, 2 disabled, 7 unavailable). */
    public synchronized void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized int getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /** Debug data to hand over in the next authenticated session ("dbg"). */
    public synchronized void setDebugData(byte[] debugData) {
        this.debugData = debugData;
    }

    /** Records not yet taken by the server (offline vends and cash sales); they set the advert's upload flag. */
    public synchronized int getPendingCount() {
        return pending.size();
    }

    public synchronized byte[] getWifiConfig() {
        return wifiConfig;
    }

    public synchronized byte[] getPricingConfig() {
        return pricingConfig;
    }

    /** The command word of every message the app wrote, in order. */
    public synchronized List<String> getCommandsReceived() {
        return new ArrayList<>(commands);
    }

    public synchronized boolean isAuthenticated() {
        return authenticated;
    }

    /** The person buys for priceCents with the app's credit. False (nothing sent) without a session or enough credit. */
    public synchronized boolean vend(int priceCents) {
        if (!authenticated || priceCents > credit) {
            return false;
        }
        return endVend("VendSuccess", "vend", priceCents);
    }

    /** The product does not come out: VendFailure with an unpaid record. */
    public synchronized boolean failVend(int priceCents) {
        return authenticated && endVend("VendFailure", "fail", priceCents);
    }

    /** The person presses cancel on the machine. */
    public synchronized boolean cancelVend() {
        if (!authenticated) {
            return false;
        }
        authenticated = false;
        send("VendCancel", null);
        return true;
    }

    /** A sale paid in cash; it waits to be uploaded through the next session (e.g. a collection). */
    public synchronized void recordCashSale(int amountCents) {
        pending.add(record("cash", amountCents));
    }

    private boolean endVend(String command, String kind, int amountCents) {
        authenticated = false;
        vendRecord = record(kind, amountCents);
        send(command, vendRecord.getBytes(StandardCharsets.US_ASCII));
        return true;
    }

    private String record(String kind, int amountCents) {
        return kind + "," + deviceId + "," + (++seq) + "," + amountCents + "," + (kind.equals("cash") ? "" : authId);
    }

    private synchronized byte[] scanRecord() {
        ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 17).put((byte) 0xFF).putShort((short) 713).put((byte) 0).putInt((int) deviceId).putInt((int) authKey);
        b.putShort((short) (flags | (pending.isEmpty() ? 0 : TXNS_TO_UPLOAD))).putShort((short) firmwareVersion);
        return b.array();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The app's connectGatt: the link comes up a moment later, as a key's would. */
    private synchronized void onGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        dropLink();
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        shadow.addDiscoverableService(service);
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        });
    }

    /** A record sent but not confirmed stays with the machine for a later upload. */
    private synchronized void dropLink() {
        if (vendRecord != null) {
            pending.addFirst(vendRecord);
            vendRecord = null;
        }
        gatt = null;
        indicating = false;
        brspEnabled = false;
        authenticated = false;
        pendingSent = false;
        firmware = null;
        line.setLength(0);
    }

    private synchronized void receive(byte[] data) {
        for (byte b : data) {
            if (b == '\n') {
                String message = line.toString();
                line.setLength(0);
                onMessage(message);
            } else {
                line.append((char) (b & 0xFF));
            }
        }
    }

    private void onMessage(String message) {
        int colon = message.indexOf(':');
        String[] fields = (colon < 0 ? message : message.substring(0, colon)).split(",");
        byte[] body = colon < 0 ? new byte[0] : fromHex(message.substring(colon + 1));
        String command = fields[0];
        commands.add(command);
        try {
            switch (command) {
                case "submitAuth":
                    authorize(new String(body, StandardCharsets.US_ASCII).split(","));
                    break;
                case "tc":
                    onTransactionComplete();
                    break;
                case "can":
                    authenticated = false;
                    send("canACK", null);
                    break;
                case "item":
                case "keys":
                    send(command + "ACK", null);
                    break;
                case "wifiConfig":
                    wifiConfig = body;
                    send("wifiConfigACK", null);
                    break;
                case "laundryConfig":
                    pricingConfig = body;
                    send("laundryConfigACK", null);
                    break;
                case "fwUpd":
                    startFirmware(new String(body, StandardCharsets.US_ASCII).split(","));
                    break;
                case "fwChunk":
                    firmwareChunk(Integer.parseInt(fields[1]), body);
                    break;
                case "dbgACK":
                    debugData = null;
                    sendNextRecord();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // A body the machine cannot read is refused.
            send(command.equals("submitAuth") ? "authACK,bad" : "fwFail", null);
        }
    }

    private void authorize(String[] auth) {
        long key = Long.parseLong(auth[1]);
        boolean serviceKey = key >= 2 && key <= 4;
        if (Long.parseLong(auth[0]) != deviceId) {
            send("authACK,bad", null);
        } else if (key != authKey && !serviceKey) {
            send("authACK,old," + authKey, null);
        } else if (!serviceKey && Long.parseLong(auth[2]) <= 0) {
            send("authACK,bal," + authKey, null);
        } else {
            authenticated = true;
            credit = Long.parseLong(auth[2]);
            authId = auth.length > 3 ? auth[3] : "";
            send("authACK,ok," + firmwareVersion, null);
            sendNextRecord();
        }
    }

    /** A tc confirms the vend or the record just sent; before any of them it is the config message. */
    private void onTransactionComplete() {
        if (vendRecord != null) {
            vendRecord = null;
            send("tcACK", null);
        } else if (pendingSent) {
            pending.poll();
            pendingSent = false;
            sendNextRecord();
        } else {
            send("tcACK", null);
        }
    }

    private void sendNextRecord() {
        if (!pending.isEmpty()) {
            pendingSent = true;
            send("dt", pending.peek().getBytes(StandardCharsets.US_ASCII));
        } else if (debugData != null) {
            send("dbg", debugData);
        } else {
            send("noTxn", null);
        }
    }

    private void startFirmware(String[] checksum) {
        newFirmwareVersion = Integer.parseInt(checksum[0]);
        firmwareLength = Integer.parseInt(checksum[1]);
        firmwareCrc = Long.parseLong(checksum[2]);
        firmware = new ByteArrayOutputStream();
        firmwareChunks = 0;
        if (firmwareLength == 0) {
            // Nothing to fetch: the image was loaded before and is installed now.
            firmwareVersion = newFirmwareVersion;
            firmware = null;
            send("fwDone", null);
        } else {
            send("fwChunk,0", null);
        }
    }

    private void firmwareChunk(int number, byte[] chunk) {
        if (firmware == null) {
            send("fwFail", null);
            return;
        }
        if (number != firmwareChunks) {
            send("fwChunk," + firmwareChunks, null);
            return;
        }
        firmware.write(chunk, 0, chunk.length);
        firmwareChunks++;
        if (firmware.size() < firmwareLength) {
            send("fwChunk," + firmwareChunks, null);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(firmware.toByteArray());
        boolean good = firmware.size() == firmwareLength && crc.getValue() == firmwareCrc;
        firmware = null;
        if (good) {
            firmwareVersion = newFirmwareVersion;
        }
        send(good ? "fwDone" : "fwFail", null);
    }

    /** One line to the app, in indications of up to 20 bytes; nothing goes out while the link is not open. */
    private void send(String fields, byte[] body) {
        if (gatt == null || !indicating || !brspEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder(fields);
        if (body != null) {
            sb.append(':');
            for (byte b : body) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        byte[] data = sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
        for (int off = 0; off < data.length; off += 20) {
            notifyCharacteristic.setValue(Arrays.copyOfRange(data, off, Math.min(off + 20, data.length)));
            app.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Sits between the shadow gatt and the app's callback to see what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                dropLink();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (MachineStandIn.this) {
                if (descriptor.getUuid().equals(CLIENT_CONFIG)) {
                    indicating = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (characteristic.getUuid().equals(ENABLE)) {
                synchronized (MachineStandIn.this) {
                    brspEnabled = value.length > 0 && value[0] == 1;
                }
            } else if (characteristic.getUuid().equals(WRITE)) {
                receive(value);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
