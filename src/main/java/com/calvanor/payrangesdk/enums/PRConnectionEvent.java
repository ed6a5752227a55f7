package com.calvanor.payrangesdk.enums;

/**
 * Connection events reported for a device. The declaration order is read through ordinal() by
 * MachineBackOperatorLayout.setStatus (0 connecting, 2 connected and starting the transfer,
 * 11 failed, 12 to 16 the collection and firmware steps, 17 service over).
 */
public enum PRConnectionEvent {
    CONNECTING,
    DISCONNECTING,
    CONNECTION_SUCCESS,
    CONNECTION_CANCELLED,
    CONNECTION_FAILED_INSUFFICIENT_BALANCE,
    CONNECTION_FAILED_INVALID_AUTHORIZATION,
    CONNECTION_FAILED_KEY_NOT_IN_ONE_BUTTON_MODE,
    TRANSACTION_SUCCESSFUL,
    TRANSACTION_FAILED,
    TRANSACTION_CANCELLED,
    TRANSACTION_ERROR,
    CONNECTION_ERROR,
    SERVICE_TRANSACTION_UPLOAD_STARTED,
    SERVICE_TRANSACTION_UPLOAD_ENDED,
    BASE_FIRMWARE_UPDATED_FOR_COLLECTION,
    FIRMWARE_UPDATE_STARTED,
    FIRMWARE_UPDATE_ENDED,
    DISCONNECTED,
    TRANSACTION_UPLOAD_FAILURE
}
