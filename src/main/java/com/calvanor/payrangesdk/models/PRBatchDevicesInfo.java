package com.calvanor.payrangesdk.models;

import java.util.Map;

/**
 * Batch device info reply; devices are keyed by device id.
 */
public class PRBatchDevicesInfo extends PRBaseResponse {

    private Map<String, PRDeviceInfo> devices;

    public Map<String, PRDeviceInfo> getDevices() {
        return devices;
    }
}
