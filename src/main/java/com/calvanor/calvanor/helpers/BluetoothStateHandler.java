/*
 * Registers receivers for screen on/off and for in-app Bluetooth state broadcasts, and acts on app
 * foreground and background callbacks. When the app comes forward, or the screen turns on while it
 * is in front, Bluetooth is enabled through the SDK if the USER_BLE_MANAGEMENT_ENABLED preference
 * allows it. When the app goes to the background, or the screen turns off while it is in front,
 * the SDK is asked to restore the earlier Bluetooth state, stopping any running scan first. The
 * enable-tracking fields are shared with BleStateReceiver so it can log how long an enable request
 * took.
 */
package com.calvanor.calvanor.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AppStateHandler;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;

public class BluetoothStateHandler implements AppStateHandler.OnAppStateListener {

    private final String logTag = "BluetoothHandler";

    private Context context;
    /**
     * Wall-clock milliseconds of the last enableBluetooth call; 0 means no request is pending, and
     * then no timing event is logged.
     */
    private long enableRequestTime;
    /**
     * Set to "BLUETOOTH_TURNED_ON" by enableBluetooth and cleared by resetEnableState; read only
     * when a BLUETOOTH_TURNED_OFF broadcast arrives.
     */
    private String lastBleAction;
    /**
     * True when Bluetooth turned off while an enable request was pending; picks the timing event
     * name and suppresses EVENT_BLUETOOTH_OFF on the next BLUETOOTH_TURNING_ON.
     */
    private boolean turnedOffAfterEnable;
    /**
     * Set by setIgnoreEvents and cleared by the next onBackground or onForeground; only
     * onBackground is actually skipped.
     */
    private boolean ignoreEvents;

    public BluetoothStateHandler(Context context) {
        this.context = context;
        IntentFilter screenFilters = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilters.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(new ScreenReceiver(), screenFilters);

        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction("BLUETOOTH_TURNED_ON");
        bleFilter.addAction("BLUETOOTH_TURNED_OFF");
        bleFilter.addAction("BLUETOOTH_TURNING_ON");

        // The Bluetooth actions arrive through LocalBroadcastManager, so only broadcasts sent
        // inside this app's process reach BleStateReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BleStateReceiver(), bleFilter);
    }

    private synchronized void enableBleIfWanted() {
        // The preference defaults to true, so a user who never set it is treated as opted in.
        boolean enabled = Utils.getSharedPrefBool(context, "USER_BLE_MANAGEMENT_ENABLED", true);
        if (enabled) {
            enableBluetooth();
        }
    }

    private void resetEnableState() {
        enableRequestTime = 0;
        lastBleAction = null;
        turnedOffAfterEnable = false;
    }

    public static boolean isBleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false on devices without a Bluetooth adapter, where getDefaultAdapter returns
        // null.
        return adapter != null && adapter.isEnabled();
    }

    private void restoreBleIfNeeded() {
        // Clearing enableRequestTime first means a BLUETOOTH_TURNED_ON arriving after the app
        // leaves is not logged as an enable timing.
        resetEnableState();
        boolean restore = Utils.getSharedPrefBool(context, "USER_BLE_MANAGEMENT_ENABLED", true);
        if(!restore) return;
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        PRAppBleStatus status = sdk.getDeviceManager().getAppBleStatus();
        if(status != null && status.equals(PRAppBleStatus.SCANNING)) {
            if(PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "Scan was running, so lets stop scan");
            }
            sdk.getDeviceManager().stopScan();
            // restore after a short delay once the scan is stopped
            Handler handler = new Handler();
            // The 500 ms delay gives the stopped scan time to wind down before the state is
            // restored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(PRLog.ENABLE_LOGS) {
                        PRLog.d(logTag, "restoreBluetooth calling restoreBluetoothState with delay");
                    }
                    CalvaNorSDK.INSTANCE.getDeviceManager().restoreBluetoothState();
                }
            }, 500);
        } else {
            if(PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "restoreBluetooth - calling restoreBluetoothState");
            }
            sdk.getDeviceManager().restoreBluetoothState();
        }
    }

    public void enableBluetooth() {
        // Tracking is recorded before the SDK call so that state broadcasts triggered by the call
        // see a pending request; unlike enableBleIfWanted, this public method ignores the user
        // preference.
        enableRequestTime = System.currentTimeMillis();
        lastBleAction = "BLUETOOTH_TURNED_ON";
        CalvaNorSDK.INSTANCE.getDeviceManager().enableBluetooth();
    }

    @Override
    public void onBackground() {
        if(ignoreEvents) {
            ignoreEvents = false;
            if(PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "ignoring onBackground");
            }
            return;
        }
        if(PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "App went background");
        }
        restoreBleIfNeeded();
    }

    @Override
    public void onForeground() {
        // Clearing here keeps a flag that was set without a following background event from
        // swallowing a later one.
        ignoreEvents = false;
        enableBleIfWanted();
    }

    public void setIgnoreEvents() {
        ignoreEvents = true;
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isInForeground = Helper.isAppInForeground(context);
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "Screen went off");
                    PRLog.d(logTag, "AppInForeground = " + isInForeground);
                }
                // Only acts while the app is in front; when it is already in the background,
                // onBackground has restored the state.
                if(isInForeground) {
                    restoreBleIfNeeded();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "Screen came back on");
                    PRLog.d(logTag, "AppInForeground = " + isInForeground);
                }
                if(isInForeground) {
                    enableBleIfWanted();
                }
            }
        }
    }

    private class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("BLUETOOTH_TURNED_ON".equals(intent.getAction())) {
                // Example: enableBluetooth at t=1000 and TURNED_ON at t=1750 logs
                // EVENT_BLUETOOTH_ON_TIME with timeInMillis "750"; if a TURNED_OFF came in
                // between, EVENT_BLUETOOTH_ON_OFF_TIME is logged instead.
                String event = turnedOffAfterEnable?"EVENT_BLUETOOTH_ON_OFF_TIME":"EVENT_BLUETOOTH_ON_TIME";
                if(enableRequestTime != 0) FlurryManager.logEvent(event, FlurryManager.getDataMap("timeInMillis", Long.toString(System.currentTimeMillis() - enableRequestTime)));
                // Resetting after every TURNED_ON keeps a repeated TURNED_ON from logging the same
                // request twice.
                resetEnableState();
            } else if("BLUETOOTH_TURNED_OFF".equals(intent.getAction())) {
                // With no pending enable, lastBleAction is null, so the flag ends up false.
                turnedOffAfterEnable = "BLUETOOTH_TURNED_ON".equals(lastBleAction);
            } else if("BLUETOOTH_TURNING_ON".equals(intent.getAction())) {
                if(!turnedOffAfterEnable) FlurryManager.logEvent("EVENT_BLUETOOTH_OFF");
            }
        }
    }

}
