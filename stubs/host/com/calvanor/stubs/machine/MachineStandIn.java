// Stand-in for a payment machine (a device, not rebuilt here): see the class comment below.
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
 * Bodies it reads and writes are ASCII with comma-separated fields, as the replacement server makes and reads them
 * (see the top of StubServer):
 * <ul>
 * <li>authorization (submitAuth): {@code AUTH,deviceId,authKey,authId,limitCents,expirySecs,P|S}; a service (S)
 * authorization needs no credit and may carry another key than the advertised one.</li>
 * <li>transaction record (VendSuccess, VendFailure, dt): {@code TXN,deviceId,seq,S|F|C,amountCents,authId|cash,upper,
 * remaining} (S paid, F not delivered; remaining = records still waiting after this one).</li>
 * <li>transaction complete (tc): {@code TC,deviceId,seq,OK|ERR} confirms the record of that seq; any other tc body
 * (the config message) is answered with a bare tcACK.</li>
 * <li>firmware checksum (fwUpd): {@code FW,version,size,crc32hex,chunkCount} or {@code FWM,deviceId,authKey,version,
 * size,crc32hex}.</li>
 * </ul>
 * wifiConfig ({@code WIFI,...}) and laundryConfig ({@code PRICE,...}) bodies are kept as they come.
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
        return endVend("VendSuccess", "S", priceCents);
    }

    /** The product does not come out: VendFailure with an unpaid record. */
    public synchronized boolean failVend(int priceCents) {
        return authenticated && endVend("VendFailure", "F", priceCents);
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
        pending.add(record("S", amountCents, "cash"));
    }

    private boolean endVend(String command, String kind, int amountCents) {
        authenticated = false;
        vendRecord = record(kind, amountCents, authId);
        send(command, withRemaining(vendRecord, pending.size()));
        return true;
    }

    /** A record without its last field (remaining), which is added when it is sent. */
    private String record(String kind, int amountCents, String payment) {
        return "TXN," + deviceId + "," + (++seq) + "," + kind + "," + amountCents + "," + payment + ",0";
    }

    private static byte[] withRemaining(String record, int remaining) {
        return (record + "," + remaining).getBytes(StandardCharsets.US_ASCII);
    }

    private static String seqOf(String record) {
        return record.split(",")[2];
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
                    onTransactionComplete(new String(body, StandardCharsets.US_ASCII).split(","));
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
        long key = Long.parseLong(auth[2]);
        boolean service = "S".equals(auth[6]);
        if (!"AUTH".equals(auth[0]) || Long.parseLong(auth[1]) != deviceId || Long.parseLong(auth[5]) < System.currentTimeMillis() / 1000) {
            send("authACK,bad", null);
        } else if (key != authKey && !service) {
            send("authACK,old," + authKey, null);
        } else if (!service && Long.parseLong(auth[4]) <= 0) {
            send("authACK,bal," + authKey, null);
        } else {
            authenticated = true;
            credit = service ? 0 : Long.parseLong(auth[4]);
            authId = auth[3];
            send("authACK,ok," + firmwareVersion, null);
            sendNextRecord();
        }
    }

    /** A tc confirms the vend or the record just sent, by its seq; any other is the config message. */
    private void onTransactionComplete(String[] tc) {
        String seqDone = tc.length > 2 && "TC".equals(tc[0]) ? tc[2] : "";
        if (vendRecord != null && seqDone.equals(seqOf(vendRecord))) {
            vendRecord = null;
            send("tcACK", null);
        } else if (pendingSent && seqDone.equals(seqOf(pending.peek()))) {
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
            send("dt", withRemaining(pending.peek(), pending.size() - 1));
        } else if (debugData != null) {
            send("dbg", debugData);
        } else {
            send("noTxn", null);
        }
    }

    private void startFirmware(String[] checksum) {
        int at = "FWM".equals(checksum[0]) ? 3 : 1;
        newFirmwareVersion = Integer.parseInt(checksum[at]);
        firmwareLength = Integer.parseInt(checksum[at + 1]);
        firmwareCrc = Long.parseLong(checksum[at + 2], 16);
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
