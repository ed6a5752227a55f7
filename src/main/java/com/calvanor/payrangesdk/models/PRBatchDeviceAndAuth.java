package com.calvanor.payrangesdk.models;

import java.util.Map;

/**
 * Batch authorization reply; devices are keyed by device id.
 */
public class PRBatchDeviceAndAuth extends PRBaseResponse {

    private Map<String, PRDeviceAndAuth> devices;
    private boolean localContentEnabled;

    public Map<String, PRDeviceAndAuth> getDevices() {
        return devices;
    }

    public boolean isLocalContentEnabled() {
        return localContentEnabled;
    }
}
