/*
 * Holds the optional classification of a registered device: category, sub-category, service
 * location, display name, scan-to-pay ids and machine position. It is a plain mutable holder that
 * can be parcelled. The parcel constructor reads the fields in the same order that writeToParcel
 * writes them.
 */
package com.calvanor.calvanor.views.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceOtherInfo implements Parcelable {
    private String category;
    private String subCategory;
    private String serviceLocation;
    private String machineDisplayName;
    /**
     * A single comma-separated string. DeviceOtherInfoView fills it by joining the device's
     * scan-to-pay codes.
     */
    private String scanToPayIds;
    /**
     * Stays 0 unless set. DeviceOtherInfoView builds a generated display name only when this is
     * above 0.
     */
    private int machinePosition;

    /**
     * Leaves every string null and the position at 0, which the view treats as nothing chosen.
     */
    public DeviceOtherInfo() {
    }

    /**
     * Must read five strings and then one int, matching writeToParcel field by field, or the
     * values restore into the wrong fields.
     */
    private DeviceOtherInfo(Parcel in) {
        category = in.readString();
        subCategory = in.readString();
        serviceLocation = in.readString();
        machineDisplayName = in.readString();
        scanToPayIds = in.readString();
        machinePosition = in.readInt();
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

    public String getMachineDisplayName() {
        return machineDisplayName;
    }

    public void setMachineDisplayName(String machineDisplayName) {
        this.machineDisplayName = machineDisplayName;
    }

    public String getScanToPayIds() {
        return scanToPayIds;
    }

    public void setScanToPayIds(String scanToPayIds) {
        this.scanToPayIds = scanToPayIds;
    }

    public int getMachinePosition() {
        return machinePosition;
    }

    public void setMachinePosition(int machinePosition) {
        this.machinePosition = machinePosition;
    }

    public static final Creator<DeviceOtherInfo> CREATOR = new Creator<DeviceOtherInfo>() {
        @Override
        public DeviceOtherInfo createFromParcel(Parcel in) {
            return new DeviceOtherInfo(in);
        }

        @Override
        public DeviceOtherInfo[] newArray(int size) {
            return new DeviceOtherInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(subCategory);
        dest.writeString(serviceLocation);
        dest.writeString(machineDisplayName);
        dest.writeString(scanToPayIds);
        dest.writeInt(machinePosition);
    }
}
