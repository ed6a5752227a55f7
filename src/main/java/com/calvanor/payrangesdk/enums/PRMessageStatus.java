/*
 * Three states of a message; PRAlertMessage holds one and can change it.
 */
package com.calvanor.payrangesdk.enums;

public enum PRMessageStatus {
    READ,
    UNREAD,
    DELETE
}
