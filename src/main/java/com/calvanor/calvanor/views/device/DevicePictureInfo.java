/*
 * Holds a device picture (a local bitmap or an image URL) together with a machine position and a
 * flag for using that position. Only the bitmap and the flag go through a parcel, so after
 * restoring, imageUrl is null and machinePosition is 0.
 */
package com.calvanor.calvanor.views.device;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvanor.calvanor.helpers.Utils;

public class DevicePictureInfo implements Parcelable {
    private Bitmap localImageBitmap;
    private String imageUrl;
    private int machinePosition;
    private boolean useMachinePosition;

    public DevicePictureInfo() {
    }

    /**
     * Reads the bitmap and then the flag as an int, matching writeToParcel. A stored 1 means true
     * and any other value means false.
     */
    private DevicePictureInfo(Parcel in) {
        localImageBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        useMachinePosition = in.readInt() == 1;
    }

    public Bitmap getLocalImageBitmap() {
        return localImageBitmap;
    }

    public void setLocalImageBitmap(Bitmap localImageBitmap) {
        this.localImageBitmap = localImageBitmap;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMachinePosition(int machinePosition) {
        this.machinePosition = machinePosition;
    }

    /**
     * Formats the stored position with Utils.normalizeTo2Digits, even when it is 0.
     */
    public String getNormalizedMachinePosition() {
        return Utils.normalizeTo2Digits(machinePosition);
    }

    public boolean hasValidMachinePosition() {
        return machinePosition > 0;
    }

    public void setUseMachinePosition(boolean useMachinePosition) {
        this.useMachinePosition = useMachinePosition;
    }

    public boolean isUseMachinePosition() {
        return useMachinePosition;
    }

    /**
     * True if any one of the three is present: a positive position, a local bitmap or a non-empty
     * URL.
     */
    public boolean hasPictureOrPosition() {
        return (machinePosition > 0 || this.localImageBitmap != null || !TextUtils.isEmpty(this.imageUrl));
    }

    public static final Creator<DevicePictureInfo> CREATOR = new Creator<DevicePictureInfo>() {
        @Override
        public DevicePictureInfo createFromParcel(Parcel in) {
            return new DevicePictureInfo(in);
        }

        @Override
        public DevicePictureInfo[] newArray(int size) {
            return new DevicePictureInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the bitmap followed by the flag as 1 or 0. imageUrl and machinePosition are not
        // written.
        dest.writeParcelable(localImageBitmap, 0);
        dest.writeInt(useMachinePosition ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
