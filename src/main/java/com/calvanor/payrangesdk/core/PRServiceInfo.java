/*
 * Records the progress and outcome of one service run against a device: its type, identifier,
 * device id, start time, expected and completed message counts, and status flags. isServiceSuccess
 * combines these. A run succeeds only if the firmware update did not fail, the connection
 * succeeded and the progress count equals the maximum. Non-firmware types also need no base
 * firmware update to be pending. The service type decides the firmware or collection
 * classification that the other queries rely on.
 */
package com.calvanor.payrangesdk.core;

import android.text.TextUtils;

import com.calvanor.payrangesdk.enums.PRServiceType;

import java.util.Date;

public class PRServiceInfo {
    private int maxMsgCount;
    private int progressCount;
    private String serviceId;
    private long startTime;
    private PRServiceType serviceType;
    private long deviceId;
    private boolean successfullyConnected;
    private boolean firmwareUpdated;
    private boolean paused;
    private boolean baseFWUpdateRequired;
    private boolean fwUpdateFailed;

    public PRServiceInfo(PRServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isServiceSuccess() {
        if (fwUpdateFailed) {
            return false;
        }
        // Both counts start at 0, so a connected run with no messages passes this check. A maximum
        // of 10 with progress 9 fails.
        if (successfullyConnected && (maxMsgCount == progressCount)) {
            if (isFirmwareService()) {
                return true;
            }
            if (!isBaseFWUpdateRequired()) {
                return true;
            }
        }
        return false;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public int getMaxMsgCount() {
        return maxMsgCount;
    }

    public int getProgressCount() {
        return progressCount;
    }

    public String getServiceId() {
        return serviceId;
    }

    public PRServiceType getServiceType() {
        return serviceType;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean hasSuccessfullyConnected() {
        return successfullyConnected;
    }

    public boolean hasUploadedTransactions() {
        // Any progress on a non-firmware service counts as uploaded transactions.
        return !isFirmwareService() && progressCount > 0;
    }

    public boolean isBaseFWUpdateRequired() {
        return baseFWUpdateRequired;
    }

    public boolean isCollectionService() {
        // TextUtils.isEmpty treats null and an empty string alike, so a collection service needs a
        // non-firmware type and a non-empty id.
        return !isFirmwareService() && !TextUtils.isEmpty(serviceId);
    }

    public boolean isFirmwareService() {
        // Only ALL and FIRMWARE_UPDATE_ONLY qualify, and a null type is non-firmware.
        // shouldCheckFirmwareUpdate applies the same test.
        return PRServiceType.ALL.equals(serviceType) || PRServiceType.FIRMWARE_UPDATE_ONLY.equals(serviceType);
    }

    public boolean isFirmwareUpdated() {
        return firmwareUpdated;
    }

    public boolean isFwUpdateFailed() {
        return fwUpdateFailed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setBaseFWUpdateRequired(boolean baseFWUpdateRequired) {
        this.baseFWUpdateRequired = baseFWUpdateRequired;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setFWUpdateFailed() {
        // This flag only ever becomes true, and once set, isServiceSuccess returns false for the
        // rest of this object's life.
        this.fwUpdateFailed = true;
    }

    public void setFirmwareUpdated(boolean firmwareUpdated) {
        this.firmwareUpdated = firmwareUpdated;
    }

    public void setMaxMsgCount(int maxMsgCount) {
        this.maxMsgCount = maxMsgCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setProgressCount(int progressCount) {
        this.progressCount = progressCount;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceType(PRServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setStartTime() {
        // Stores epoch milliseconds at call time. getStartTime returns 0 until this is called.
        this.startTime = new Date().getTime();

    }

    public void setSuccessfullyConnected(boolean successfullyConnected) {
        this.successfullyConnected = successfullyConnected;
    }

    public boolean shouldCheckFirmwareUpdate() {
        return PRServiceType.ALL.equals(serviceType) || PRServiceType.FIRMWARE_UPDATE_ONLY.equals(serviceType);
    }
}
