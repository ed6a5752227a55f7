package com.calvanor.calvanor.views.device;

import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRLocation;

/**
 * Holds the registration flow's state across steps: the current step index, the data of each
 * section, the location, the device found on the server, and whether an existing device is being
 * edited.
 */
public class DeviceData {

  /**
   * Index of the step currently shown.
   */
  private int currentIndex;

  private DeviceIdentityInfo identityInfo;

  private DeviceOtherInfo otherInfo;

  private DevicePictureInfo pictureInfo;

  private DevicePriceInfo priceInfo;

  private PRLocation location;

  /**
   * The device as the server returned it, needed by the later steps.
   */
  private PRDeviceInfo deviceInfo;

  /**
   * When true, steps show their edit titles via getTitle(isEdit).
   */
  private boolean edit;

  public int getCurrentIndex() {
    return currentIndex;
  }

  public DeviceIdentityInfo getDeviceIdentityInfo() {
    return identityInfo;
  }

  public PRDeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public PRLocation getDeviceLocation() {
    return location;
  }

  public DeviceOtherInfo getDeviceOtherInfo() {
    return otherInfo;
  }

  public DevicePictureInfo getDevicePictureInfo() {
    return pictureInfo;
  }

  public DevicePriceInfo getDevicePriceInfo() {
    return priceInfo;
  }

  public boolean isEdit() {
    return edit;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public void setDeviceIdentityInfo(DeviceIdentityInfo identityInfo) {
    this.identityInfo = identityInfo;
  }

  public void setDeviceInfo(PRDeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public void setDeviceLocation(PRLocation location) {
    this.location = location;
  }

  public void setDeviceOtherInfo(DeviceOtherInfo otherInfo) {
    this.otherInfo = otherInfo;
  }

  public void setDevicePictureInfo(DevicePictureInfo pictureInfo) {
    this.pictureInfo = pictureInfo;
  }

  public void setDevicePriceInfo(DevicePriceInfo priceInfo) {
    this.priceInfo = priceInfo;
  }

  public void setEdit(boolean flag) {
    edit = flag;
  }

}
