/*
 * Base for registration steps built around a DeviceIdentityInfo. It holds that info in a field set
 * by the constructor or setDeviceIdentityInfo, and each subclass refreshes from new data through
 * updateDeviceIdentityInfo.
 */
package com.calvanor.calvanor.views.device;

import com.calvanor.calvanor.activity.DeviceRegistration;

public abstract class BaseDeviceMetaView extends BaseDeviceRegistrationView {

  DeviceIdentityInfo identityInfo;

  BaseDeviceMetaView(DeviceRegistration activity, DeviceIdentityInfo dataHolder) {
    super(activity);

    identityInfo = dataHolder;
  }

  public abstract void updateDeviceIdentityInfo(final DeviceIdentityInfo data);

  public DeviceIdentityInfo getDeviceIdentityInfo() {
    return identityInfo;
  }

  void setDeviceIdentityInfo(DeviceIdentityInfo identityInfo) {
    this.identityInfo = identityInfo;
  }
}
