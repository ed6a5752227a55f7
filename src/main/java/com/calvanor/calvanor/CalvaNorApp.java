/*
 * Application subclass that starts the app when the process begins. It keeps the application
 * context for static access and reads the app id and map API key from manifest meta-data. It then
 * sets up the SDK, ties Bluetooth handling to foreground and background changes, and initialises
 * the account manager. enableBluetooth and ignoreAppStateEvents pass through to the Bluetooth
 * handler and do nothing before onCreate has created it.
 */
package com.calvanor.calvanor;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calvanor.calvanor.helpers.BluetoothStateHandler;

public class CalvaNorApp extends Application {
    private static Context appContext;

    private BluetoothStateHandler bluetoothStateHandler;

    public void enableBluetooth() {
        if (bluetoothStateHandler != null) {
            bluetoothStateHandler.enableBluetooth();
        }
    }

    public void ignoreAppStateEvents() {
        if (bluetoothStateHandler != null) {
            bluetoothStateHandler.setIgnoreEvents();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // These stay empty if the meta-data lookup throws, including when metaData is null; a key
        // missing from the bundle sets the value to null instead.
        String mapApiKey = "";
        String appId = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appId = bundle.getString("com.calvanor.calvanor.appId");
            mapApiKey = bundle.getString("com.calvanor.calvanor.googleApiKey");
        } catch (Exception e) {
        }

        // An IllegalStateException here is swallowed so startup continues; setup also catches it
        // internally.
        try {
            CalvaNorSDKInitializer.getInstance().setup(getApplicationContext(), appId, mapApiKey);
        } catch (IllegalStateException e) { }

        bluetoothStateHandler = new BluetoothStateHandler(getApplicationContext());

        AppStateHandler appStateHandler = new AppStateHandler();
        // The Bluetooth handler receives onForeground and onBackground; both registrations below
        // are needed, since each supplies one of those events.
        appStateHandler.setListener(bluetoothStateHandler);

        registerComponentCallbacks(appStateHandler);
        registerActivityLifecycleCallbacks(appStateHandler);

        AccountManager.getInstance().init(getApplicationContext());
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
