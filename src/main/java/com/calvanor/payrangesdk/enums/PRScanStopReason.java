/*
 * Why a scan stopped, passed with the found devices to onScanStopped.
 */
package com.calvanor.payrangesdk.enums;

public enum PRScanStopReason {
    SCAN_ENDED,
    SCAN_CANCELLED
}
