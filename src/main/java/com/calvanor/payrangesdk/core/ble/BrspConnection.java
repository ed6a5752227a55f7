/*
 * Runs one serial-style BLE link to a peripheral through Android's GATT API, with a single daemon
 * thread driving a state machine. The public calls (connect, disconnect, writeData, reset) and
 * every GATT callback become pooled Event objects on one blocking queue. The thread takes them in
 * order, waits out any due time, and hands each to the current State. That State walks through
 * connecting, service discovery, notification and enable writes, then the connected and sending
 * states, or through delayed teardown into Disconnected or Failed. When no event arrives within a
 * poll interval, onTick runs the timed steps instead. Outgoing bytes pass through a ring buffer
 * and leave in writes of at most 20 bytes, each gated by its write callback. A static log buffer
 * collects messages that are handed to the listener when a connection fails.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.helpers.PRLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** This is responsible for connecting over BLE using Android's GATT API */
@SuppressWarnings("WeakerAccess")
public class BrspConnection {

    /**
     * Delay given to obtain() for GATT callback events: each such event gets a due time 10 ms
     * after it is queued, and the worker thread sleeps until then before dispatching it.
     */
    private static final int EVENT_TIMEOUT_MS = 10;
    private static final int WRITE_TIMEOUT_MS = 500;
    /**
     * Set by enableBleSwitch and cleared by the sending state whenever the ring buffer is found
     * empty. While it is set, the worker's idle poll stretches from 50 to 500 ms, and
     * characteristic-write callback events are delayed 500 ms instead of 10.
     */
    boolean bleSwitchMode;
    private static final String LOG_PREFIX = "BrspConnection ";
    /**
     * When no handler has been set, postToUi runs work inline on the calling thread, so GATT calls
     * then happen on the worker or callback thread.
     */
    private static Handler uiHandler;

    /**
     * Shared by three kinds of thread: the app threads calling the public methods, the GATT
     * callback threads, and the worker thread that drains it.
     */
    private final EventQueue eventQueue = new EventQueue();
    /**
     * Created with the instance, so its field initializers build every State and read
     * getDelayScale() once, fixing the scaled delays of the delay states for the life of the
     * process.
     */
    private final BrspThread thread = new BrspThread(eventQueue);
    private static BrspConnection instance = null;

