package com.calvanor.payrangesdk.models;

/**
 * A scan-to-pay device; amount is a preset in cents, 0 when none.
 */
public class PRVirtualDeviceInfo {

    private PRDeviceInfo deviceInfo;
    private long amount;

    private PRVirtualDeviceInfo() {
    }

    public PRDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public long getAmount() {
        return amount;
    }
}
