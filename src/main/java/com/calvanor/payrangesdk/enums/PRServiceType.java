/*
 * Kinds of service a device can run, reported with onServiceProgress.
 */
package com.calvanor.payrangesdk.enums;

public enum PRServiceType {
    ALL,
    FIRMWARE_UPDATE_ONLY,
    MOBILE_AND_CASH,
    MOBILE_TXN_ONLY,
    ONE_BUTTON_MODE
}
