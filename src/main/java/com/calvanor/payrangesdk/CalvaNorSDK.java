/*
 * Holds the SDK's single shared state: its config, the API and device managers, and the app's
 * callback listener. setup() must run once before either manager can be fetched; it picks a
 * config, wraps the app listener in a forwarding listener, and hands that wrapper to both
 * managers. The wrapper reads the listener field on every callback, so the app may call
 * setListener before or after setup and may replace or clear it at any time. When the app returns
 * no token or wallet id, the wrapper supplies per-environment defaults.
 */
package com.calvanor.payrangesdk;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.List;

/**
 * <p>
 * Entry point of the SDK. Enables setup/config of the SDK and
 * also holds the API and device managers.
 * </p>
 */
public enum CalvaNorSDK {
    /**
     * The sole enum constant, which gives one process-wide instance of all state below.
     */
    INSTANCE;


    /**
     * The app's listener, which may be null; only the wrapper built in createListener reads it.
     */
    private PRListener listener;


    private PRDeviceManager deviceManager;

    private PRApiManager apiManager;

    /**
     * Set only at the end of setup; it gates both manager getters and makes a second setup throw.
     */
    private boolean initialized;

    /**
     * Null until setup runs, so getApiUrl, getEnvironment and the key lookup depend on setup
     * having been called first.
     */
    private PRConfig config;

    public PRApiManager getApiManager() throws IllegalStateException {
        if (!initialized) throw new IllegalStateException("SDK is not initialized");
        return apiManager;
    }

    public PRDeviceManager getDeviceManager() throws IllegalStateException {
        if (!initialized) throw new IllegalStateException("SDK is not initialized");
        return deviceManager;
    }

    /**
     * Initializes SDK
     *
     * @param context  Current app context
     * @param email    set when using auth via email/pass
     * @param password set when using auth via email/pass
     * @param config   PRConfig object, production config is used when null
     */
    public void setup(Context context, String email, String password, PRConfig config) {
        // There is no teardown, so once setup succeeds it cannot be run again on this instance.
        if (initialized) throw new IllegalStateException("Already Setup");

        // A caller passing null gets a default config built for PRODUCTION, whose URL PRConfig
        // derives from that environment.
        this.config = config == null
                ? new PRConfig(PRConfig.PREnvironment.PRODUCTION)
                : config;

        // The local name shadows the field; the managers get the forwarding wrapper, not the app's
        // listener itself.
        PRListener listener = createListener();

        apiManager = new PRApiManager(context, email, password, this.config, listener);
        // The device manager takes the API manager just built, so the API manager must be created
        // first.
        deviceManager = new PRDeviceManager(context, apiManager, this.config, listener);

        // Set last, so the getters keep throwing until both managers exist.
        initialized = true;
    }

    /**
     * Forwards all callbacks to the app's listener, falling back to defaults when none is set.
     */
    private PRListener createListener() {
        // Each void callback forwards only when an app listener is set; with none it is dropped
        // silently.
        return new PRListener() {
            @Override
            public Location getDeviceLocation() {
                return listener != null ? listener.getDeviceLocation() : null;
            }

            @Override
            public String getCalvaNorAuthToken() {
                // The app listener is called twice here, once to test for an empty result and once
                // to return it; null or "" falls back to the environment key.
                return listener != null && !TextUtils.isEmpty(listener.getCalvaNorAuthToken())
                        ? listener.getCalvaNorAuthToken()
                        : getEnvironmentKey();
            }

            @Override
            public String getWalletId() {
                // A null or empty wallet id from the app, or no listener at all, yields "USD".
                return listener != null && !TextUtils.isEmpty(listener.getWalletId())
                        ? listener.getWalletId()
                        : "USD";
            }

            @Override
            public void onAllTransactionsUploaded(long requestId) {
                if (listener != null) listener.onAllTransactionsUploaded(requestId);
            }

            @Override
            public void onBKConnectUpdated(String serialNumber, String bkSoftwareVersion) {
                if (listener != null) listener.onBKConnectUpdated(serialNumber, bkSoftwareVersion);
            }

            @Override
            public void onConnectionNotification(long requestId, PRConnectionEvent status) {
                if (listener != null) listener.onConnectionNotification(requestId, status);
            }

            @Override
            public void onDeviceInfoUpdate(long requestId) {
                if (listener != null) listener.onDeviceInfoUpdate(requestId);
            }

            @Override
            public void onError(PRBaseResponse calvaNorBaseResponse) {
                if (listener != null) listener.onError(calvaNorBaseResponse);
            }

            @Override
            public void onLaundryConfigAck(long requestId) {
                if (listener != null) listener.onLaundryConfigAck(requestId);
            }

            @Override
            public void onPreConnectionNotification(long requestId, PRPreConnectionState state) {
                if (listener != null) listener.onPreConnectionNotification(requestId, state);
            }

            @Override
            public void onScanStopped(PRScanStopReason result, List<PRDevice> devices) {
                if (listener != null) listener.onScanStopped(result, devices);
            }

            @Override
            public void onServiceError(long requestId, PRServiceError error, String localizedDescription) {
                if (listener != null)
                    listener.onServiceError(requestId, error, localizedDescription);
            }

            @Override
            public void onServiceProgress(long requestId, PRServiceType serviceType, int current, int total) {
                if (listener != null)
                    listener.onServiceProgress(requestId, serviceType, current, total);
            }

            @Override
            public void onTransactionUploaded(long requestId, String type, String status, boolean authorized) {
                if (listener != null)
                    listener.onTransactionUploaded(requestId, type, status, authorized);
            }

            @Override
            public void onWiFiConfigAck(long requestId) {
                if (listener != null) listener.onWiFiConfigAck(requestId);
            }
        };
    }

