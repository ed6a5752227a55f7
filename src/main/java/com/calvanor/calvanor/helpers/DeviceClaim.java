/*
 * Mutable record of one machine's registration data, filled in step by step as the wizard runs.
 * Only the device id is given at construction. Every other field keeps its Java default (null, 0
 * or false) until its setter runs, and getters return the stored values without copies or checks.
 */
package com.calvanor.calvanor.helpers;

import com.calvanor.payrangesdk.models.PRLocation;
import com.calvanor.payrangesdk.models.PRProfile;

import java.util.List;

/**
 * What the device registration wizard has gathered for one machine.
 */
public class DeviceClaim {
    private String deviceId;
    /**
     * Defaults to 0 when never set, so the value 0 alone does not show whether a position was
     * chosen.
     */
    private int machinePosition;
    private String machineId;
    private String devicePin;
    /**
     * SDK model objects are held by reference, so changes made to them elsewhere show up here.
     */
    private PRLocation deviceLocation;
    /**
     * Starts false and is stored apart from machinePosition; nothing in this class keeps the two
     * consistent.
     */
    private boolean useMachinePosition;
    private PRProfile priceProfile;
    private String machineDisplayName;
    private String category;
    private String subCategory;
    private String serviceLocation;
    /**
     * Held as one string, not a list, so any splitting into several ids is left to whoever reads
     * it.
     */
    private String scanToPayIds;
    private String operatorId;
    /**
     * Null until setTags runs, so readers must allow for that.
     */
    private List<String> tags;

    public DeviceClaim(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getMachinePosition() {
        return machinePosition;
    }

    public void setMachinePosition(int machinePosition) {
        this.machinePosition = machinePosition;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getDevicePin() {
        return devicePin;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }

    public PRLocation getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(PRLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public boolean isUseMachinePosition() {
        return useMachinePosition;
    }

    public void setUseMachinePosition(boolean useMachinePosition) {
        this.useMachinePosition = useMachinePosition;
    }

    public PRProfile getPriceProfile() {
        return priceProfile;
    }

    public void setPriceProfile(PRProfile priceProfile) {
        this.priceProfile = priceProfile;
    }

    public String getMachineDisplayName() {
        return machineDisplayName;
    }

    public void setMachineDisplayName(String machineDisplayName) {
        this.machineDisplayName = machineDisplayName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getServiceLocation() {
        return serviceLocation;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }

    public String getScanToPayIds() {
        return scanToPayIds;
    }

    public void setScanToPayIds(String scanToPayIds) {
        this.scanToPayIds = scanToPayIds;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the caller's list itself, so later edits to that list, or to the one getTags returns,
     * change this claim's tags.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
