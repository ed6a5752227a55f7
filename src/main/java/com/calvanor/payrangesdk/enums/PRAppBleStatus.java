/*
 * Seven states of the app's Bluetooth link, from idle to disconnected.
 */
package com.calvanor.payrangesdk.enums;

public enum PRAppBleStatus {
    IDLE,
    SCANNING,
    SCANNING_AND_NOT_LISTENING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
