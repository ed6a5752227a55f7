/*
 * Carries the identity fields of one device registration (device id, pin, machine id and machine
 * position) and can be passed between Android components as a Parcelable. Device id and pin are
 * fixed when the object is built, while machine id and position are set afterwards. The parcel
 * constructor reads the fields in the same order that writeToParcel writes them, so both methods
 * must change together.
 */
package com.calvanor.calvanor.views.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceIdentityInfo implements Parcelable {
    private final String deviceId;
    private final String pin;
    private String machineId;
    /**
     * Stays 0 until set, and DeviceIdentityView only shows values above 0, so 0 means no position.
     */
    private int machinePosition;

    public DeviceIdentityInfo(String deviceId, String pin) {
        this.deviceId = deviceId;
        this.pin = pin;
    }

    /**
     * Reads the strings and the int in exactly the order writeToParcel writes them. Any change to
     * one order breaks restoring the other.
     */
    private DeviceIdentityInfo(Parcel in) {
        deviceId = in.readString();
        pin = in.readString();
        machineId = in.readString();
        machinePosition = in.readInt();
    }

    public static final Creator<DeviceIdentityInfo> CREATOR = new Creator<DeviceIdentityInfo>() {
        @Override
        public DeviceIdentityInfo createFromParcel(Parcel in) {
            return new DeviceIdentityInfo(in);
        }

        @Override
        public DeviceIdentityInfo[] newArray(int size) {
            return new DeviceIdentityInfo[size];
        }
    };

    public String getDeviceId() {
        return deviceId;
    }

    public String getPin() {
        return pin;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public int getMachinePosition() {
        return machinePosition;
    }

    public void setMachinePosition(int machinePosition) {
        this.machinePosition = machinePosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(pin);
        dest.writeString(machineId);
        dest.writeInt(machinePosition);
    }
}