    /**
     * Returns a fixed key string chosen by the configured environment, used as the auth token
     * fallback.
     */
    private String getEnvironmentKey() {
        String key;
        switch (config.getEnvironment()) {
            case PRE_PROD:
                key = "LltEGGhLom8jgD3t2kgzL2pOlD1po/Ga4ZoKyu5+NWOxa5zUN+nVSqO427ezYuWcM+HuSBCjyQpRqm7tyhvIrRJDzMzr9E4a3EY1yK/Gw/ugvaM8zud+3rwS/bhI+s26/Hlbx4keMicxMOtwlhW/lWgjRhyQNDqHoStNjaBesbvclqFBI38d5atVvGk2L9cJVkE=";
                break;
            // PRODUCTION shares its branch with default, so any environment without its own case
            // gets the production key.
            case PRODUCTION:
            default:
                key = "tIkljc5iYXLsw8ywb2whdTlNIdi0L/OH51G8tmG20M9j3W6yxn7TcRKDtIk/BLXiVuK2VbQ/mkOH2OWGlA6YhbiAd+Wh6fnESllIS0XRrTWqrC40EqY8JgjC+vkaSVrI1EZh2g9qTGE/uSTh814KC1N36vr7SeN0j/GEHoiOH7Z3SL3SbSdgAja6MOA5G5twric=";
                break;
            case STAGING:
                key = "csPinMfPMK3K9Cexu9skRF/NkA6mw0MJfhdgtZ/w4QuACoVF4zcA4y4lV30E/hQWyYnk3E+T1GKyjwT4qGDPJC9X4gnBI4HM3kzb/sz72y/c/b9DwTGJbaPSekLrPs7gHwre+v+8Zi1nRkuxj6YZBO80KCB1Sp7GLNU4iXMSmkYGeTpvQ1SEs7AOn7m+TwXKdpjG";
                break;
            case DEVELOPMENT:
                key = "kdPv6dL9Sl67GqBjMfyv/fQed+0AkD4IC9+XiBZyzHv69oHrp+SFZjoIowCcIKtiypD/OjCdkWuv/zpKRGIknZMlPs9Ol0IrtIleMcSUnXNJemu7jhdNZXykKoM5wjnQfXuYYIQE0cIfvpZNMmfmXQmJz8jheVB8KwV4zsD2idvW59S9W0SqqKfItc93gkwy5ud8";
                break;
        }
        return key;
    }




    /**
     * Reads config directly without the initialized check.
     */
    public String getApiUrl() {
        return config.getApiUrl();
    }

    public PRConfig.PREnvironment getEnvironment() {
        return config.getEnvironment();
    }

    /**
     * Unlike the other config readers, this tolerates a missing config and reports false before
     * setup.
     */
    public boolean getShouldAutoAuth() {
        return config != null && config.getShouldAutoAuth();
    }

    /**
     * Only stores the reference; the wrapper picks it up on its next callback, and passing null
     * makes callbacks no-ops again.
     */
    public void setListener(PRListener listener) {
        this.listener = listener;
    }

}
