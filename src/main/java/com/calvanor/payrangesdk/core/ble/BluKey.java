/*
 * Passes events from the shared BrspConnection to the listeners on the main thread, through one
 * Handler. Each send replaces the response listener and, unless blind, arms the single
 * responseTimeout runnable. Incoming bytes collect in received until a '\n' completes a line, and
 * each line is posted to the response listener, which also cancels the timeout. Every posted
 * callback reports the device held when its event arrived.
 */
package com.calvanor.payrangesdk.core.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.calvanor.payrangesdk.CalvaNorSDK;

import java.util.ArrayList;

/**
 * The message layer over the BRSP link to one key. Outgoing messages are written as they are;
 * incoming data is cut into lines (see {@link BluKeyMessageEncoder}). Every callback runs on the
 * main looper.
 */
public class BluKey implements BrspConnection.Listener {
    /**
     * Fifteen seconds.
     */
    private static final long RESPONSE_TIMEOUT_MS = 15000L;

    private final Context context;
    private final BluKeyConnectionListener connectionListener;
    private final BrspConnection brsp = BrspConnection.getInstance();
    private final Handler handler;
    /**
     * Locked on itself, because brspData appends to it while reset clears it.
     */
    private final StringBuilder received = new StringBuilder();
    /**
     * Each callback copies this into a local before posting, so the runnable reports the device of
     * that event even if connect changes it in between.
     */
    private volatile BluetoothDevice device;
    /**
     * Replaced on every send, even when the send then fails.
     */
    private BluKeyResponseListener responseListener;

    /**
     * One shared instance, so a single removeCallbacks cancels any timeout still pending.
     */
    private final Runnable responseTimeout = new Runnable() {
        @Override
        public void run() {
            if (responseListener != null) {
                responseListener.onBluKeyResponseTimeOut(device);
            }
        }
    };

    public BluKey(Context context, BluKeyConnectionListener connectionListener) {
        this.context = context;
        this.connectionListener = connectionListener;
        this.handler = new Handler(context.getMainLooper());
        // Registers on the shared BrspConnection instance, so its link events are delivered here.
        brsp.setListener(this);
    }

    /**
     * A link that is not fully closed yet refuses the connect, which is reported as a drop.
     */
    public void connect(final BluetoothDevice bluetoothDevice) {
        // Set before the check, so a refused connect still changes the device that later callbacks
        // report.
        device = bluetoothDevice;
        if (!brsp.isDisconnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onBluKeyConnected(false, bluetoothDevice);
                }
            });
            return;
        }
        // The auto-auth choice is read from the SDK singleton on each connect.
        brsp.connect(context, bluetoothDevice, CalvaNorSDK.INSTANCE.getShouldAutoAuth());
    }

    /**
     * Returns false when the link is not up. Unless blind, the key must answer within
     * RESPONSE_TIMEOUT_MS; any message from it counts as the answer.
     */
    public boolean send(byte[] message, BluKeyResponseListener listener, boolean blind) {
        // Set before the link check, so a later line or timeout goes to this listener even when
        // false is returned.
        responseListener = listener;
        if (!brsp.isConnected()) {
            return false;
        }
        // Removing first keeps at most one timeout pending, and a blind send also cancels the
        // timeout of an earlier send.
        handler.removeCallbacks(responseTimeout);
        if (!blind) {
            handler.postDelayed(responseTimeout, RESPONSE_TIMEOUT_MS);
        }
        brsp.writeData(message, 0, message.length);
        return true;
    }

    public void disconnect() {
        brsp.disconnect();
    }

    /** Drops a pending timeout and any partly received message; the link is left as it is. */
    public void reset() {
        handler.removeCallbacks(responseTimeout);
        synchronized (received) {
            received.setLength(0);
        }
    }

    @Override
    public void brspConnected() {
        final BluetoothDevice connected = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionListener.onBluKeyConnected(true, connected);
                // The connected report always comes before the ready report, and both are true.
                connectionListener.onBluKeyStateReady(connected, true);
            }
        });
    }

    @Override
    public void brspLog(final String message, final String log) {
        final BluetoothDevice current = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionListener.onBluKeyLog(current, message, log);
            }
        });
    }

    @Override
    public void brspData(byte[] data) {
        synchronized (received) {
            for (byte b : data) {
                if (b != '\n') {
                    // Masking maps the byte to a char from 0 to 255 rather than a negative value,
                    // so 0xC3 becomes char 195.
                    received.append((char) (b & 0xFF));
                    continue;
                }
                // The '\n' is dropped. One chunk can finish several lines and one line can span
                // chunks, and each line is posted separately, in order.
                final String line = received.toString();
                received.setLength(0);
                final BluetoothDevice current = device;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any complete line cancels the timeout, whether or not it answers the
                        // last send.
                        handler.removeCallbacks(responseTimeout);
                        if (responseListener != null) {
                            responseListener.onBluKeyResponse(BluKeyMessageEncoder.getFields(line), BluKeyMessageEncoder.getBody(line), current);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void brspDisconnected() {
        final BluetoothDevice disconnected = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The partial line and the timeout are dropped before the listener hears of the
                // drop.
                reset();
                connectionListener.onBluKeyConnected(false, disconnected);
            }
        });
    }

    public interface BluKeyConnectionListener {
        void onBluKeyConnected(boolean isConnected, BluetoothDevice bluetoothDevice);

        void onBluKeyStateReady(BluetoothDevice bluetoothDevice, boolean isReady);

        void onBluKeyLog(BluetoothDevice bluetoothDevice, String message, String data);
    }

    public interface BluKeyResponseListener {
        void onBluKeyResponse(ArrayList<String> responses, byte[] data, BluetoothDevice bluetoothDevice);

        void onBluKeyResponseTimeOut(BluetoothDevice bluetoothDevice);
    }
}
