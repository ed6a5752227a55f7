package com.calvanor.payrangesdk.models;

/**
 * A machine's info and authorization as one batch entry.
 */
public class PRDeviceAndAuth {

    private PRDeviceInfo deviceInfo;
    private PRDeviceAuth deviceAuth;
    private int keypadType;
    private long responseTimestamp;

    public PRDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public PRDeviceAuth getDeviceAuth() {
        return deviceAuth;
    }

    public int getKeypadType() {
        return keypadType;
    }

    /**
     * In epoch seconds.
     */
    public long getResponseTimestamp() {
        return responseTimestamp;
    }
}