    /**
     * Starts the worker loop as a daemon thread, so it runs for as long as the process does and
     * never keeps the JVM alive by itself.
     */
    private BrspConnection() {
        Thread t = new Thread(thread);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronized so that concurrent first calls still create exactly one instance, and therefore
     * one worker thread and one event queue.
     */
    public static synchronized BrspConnection getInstance() {
        if (instance == null) {
            instance = new BrspConnection();
        }
        return instance;
    }

    /**
     * Besides the optional debug log, every message is always appended as "tag message" to the
     * static buffer under the class lock. connect() replaces that buffer and notifyLog drains it.
     */
    static void log(String tag, String message) {
        if (PRLog.ENABLE_LOGS)
            PRLog.d(LOG_PREFIX + tag, message);
        synchronized (BrspConnection.class) {
            if (logBuffer == null) {
                logBuffer = new ArrayList<String>();
            }
            logBuffer.add(tag + " " + message);
        }
    }

    /**
     * Reads the handler field once into a local, so a concurrent setUIHandler cannot change it
     * between the null check and the post.
     */
    static void postToUi(Runnable runnable) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /** Delay before connectGatt and discoverServices are called */
    private static final int CONNECT_DELAY_MS = 300;
    /**
     * Poll timeouts for the worker loop: when no event arrives within this time, the current
     * state's onTick runs, so they set how finely the timed states measure their delays.
     */
    private static final int IDLE_POLL_TIMEOUT_MS = 50;
    private static final int BUSY_POLL_TIMEOUT_MS = 500; // Used while in BLE switch mode
    private static final int BUSY_WRITE_TIMEOUT_MS = 500;

    /**
     * The time to wait in the disconnect delay state before going to the disconnected state.
     */
    private static final int DISCONNECT_DELAY_MS = 200;

    /**
     * The time to wait in the fail delay state before going to the failed state.
     */
    private static final int FAIL_DELAY_MS = 200;

    /**
     * RESET_DELAY_MS sets the ResetDelay state's length and the pause before service discovery.
     * RESET_SLEEP_MS is the caller's sleep in reset(), the wait before the pre-connect disconnect,
     * and the delay on the SET_STATE events that start a connection.
     */
    private static final int RESET_DELAY_MS = 500;
    private static final int RESET_SLEEP_MS = 100;

    /**
     * Null until the first log or connect call. Each access goes through the BrspConnection class
     * lock, because app, callback and worker threads all write to it.
     */
    private static List<String> logBuffer;

    /**
     * Identifiers of the remote service, its characteristics and the descriptor that the setup
     * states look up on the discovered GATT service.
     */
    static class UUIDs {
        static final UUID serviceUuid =
                UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
        static final UUID statusUuid =
                UUID.fromString("99564A02-DC01-4D3C-B04E-3BB1EF0571B2");
        static final UUID brspEnableUuid =
                UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");
        static final UUID writeCharUuid =
                UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
        static final UUID notifyCharUuid =
                UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");
        static final UUID controlUuid =
                UUID.fromString("FDD6B4D3-046D-4330-BDEC-1FD0C90CB43B");
        static final UUID clientConfigUuid = // Used for enabling/disabling indications or notifications
                UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

        private UUIDs() {
        }
    }

    /**
     * Replaces the log buffer first, so a failure report covers only this attempt. The event is
     * due CONNECT_DELAY_MS times the scale later: 300 ms with auto-auth on, 600 ms with it off.
     * Only the Disconnected and Failed states act on it; the base State just logs it, and the
     * delay states drop every event.
     */
    public void connect(Context context, BluetoothDevice device, boolean autoAuth) {
        synchronized (BrspConnection.class) {
            logBuffer = new ArrayList<>();
        }

        Event e = eventQueue.obtain(getDelayScale() * CONNECT_DELAY_MS);
        e.type = EventType.CONNECT;
        e.context = context;
        e.device = device;
        e.autoAuth = autoAuth;
        eventQueue.enqueue(e);
    }

    /**
     * Queued for immediate dispatch. What happens depends on the state: the connected state
     * flushes a payload and then disconnects, the setup states only set disconnectRequested, and
     * the delay states drop the event.
     */
    public void disconnect() {
        Event e = eventQueue.obtainImmediate();
        e.type = EventType.DISCONNECT;
        eventQueue.enqueue(e);
    }

    /**
     * setData copies the bytes into the event here, so the caller may reuse buf once this returns.
     * The data is acted on only in the connected and sending states; any other state logs a
     * warning and drops it.
     */
    void writeData(byte[] buf, int off, int len) {
        Event e = eventQueue.obtainImmediate();
        e.type = EventType.WRITE;
        e.setData(buf, off, len);
        eventQueue.enqueue(e);
    }

    /**
     * Queues the reset and then sleeps 100 ms (200 ms when the scale is 2) on the caller's thread.
     * It does not wait for the worker to finish, and an interrupt only cuts the sleep short.
     */
    public void reset() {
        Event e = eventQueue.obtainImmediate();
        e.type = EventType.RESET;
        eventQueue.enqueue(e);
        try {
            Thread.sleep(RESET_SLEEP_MS * getDelayScale());
        } catch (InterruptedException ignored) {
        }
    }

    // Delays are doubled when auto auth is off.
    static int getDelayScale() {
        // Reads the SDK-wide auto-auth setting on each call, but the delays of the delay states
        // read it only once, when the worker thread is built.
        return CalvaNorSDK.INSTANCE.getShouldAutoAuth() ? 1 : 2;
    }

    public static void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * The first six types come from the public methods or from the states' own posts. The GATT_
     * types each mirror one BluetoothGattCallback method and are dispatched only if they come from
     * the current gatt.
     */
    private enum EventType {
        CONNECT,
        DISCONNECT,
        RESET,
        WRITE,
        CONNERROR,
        SET_STATE,

        GATT_ONCHARACTERISTICCHANGED,
        GATT_ONCHARACTERISTICREAD,
        GATT_ONCHARACTERISTICWRITE,
        GATT_ONCONNECTIONSTATECHANGE,
        GATT_ONDESCRIPTORREAD,
        GATT_ONDESCRIPTORWRITE,
        GATT_ONSERVICESDISCOVERED,
    }

    /**
     * Pooled message object: only the fields that match its type are filled, and recycle clears
     * the reference fields before it returns to the pool.
     */
    private static class Event {
        EventType type;

        // CONNECT fields
        Context context;
        BluetoothDevice device;
        boolean autoAuth;

        // WRITE fields
        byte[] data; // This array may be longer than the data. dataLength is the correct value for the data length
        int dataLength;

        // Gatt callback fields
        BluetoothGatt gatt;
        int status;
        int newState;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        /**
         * Target state carried by SET_STATE events, which the UI-thread runnables use so the state
         * change itself still happens on the worker thread.
         */
        BrspThread.State nextState;

        /**
         * Absolute wall-clock time in ms before which the worker will not dispatch the event; 0
         * means dispatch as soon as it is dequeued.
         */
        long dueTime;

        /**
         * Returns the stored array itself when it holds exactly dataLength bytes, and otherwise a
         * trimmed copy. For example, a 32-byte array with dataLength 5 yields a new 5-byte array,
         * and a null array yields dataLength zero bytes.
         */
        byte[] getData() {
            if (data == null || dataLength != data.length) {
                byte[] temp = new byte[dataLength];
                if (data != null) {
                    System.arraycopy(data, 0, temp, 0, dataLength);
                }
                return temp;
            }
            return data;
        }

        /**
         * Reuses the existing array only if it is large enough; otherwise it allocates exactly len
         * bytes. It then copies len bytes starting at buf[off].
         */
        void setData(byte[] buf, int off, int len) {
            if (data == null || len > data.length) {
                data = new byte[len];
            }
            System.arraycopy(buf, off, data, 0, len);
            dataLength = len;
        }
    }


    /**
     * Callbacks to the app. The queue fetches the current listener under its lock for each
     * notification, so setListener can swap it at any time, and a null listener means
     * notifications are skipped.
     */
    public interface Listener {
        void brspConnected();

        /** Called with a status message and the collected connection log when a connection fails */
        void brspLog(String message, String log);

        void brspData(byte[] data);

        void brspDisconnected();
    }

    /**
     * Reads the flag that setState writes under the thread's lock; it is true while in the
     * Connected or Sending state.
     */
    boolean isConnected() {
        return thread.isConnectedState();
    }

    /**
     * True only in the Disconnected and Failed states, and also before the first connect, since
     * the flag starts true.
     */
    boolean isDisconnected() {
        return thread.isDisconnectedState();
    }

    void enableBleSwitch() {
        bleSwitchMode = true;
    }

    public void setListener(Listener listener) {
        eventQueue.setListener(listener);
    }

    /**
     * Holds the pending events, a free list of spent Event objects, and the listener, and turns
     * the states' notifications into listener calls.
     */
    static class EventQueue {
        final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();
        /**
         * Guarded by its own lock, because obtain runs on app and callback threads while recycle
         * runs on the worker.
         */
        final LinkedList<Event> pool = new LinkedList<>();
        Listener listener;

        private EventQueue() {
        }

        /**
         * Takes a pooled event if there is one, else makes a new one, and sets its due time. For
         * example, obtain(300) at time 1000 gives a dueTime of 1300, while a delay of zero or less
         * gives 0, meaning immediate.
         */
        Event obtain(int delay) {
            Event e = null;
            synchronized (pool) {
                if (!pool.isEmpty()) {
                    e = pool.pop();
                }
            }
            if (e == null) {
                e = new Event();
            }

            if (delay > 0) {
                e.dueTime = System.currentTimeMillis() + delay;
            } else {
                e.dueTime = 0;
            }
            return e;
        }

        Event obtainImmediate() {
            return obtain(0);
        }

        void notifyConnected() {
            Listener l = getListener();
            log("EventQueue", "brspConnected");
            if (l != null) l.brspConnected();
        }

        /**
         * Only with a listener set: reverses the buffer so the newest message comes first, renders
         * it through List.toString as "[a, b, ...]", clears it, and then calls the listener
         * outside the lock. Without a listener the buffer is left intact.
         */
        void notifyLog(String message) {
            Listener l = getListener();
            String collected = null;
            synchronized (BrspConnection.class) {
                if (l != null && logBuffer != null) {
                    Collections.reverse(logBuffer);
                    collected = logBuffer.toString();
                    logBuffer.clear();
                }
            }
            if (collected != null) {
                l.brspLog(message, collected);
            }
        }

        /**
         * The debug line shows printable bytes 0x20 to 0x7e as " c" and others as " [hh]". Adding
         * 256 forces three hex digits and substring(1) drops the leading 1, so 0x0A becomes 266,
         * then "10a", then "0a".
         */
        void notifyData(byte[] data) {
            Listener l = getListener();
            if (PRLog.ENABLE_LOGS) {
                StringBuilder sb = new StringBuilder();
                for (byte d : data) {
                    int n = d & 0xFF;
                    if (n >= 0x20 && n <= 0x7e) {
                        sb.append(' ');
                        sb.append((char) n);
                    } else {
                        sb.append(" [");
                        n += 256;
                        String s = Integer.toString(n, 16);
                        sb.append(s.substring(1));
                        sb.append(']');
                    }
                }

                String tag = "EventQueue";
                log(tag, "brspData:" + sb.toString());
            }

            if (l != null) l.brspData(data);
        }

        void notifyDisconnected() {
            Listener l = getListener();
            log("EventQueue", "brspDisconnected");
            if (l != null) l.brspDisconnected();
        }

        /**
         * Nulls the references so a pooled event keeps no Context, device, gatt or array alive.
         * Because data becomes null, the next setData allocates fresh, and an array already passed
         * to the listener is never refilled.
         */
        void recycle(Event e) {
            e.context = null;
            e.device = null;
            e.data = null;
            e.gatt = null;
            e.characteristic = null;
            e.descriptor = null;
            synchronized (pool) {
                pool.push(e);
            }
        }

        /**
         * The queue is an unbounded LinkedBlockingQueue, so put does not wait for space. An
         * interrupt is rethrown unchecked.
         */
        void enqueue(Event m) {
            try {
                queue.put(m);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        synchronized void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * With a positive timeout it returns null when nothing arrives, which is what drives
         * onTick. With zero it blocks indefinitely through take().
         */
        Event poll(int timeout) {
            try {
                if (timeout > 0) {
                    return queue.poll(timeout, TimeUnit.MILLISECONDS);
                }
                return queue.take();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        Event take() {
            return poll(0);
        }

        synchronized Listener getListener() {
            return listener;
        }
    }

    /**
     * The worker: it owns the state machine, the current gatt, service and device, and the
     * outgoing buffer. Apart from the runnables posted to the UI thread, all of its state is read
     * and changed from its run loop.
     */
    static class BrspThread implements Runnable {

        /**
         * Holds bytes waiting to go to the peripheral. writes and the disconnect payload fill it,
         * and sendPacket drains it.
         */
        final RingBuffer rxBuffer = new RingBuffer();
        BluetoothGatt gatt;
        BluetoothGattService service;
        Context context;
        BluetoothDevice device;
        /**
         * Decides where a close or error leads: set, it leads through DisconnectDelay to
         * Disconnected; clear, through FailDelay to Failed. Cleanup and entering a disconnected
         * state clear it again.
         */
        boolean disconnectRequested;
        boolean connectedFlag;
        boolean disconnectedFlag = true;
        /**
         * Allows the cache-refresh retry only once per connection attempt; cleanup resets it.
         */
        boolean serviceRefreshed;

        final EventQueue eventQueue;
        State state;

        // Preallocated packets of 1 to 20 bytes; a single write carries at most 20 bytes
        final byte[][] packetPool = new byte[20][];

        /**
         * Instance field initializers run before this body, so disconnectedState already exists.
         * It is assigned directly, without onEnter, so no disconnected notification fires at
         * startup. Entry i of packetPool is i+1 bytes long, so a packet of n bytes uses entry n-1,
         * an array of exactly its size.
         */
        BrspThread(EventQueue eventQueue) {
            this.eventQueue = eventQueue;
            state = disconnectedState;
            for (int i = 0; i < packetPool.length; i++) {
                packetPool[i] = new byte[i + 1];
            }
        }

        /**
         * Teardown wiring: Disconnecting leads to DisconnectDelay and then Disconnected, Failing
         * leads to FailDelay and then Failed, and Resetting leads to ResetDelay and then
         * Disconnected. Each delay is multiplied by the scale read here, once.
         */
        private final State disconnectedState = new DisconnectedState("Disconnected");
        private final State disconnectDelayState = new DisconnectDelayState(
                "DisconnectDelay", getDelayScale() * DISCONNECT_DELAY_MS, disconnectedState);
        private final State failedState = new DisconnectedState("Failed");
        private final State failDelayState = new DisconnectDelayState(
                "FailDelay", getDelayScale() * FAIL_DELAY_MS,  failedState);
        final State resetDelayState = new DisconnectDelayState(
                "ResetDelay", getDelayScale() * RESET_DELAY_MS, disconnectedState);
        final State disconnectingState = new DisconnectingState("Disconnecting", disconnectDelayState);
        private final State failingState = new DisconnectingState("Failing", failDelayState);
        /**
         * Any state except the delay states reaches this through onReset. It closes whatever gatt
         * is open, clears the connection fields, and goes straight into the timed ResetDelay.
         */
        private final State resettingState = new State("Resetting") {
            @Override
            void onEnter(State prevState) {
                cleanup();
                setState(resetDelayState);
            }
        };

        /**
         * Entered when connect was called with autoAuth set. On Android 6.0 it makes one throwaway
         * connection and discovery first; on other versions it hands over to Connecting at once.
         */
        private final State preconnectingState = new State("Preconnecting") {

            @Override
            void onEnter(State prev) {
                // Only on Android 6.0 (API 23): connect once and discover services, then
                // disconnect and connect again through the connecting state.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                    setState(connectingState);
                    return;
                }

                log("Preconnecting", "device.connectGatt");

                if (device == null) {
                    log("Preconnecting", "connectDvc is null - probably timed out");
                    onConnClosed();
                    return;
                }

                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // autoConnect is false, and unlike the Connecting state no transport is
                        // given. The gatt field is assigned on whichever thread postToUi uses.
                        gatt = device.connectGatt(context, false, new BrspGattCallback(eventQueue));
                        log("Preconnecting", "gatt=" + gatt);
                    }
                });

            }

            // Any result other than STATE_CONNECTED ends the attempt through onConnClosed, which
            // fails unless disconnect was requested.
            @Override
            void onGattConnectionStateChange(int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(prediscoveringState);
                } else {
                    log("Connecting", "Failed for gatt=" + gatt + " gatStatus=" + status + " gattNewState=" + newState);
                    onConnClosed();
                }
            }
        };

        /**
         * Part of the Android 6.0 pre-connect pass: it discovers services once so that a
         * successful result can lead to a deliberate disconnect and a fresh connection.
         */
        final State prediscoveringState = new State("Prediscovering") {

            @Override
            void onEnter(State prev) {
                final BluetoothGatt g = gatt;

                log("Prediscovering", "gatt.discoverServices");

                // This sleep blocks the worker thread, so no queued events are dispatched and no
                // ticks run for 300 ms, or 600 ms when the scale is 2.
                try {
                    Thread.sleep(getDelayScale() * CONNECT_DELAY_MS);
                } catch (InterruptedException ignored) {
                }

                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!g.discoverServices()) {
                            postConnError();
                        }
                    }
                });
            }

            @Override
            void onGattServicesDiscovered(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Disconnect once the services are discovered. After the disconnect,
                    // the connectingState will be entered.
                    setState(predisconnectingState);
                } else {
                    onConnError();
                }
            }
        };

        /**
         * Last step of the pre-connect pass. onTick disconnects after RESET_SLEEP_MS, and the
         * DISCONNECTED callback then closes the gatt and schedules Connecting.
         */
        final State predisconnectingState = new State("Predisconnecting") {

            // Disconnect explicitly first, then close the gatt once the connection has been
            // terminated, and reconnect after a short delay.

            private long disconnectTime;

            @Override
            void onEnter(State prev) {
                // A disconnectTime of zero marks that the disconnect has already been posted, so
                // onTick issues it only once.
                disconnectTime = System.currentTimeMillis();
            }

            @Override
            void onGattConnectionStateChange(int status, int newState) {

                // Any other state change is ignored here, so unlike the base handler a disconnect
                // during this state does not count as a failure.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    final BluetoothGatt g = gatt;
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            g.close();
                            postSetStateDelayed(connectingState, RESET_SLEEP_MS);
                        }
                    });

                    // Cleared at once on the worker, while the runnable keeps its own reference to
                    // close. Later callbacks from the old gatt then fail the identity check in
                    // dispatch.
                    gatt = null;
                }
            }

            @Override
            void onTick() {
                // Uses RESET_SLEEP_MS without the delay scale, so the disconnect goes out 100 ms
                // after entry, rounded up to the next tick.
                if (disconnectTime != 0 && System.currentTimeMillis() - disconnectTime >= RESET_SLEEP_MS) {
                    final BluetoothGatt g = gatt;
                    log("Predisconnecting", "gatt.disconnect");
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            g.disconnect();
                        }
                    });
                    disconnectTime = 0;
                }
            }
        };

        /**
         * Opens the real connection over the LE transport and moves to discovery once the stack
         * reports STATE_CONNECTED.
         */
        final State connectingState = new State("Connecting") {

            @Override
            void onEnter(State prev) {
                log("Connecting", "device.connectGatt");

                if (device == null) {
                    log("Connecting", "connectDvc is null");
                    onConnClosed();
                    return;
                }

                // This sleep blocks the worker thread for 300 ms, or 600 ms when the scale is 2;
                // an interrupt only prints a stack trace and the connection attempt goes on.
                try {
                    Thread.sleep(getDelayScale() * CONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        // Checked again on the UI thread because the runnable can run after
                        // cleanup has already cleared the device.
                        if (device == null) {
                            log("Connecting", "connectDvc is null");
                            onConnClosed();
                            return;
                        }
                        gatt = device.connectGatt(context, false, new BrspGattCallback(eventQueue),
                                BluetoothDevice.TRANSPORT_LE);
                        log("Connecting", "gatt=" + gatt);
                    }
                });
            }

            @Override
            void onGattConnectionStateChange(int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(discoveringState);
                } else {
                    onConnClosed();
                }
            }
        };

        /**
         * Asks for high connection priority, waits, then discovers services, and on success goes
         * to DisablingTx once the expected service is found.
         */
        final State discoveringState = new State("Discovering") {

            @Override
            void onEnter(State prev) {

                final BluetoothGatt g = gatt;
                postToUi(new Runnable() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        log("Discovering", " setting connection priority to high");
                    }
                });

                // Blocks the worker for RESET_DELAY_MS times the scale (500 or 1000 ms) between
                // the priority request and discovery, and no events are handled meanwhile.
                try {
                    Thread.sleep(getDelayScale() * RESET_DELAY_MS);
                } catch (InterruptedException ignored) {
                }

                log("Discovering", "gatt.discoverServices");
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!g.discoverServices()) {
                            postConnError();
                        }
                    }
                });
            }

            // The service lookup runs on the UI thread, and its outcome comes back as a posted
            // SET_STATE or CONNERROR event. A missing service gets one cache refresh and a full
            // re-entry of Discovering, including another priority request and wait; a second miss
            // is an error.
            @Override
            void onGattServicesDiscovered(int status) {
                final BluetoothGatt g = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            service = g.getService(UUIDs.serviceUuid);
                            if (service != null) {
                                postSetState(disablingTxState);
                            } else if (!serviceRefreshed) {
                                try {
                                    // Service not found: clear the gatt cache through the hidden
                                    // refresh() method and discover again.
                                    Method refresh = g.getClass().getMethod("refresh");
                                    if (refresh != null) {
                                        refresh.invoke(g);
                                    }
                                    serviceRefreshed = true;
                                    postSetState(discoveringState);
                                } catch (Exception e) {
                                    postConnError();
                                }
                            } else {
                                postConnError();
                            }
                        }
                    });
                } else {
                    onConnError();
                }
            }
        };

        /**
         * Turns notifications off on the notify characteristic before EnablingTx turns indications
         * on. Unlike the other steps, these GATT calls run directly on the worker thread.
         */
        final State disablingTxState = new State("DisablingTx") {

            @Override
            void onEnter(State prev) {

                BluetoothGattCharacteristic statusCharacteristic =
                        service.getCharacteristic(UUIDs.notifyCharUuid);
                if (statusCharacteristic == null) {
                    onConnError();
                    return;
                }

                BluetoothGattDescriptor clientConfig =
                        statusCharacteristic.getDescriptor(UUIDs.clientConfigUuid);
                if (clientConfig == null) {
                    onConnError();
                    return;
                }
                gatt.setCharacteristicNotification(statusCharacteristic, false);
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                log("DisablingTx", "gatt.writeDescriptor");

                if (!gatt.writeDescriptor(clientConfig)) {
                    onConnError();
                    return;
                }
            }

            @Override
            void onGattDescriptorWrite(int status, BluetoothGattDescriptor descriptor) {
                // Only the write callback for this descriptor advances the state; any other
                // descriptor's write callback is ignored.
                if (descriptor.getUuid().equals(UUIDs.clientConfigUuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setState(enablingTxState);
                    } else {
                        onConnError();
                    }
                }
            }
        };

        /**
         * Enables indications, not notifications, on the same characteristic, and moves to
         * EnablingBrsp when the descriptor write succeeds.
         */
        final State enablingTxState = new State("EnablingTx") {

            @Override
            void onEnter(State prev) {

                BluetoothGattCharacteristic statusCharacteristic =
                        service.getCharacteristic(UUIDs.notifyCharUuid);
                if (statusCharacteristic == null) {
                    onConnError();
                    return;
                }

                BluetoothGattDescriptor clientConfig =
                        statusCharacteristic.getDescriptor(UUIDs.clientConfigUuid);
                if (clientConfig == null) {
                    onConnError();
                    return;
                }
                gatt.setCharacteristicNotification(statusCharacteristic, true);
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                log("EnablingTx", "gatt.writeDescriptor");

                if (!gatt.writeDescriptor(clientConfig)) {
                    onConnError();
                    return;
                }
            }

            @Override
            void onGattDescriptorWrite(int status, BluetoothGattDescriptor descriptor) {
                if (descriptor.getUuid().equals(UUIDs.clientConfigUuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setState(enablingBrspState);
                    } else {
                        onConnError();
                    }
                }
            }
        };

        /**
         * Writes the one-byte value 1 to the enable characteristic; its successful write callback
         * is what completes setup and enters Connected.
         */
        final State enablingBrspState = new State("EnablingBrsp") {

            @Override
            void onEnter(State prev) {

                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(UUIDs.brspEnableUuid);
                if (characteristic == null) {
                    onConnError();
                    return;
                }

                characteristic.setValue(new byte[]{1});
                log("EnablingBrsp", "gatt.writeDescriptor");

                if (!gatt.writeCharacteristic(characteristic)) {
                    onConnError();
                    return;
                }

            }

            @Override
            void onGattCharacteristicWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(UUIDs.brspEnableUuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setState(connectedState);
                    } else {
                        onConnError();
                    }
                }
            }
        };

        /**
         * Idle while connected: a write or a disconnect sends it to Sending, and Sending comes
         * back here each time the buffer runs empty.
         */
        final State connectedState = new State("Connected") {

            // Bytes queued ahead of a requested disconnect, so they reach the peripheral before
            // the link is torn down.
            final byte[] payload = new byte[] {99, 97, 110, 10};

            // Appends the payload, sets the flag and flushes through Sending. When Sending drains
            // the buffer and returns, onEnter sees the flag with nothing left to send and moves to
            // Disconnecting.
            @Override
            void onDisconnect() {
                rxBuffer.write(payload, payload.length);
                disconnectRequested = true;
                setState(sendingState);
            }

            // The listener hears brspConnected only on arrival from setup, not on each return from
            // Sending. A pending disconnect either keeps flushing or starts teardown.
            @Override
            void onEnter(State prev) {
                if (disconnectRequested) {
                    if (rxBuffer.available() == 0) {
                        setState(disconnectingState);
                    } else {
                        setState(sendingState);
                    }
                } else {
                    if (prev != sendingState) {
                        eventQueue.notifyConnected();
                    }
                }
            }

            // Zero-length writes are dropped. Writing more than free() bytes, at most 1023 on an
            // empty buffer, makes RingBuffer.write throw on the worker thread.
            @Override
            void onWrite(byte[] buf, int len) {
                if (len > 0) {
                    rxBuffer.write(buf, len);
                    setState(sendingState);
                }
            }

            @Override
            boolean reportsConnected() {
                return true;
            }
        };

        /**
         * Sends the buffer out one packet at a time: each successful write callback for the write
         * characteristic triggers the next packet, until the buffer is empty and control returns
         * to Connected.
         */
        final State sendingState = new State("Sending") {

            // Takes up to 20 bytes into the pooled array of that exact size and posts the write,
            // returning true. For example, 45 bytes go out as 20, 20 and 5 over three write
            // callbacks, and then it returns false.
            private boolean sendPacket() {
                int av = rxBuffer.available();
                log("Sending", "sendPacket av=" + av);
                if (av > 0) {
                    if (av > 20) av = 20;
                    // A pooled array is refilled only by a later sendPacket, which runs after this
                    // write's callback event has come back.
                    final byte[] buf = packetPool[av - 1];
                    rxBuffer.read(buf, av);

                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGattService s = service;
                            if (s != null) {
                                BluetoothGattCharacteristic characteristic =
                                        s.getCharacteristic(UUIDs.writeCharUuid);
                                if (characteristic == null) {
                                    postConnError();
                                    return;
                                }

                                characteristic.setValue(buf);
                                log("Sending", "gatt.writeCharacteristic");

                                if (!gatt.writeCharacteristic(characteristic)) {
                                    postConnError();
                                }
                            }
                        }
                    });

                    return true;
                } else {
                    // Reached whenever the buffer is empty, including the first call after a plain
                    // write drains, so switch mode always ends with the flush.
                    BrspConnection.getInstance().bleSwitchMode = false;
                    log("BLESwitch", "Switching to NORMAL mode");
                    return false;
                }
            }

            @Override
            void onEnter(State prev) {
                if (!sendPacket()) {
                    setState(connectedState);
                }
            }

            @Override
            void onGattCharacteristicWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(UUIDs.writeCharUuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Next packet

                        if (!sendPacket()) {
                            setState(connectedState);
                        }
                    } else {
                        onConnError();
                    }
                }
            }

            @Override
            boolean reportsConnected() {
                return true;
            }

            // While a write is in flight the bytes are only appended, and the next write
            // callback's sendPacket picks them up without a change of state.
            @Override
            void onWrite(byte[] buf, int len) {
                rxBuffer.write(buf, len);
            }
        };

        /**
         * Base behaviour shared by all states: GATT callbacks are ignored unless overridden, a
         * disconnect callback closes the connection, and the post helpers send work back to the
         * worker thread.
         */
        class State {
            final String stateName;

            State(String stateName) {
                this.stateName = stateName;
            }

            void onEnter(State prevState) {
            }

            void onTick() {
            }

            boolean reportsConnected() {
                return false;
            }

            boolean reportsDisconnected() {
                return false;
            }

            /**
             * Reads the flag before cleanup, because cleanup clears it: a requested disconnect
             * ends in Disconnected, anything else in FailDelay and then Failed.
             */
            void onConnClosed() {
                BrspConnection.log(stateName, "connClosed");
                boolean requested = disconnectRequested;
                cleanup();
                if (requested) {
                    setState(disconnectDelayState);
                } else {
                    setState(failDelayState);
                }
            }

            void onGattCharacteristicRead(int status, BluetoothGattCharacteristic characteristic) {
            }

            void onGattDescriptorRead(int status, BluetoothGattDescriptor descriptor) {
            }

            void onGattDescriptorWrite(int status, BluetoothGattDescriptor descriptor) {
            }

            /**
             * Only a transition to STATE_DISCONNECTED is acted on; other values are ignored by
             * default.
             */
            void onGattConnectionStateChange(int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    onConnClosed();
                }
            }

            void onGattServicesDiscovered(int status) {
            }

            void onGattCharacteristicWrite(int status, BluetoothGattCharacteristic characteristic) {
            }

            /**
             * Errors in an ordinary state go through a disconnect first, to Disconnecting if the
             * user asked for it and otherwise to Failing, which then sends the failure log.
             */
            void onConnError() {
                BrspConnection.log(stateName, "connError");
                if (disconnectRequested) {
                    setState(disconnectingState);
                } else {
                    setState(failingState);
                }
            }

            /**
             * Setup states keep going after this. The flag then routes a later error or close to
             * the Disconnected path, and makes Connected start teardown as soon as it is entered.
             */
            void onDisconnect() {
                BrspConnection.log(stateName, "disconnect");
                disconnectRequested = true;
            }

            /**
             * Bytes sent outside Connected and Sending are logged and discarded, not queued.
             */
            void onWrite(byte[] buf, int len) {
                PRLog.w(LOG_PREFIX + state.stateName, "inappropriate write");
            }

            /**
             * Only changes on the notify characteristic reach the listener, as the bytes copied
             * into the event when the callback fired.
             */
            void onNotify(Event e) {
                if (e.characteristic.getUuid().equals(UUIDs.notifyCharUuid)) {
                    byte[] data = e.getData();
                    log(state.stateName, "brspData " + data.length);
                    eventQueue.notifyData(data);
                }
            }

            void onReset() {
                setState(resettingState);
            }

            /**
             * Used from UI-thread runnables so the error is handled on the worker thread, in order
             * with the other events.
             */
            void postConnError() {
                Event e = eventQueue.obtainImmediate();
                e.type = EventType.CONNERROR;
                eventQueue.enqueue(e);
            }

            void postSetState(State next) {
                Event e = eventQueue.obtainImmediate();
                e.type = EventType.SET_STATE;
                e.nextState = next;
                eventQueue.enqueue(e);
            }

            /**
             * The event's due time holds back the worker, and with it every event queued after
             * this one, until delayMs has passed.
             */
            void postSetStateDelayed(State next, int delayMs) {
                Event e = eventQueue.obtain(delayMs);
                e.type = EventType.SET_STATE;
                e.nextState = next;
                eventQueue.enqueue(e);
            }

            /**
             * Returns false and does nothing in every state except the disconnected ones, so a
             * connect while a connection is active or being set up is dropped.
             */
            boolean onConnect(Context context, BluetoothDevice device, boolean autoAuth) {
                BrspConnection.log(stateName, "connect");
                return false;
            }

            /**
             * Each GATT event is acted on only if it comes from the current gatt. Callbacks from a
             * closed or replaced connection, or arriving after gatt was set to null, are logged
             * and dropped.
             */
            void dispatch(Event e) {
                switch (e.type) {
                    case CONNECT:
                        onConnect(e.context, e.device, e.autoAuth);
                        break;
                    case DISCONNECT:
                        onDisconnect();
                        break;
                    case RESET:
                        onReset();
                        break;
                    case WRITE:
                        onWrite(e.data, e.dataLength);
                        break;
                    case CONNERROR:
                        onConnError();
                        break;
                    case SET_STATE:
                        setState(e.nextState);
                        break;

                    // Gatt callbacks
                    case GATT_ONCHARACTERISTICCHANGED:
                        if (e.gatt == gatt) {
                            log(stateName, "received gatt_onCharacteristicChanged");
                            onNotify(e);
                        } else {
                            log(stateName, "ignored gatt_onCharacteristicChanged");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONCHARACTERISTICREAD:
                        if (e.gatt == gatt) {
                            onGattCharacteristicRead(e.status, e.characteristic);
                        } else {
                            log(stateName, "ignored gatt_onCharacteristicRead");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONCHARACTERISTICWRITE:
                        if (e.gatt == gatt) {
                            onGattCharacteristicWrite(e.status, e.characteristic);
                        } else {
                            log(stateName, "ignored gatt_onCharacteristicWrite");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONCONNECTIONSTATECHANGE:
                        if (e.gatt == gatt) {
                            onGattConnectionStateChange(e.status, e.newState);
                        } else {
                            log(stateName, "ignored gatt_onConnectionStateChange");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONDESCRIPTORREAD:
                        if (e.gatt == gatt) {
                            onGattDescriptorRead(e.status, e.descriptor);
                        } else {
                            log(stateName, "ignored gatt_onDescriptorRead");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONDESCRIPTORWRITE:
                        if (e.gatt == gatt) {
                            onGattDescriptorWrite(e.status, e.descriptor);
                        } else {
                            log(stateName, "ignored gatt_onDescriptorWrite");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;
                    case GATT_ONSERVICESDISCOVERED:
                        if (e.gatt == gatt) {
                            onGattServicesDiscovered(e.status);
                        } else {
                            log(stateName, "ignored gatt_onServicesDiscovered");
                            log(stateName, "gatt=" + gatt + " e.gatt=" + e.gatt);
                        }
                        break;

                    default:
                        log("State", "Could not dispatch message with type " + e.type);
                }
            }
        }

        /**
         * A timed pause: it leaves for nextState on the first tick after delayMs, and discards
         * every event that arrives meanwhile, including connect, disconnect, reset and GATT
         * callbacks.
         */
        private class DisconnectDelayState extends State {
            final int delayMs;
            final State nextState;
            long startTime;

            DisconnectDelayState(String stateName, int delayMs, State nextState) {
                super(stateName);
                this.delayMs = delayMs;
                this.nextState = nextState;
            }

            @Override
            void onEnter(State prevState) {
                startTime = System.currentTimeMillis();
                // Only the fail path reports: the listener gets "Connection Error" together with
                // the collected log, once per failure.
                if (this == failDelayState) {
                    eventQueue.notifyLog("Connection Error");
                }
            }

            @Override
            void onTick() {
                // Ticks run only when a poll times out, so a 200 ms delay actually ends on the
                // first idle tick at or after 200 ms, and later if events keep arriving.
                if (System.currentTimeMillis() - startTime >= delayMs) {
                    setState(nextState);
                }
            }

            @Override
            void dispatch(Event e) {
                BrspConnection.log(stateName, "dispatch(" + e.type + ") ignored");
            }
        }

        /**
         * Disconnects an open gatt after a fixed 750 ms, then waits for the DISCONNECTED callback,
         * which goes through onConnClosed to clean up and move to nextState. Connection errors are
         * ignored while waiting.
         */
        private class DisconnectingState extends State {
            final State nextState;
            long disconnectTime;

            DisconnectingState(String stateName, State nextState) {
                super(stateName);
                this.nextState = nextState;
            }

            @Override
            void onEnter(State prev) {
                // With no gatt there is nothing to disconnect, so it moves on at once.
                if (gatt != null) {
                    disconnectTime = System.currentTimeMillis();
                } else {
                    setState(nextState);
                }
            }

            @Override
            void onTick() {

                // Disconnect the gatt once the delay has elapsed
                if (disconnectTime != 0 && System.currentTimeMillis() - disconnectTime >= 750) {
                    final BluetoothGatt g = gatt;
                    // The gatt can already be null here if a close came through after entry, so it
                    // moves straight on.
                    if (g != null) {
                        log(stateName, "gatt.disconnect");
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                g.disconnect();
                            }
                        });
                        disconnectTime = 0;
                    } else {
                        setState(nextState);
                    }
                }
            }

            @Override
            void onConnError() {
                log(stateName, "connError(ignored)");
            }

            /**
             * Unlike the base version it ignores disconnectRequested: each instance always goes to
             * its own nextState, DisconnectDelay for Disconnecting and FailDelay for Failing.
             */
            @Override
            void onConnClosed() {
                log(stateName, "connClosed");
                cleanup();
                setState(nextState);
            }
        }

        /**
         * Serves both as Disconnected and as Failed, and these are the only states that start a
         * connection.
         */
        private class DisconnectedState extends State {
            boolean usePreconnect;

            DisconnectedState(String stateName) {
                super(stateName);
            }

            /**
             * Stores the context, then on the UI thread looks up the device again from the adapter
             * by its address, and schedules Preconnecting (autoAuth) or Connecting 100 ms later.
             * The state stays here until that SET_STATE event is dispatched.
             */
            @Override
            boolean onConnect(final Context context, BluetoothDevice device, final boolean autoAuth) {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter adapter = manager.getAdapter();
                final String address = device.getAddress();

                // Paired with the updateHandlerState(false) call made on entering a disconnected
                // state.
                BLEScan.updateHandlerState(true);
                BrspThread.this.context = context;
                usePreconnect = autoAuth;
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        BrspThread.this.device = adapter.getRemoteDevice(address);
                        if (autoAuth) {
                            postSetStateDelayed(preconnectingState, RESET_SLEEP_MS);
                        } else {
                            postSetStateDelayed(connectingState, RESET_SLEEP_MS);
                        }
                    }
                });

                return true;
            }

            /**
             * Runs on every teardown that ends here, whether requested or failed, and clears the
             * flag so the next connection starts fresh.
             */
            @Override
            void onEnter(State prev) {
                BLEScan.updateHandlerState(false);
                disconnectRequested = false;
                eventQueue.notifyDisconnected();
            }

            @Override
            void onDisconnect() {
                BrspConnection.log(stateName, "disconnect called while already disconnected");
            }

            @Override
            boolean reportsDisconnected() {
                return true;
            }
        }

        /**
         * The flags are updated under the lock before onEnter, so isConnected already reflects the
         * new state. onEnter runs synchronously and may itself call setState, as Resetting does,
         * so transitions can nest.
         */
        final void setState(State newState) {
            State oldState = state;

            log(state.stateName, "setState " + newState.stateName);
            state = newState;
            synchronized (this) {
                connectedFlag = newState.reportsConnected();
                disconnectedFlag = newState.reportsDisconnected();
            }

            newState.onEnter(oldState);
        }

        /**
         * Nulls gatt at once and closes the old one on the UI thread, which makes its later
         * callbacks fail dispatch's identity check. It also clears queued outgoing bytes and the
         * device, context, service and flags.
         */
        final void cleanup() {
            log(state.stateName, "cleanup");
            final BluetoothGatt g = gatt;
            if (g != null) {
                log(state.stateName, "gatt.close");
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        g.close();
                    }
                });
                gatt = null;
            }
            disconnectRequested = false;
            serviceRefreshed = false;
            rxBuffer.clear();
            context = null;
            device = null;
            service = null;
        }

        @Override
        public void run() {
            while (true) {
                // The timeout is read again on each pass, so switching modes takes effect from the
                // next poll.
                Event m = eventQueue.poll(getInstance().bleSwitchMode ? BUSY_POLL_TIMEOUT_MS : IDLE_POLL_TIMEOUT_MS);
                if (m != null) {
                    // The thread sleeps until the event is due even if other events are queued
                    // behind it. The queue is FIFO, so a connect delayed 300 ms also holds back a
                    // disconnect queued just after it.
                    if (m.dueTime != 0) {
                        long time = System.currentTimeMillis();
                        if (m.dueTime > time) {
                            try {
                                Thread.sleep((int) (m.dueTime - time));
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // Recycled right after dispatch, so handlers must not keep the Event; recycle
                    // nulls data, so an array handed out by getData is not reused.
                    state.dispatch(m);
                    eventQueue.recycle(m);
                } else {
                    // Runs only when a whole poll interval passed with no event, which is how the
                    // timed states measure their delays.
                    state.onTick();
                }
            }
        }

        private synchronized boolean isConnectedState() {
            return connectedFlag;
        }

        private synchronized boolean isDisconnectedState() {
            return disconnectedFlag;
        }
    }

    /**
     * Each connectGatt gets a new instance. Each callback that affects the flow is wrapped in an
     * event carrying its gatt, so dispatch can drop callbacks from an older connection, and the
     * methods that queue events are synchronized, so only one runs at a time per instance.
     */
    static class BrspGattCallback extends BluetoothGattCallback {

        final EventQueue eventQueue;

        BrspGattCallback(EventQueue eventQueue) {
            this.eventQueue = eventQueue;
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String tag = "GattCallback";
            log(tag, "onCharacteristicChanged " + characteristic.getUuid().toString());
            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONCHARACTERISTICCHANGED;
            e.gatt = gatt;
            e.characteristic = characteristic;

            // Copies the value now, so the event carries the bytes of this particular change no
            // matter when the worker dispatches it.
            byte[] buf = characteristic.getValue();
            e.setData(buf, 0, buf.length);

            eventQueue.enqueue(e);
        }

        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String tag = "GattCallback";
            BrspConnection.log(tag, "onCharacteristicRead " + characteristic.getUuid().toString() + " st=" + status);

            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONCHARACTERISTICREAD;
            e.gatt = gatt;
            e.status = status;
            e.characteristic = characteristic;
            eventQueue.enqueue(e);
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String tag = "GattCallback";
            BrspConnection.log(tag, "onCharacteristicWrite " + characteristic.getUuid().toString() + " st=" + status);
            // In BLE switch mode each write-complete event is held 500 ms, which spaces out
            // consecutive 20-byte packets by at least that much.
            Event e = eventQueue.obtain(
                    getInstance().bleSwitchMode ? BUSY_WRITE_TIMEOUT_MS : EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONCHARACTERISTICWRITE;
            e.gatt = gatt;
            e.status = status;
            e.characteristic = characteristic;
            eventQueue.enqueue(e);
        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String tag = "GattCallback";
            log(tag, "onConnectionStateChange st=" + status + " newState=" + newState);

            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONCONNECTIONSTATECHANGE;
            e.gatt = gatt;
            e.status = status;
            e.newState = newState;
            eventQueue.enqueue(e);
        }

        @Override
        public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String tag = "GattCallback";
            log(tag, "onDescriptorRead " + descriptor.getUuid().toString() + " st=" + status);

            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONDESCRIPTORREAD;
            e.gatt = gatt;
            e.status = status;
            e.descriptor = descriptor;
            eventQueue.enqueue(e);
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String tag = "GattCallback";
            log(tag, "onDescriptorWrite " + descriptor.getUuid() + " st=" + status);

            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONDESCRIPTORWRITE;
            e.gatt = gatt;
            e.status = status;
            e.descriptor = descriptor;
            eventQueue.enqueue(e);
        }

        /**
         * Only logged; no event is queued, so no state reacts to RSSI reads.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (PRLog.ENABLE_LOGS) {
                String tag = "GattCallback";
                PRLog.d(LOG_PREFIX + tag, String.format("onReadRemoteRssi rssi=%d st=%d", rssi, status));
            }
        }

        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String tag = "GattCallback";
            BrspConnection.log(tag, "onServicesDiscovered st=" + status);

            Event e = eventQueue.obtain(EVENT_TIMEOUT_MS);
            e.type = EventType.GATT_ONSERVICESDISCOVERED;
            e.gatt = gatt;
            e.status = status;
            eventQueue.enqueue(e);
        }

        /**
         * Only logged: the sending state keeps using packets of at most 20 bytes whatever MTU is
         * reported.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            String tag = "GattCallback";
            BrspConnection.log(tag, "onMtuChanged mtu=" + mtu + " st=" + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            String tag = "GattCallback";
            BrspConnection.log(tag, "onReliableWriteCompleted st=" + status);
        }
    }

    // Circular buffer holding data waiting to be sent
    static class RingBuffer {
        /**
         * One slot always stays empty, so equal positions mean empty and the buffer holds at most
         * 1023 bytes.
         */
        static final int SIZE = 1024;

        final byte[] buffer = new byte[SIZE];

        /**
         * Next index to fill; readPos is the next index to take. Both stay in 0 to SIZE-1 and wrap
         * to 0 at SIZE.
         */
        int writePos;
        int readPos;

        private RingBuffer() {
        }

        /**
         * Clamps len to what is available and copies in up to two pieces across the wrap. For
         * example, with readPos 1020, writePos 6 and len 8, four bytes come from 1020 to 1023,
         * then four from 0 to 3, leaving readPos at 4.
         */
        int read(byte[] dst, int len) {
            int av = available();

            if (len > av) {
                len = av;
            }

            int n1 = 0;
            int n2 = len;
            if (len > SIZE - readPos) {
                n1 = SIZE - readPos;
                System.arraycopy(buffer, readPos, dst, 0, n1);
                readPos = 0;
                n2 = len - n1;
            }
            System.arraycopy(buffer, readPos, dst, n1, n2);
            readPos += n2;
            return len;
        }

        /**
         * Resetting both positions to zero empties the buffer without touching its contents.
         */
        void clear() {
            writePos = 0;
            readPos = 0;
        }

        /**
         * Throws when len exceeds free() and otherwise writes in up to two pieces. For example,
         * writePos 1022 and len 5 copies two bytes to the end, wraps, copies three more from index
         * 0, and leaves writePos at 3.
         */
        void write(byte[] src, int len) {
            if (len > free()) {
                throw new RuntimeException("Output buffer overflow");
            }

            int n1 = 0;
            if (len > SIZE - writePos) {
                n1 = SIZE - writePos;
                System.arraycopy(src, 0, buffer, writePos, n1);
                writePos = 0;
                len -= n1;
            }
            System.arraycopy(src, n1, buffer, writePos, len);
            writePos += len;
        }

        /**
         * Counts the bytes between the two positions, adding SIZE once the writer has wrapped:
         * readPos 1020 and writePos 6 give 1024 - 1020 + 6 = 10.
         */
        int available() {
            if (writePos >= readPos) {
                return (writePos - readPos);
            }
            return SIZE - readPos + writePos;
        }

        /**
         * Always one less than the empty space, to keep the reserved slot: an empty buffer reports
         * 1023, and readPos 10 with writePos 5 reports 4.
         */
        int free() {
            if (writePos >= readPos) {
                return SIZE - 1 - (writePos - readPos);
            }
            return readPos - writePos - 1;
        }
    }
}
