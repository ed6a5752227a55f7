/*
 * Keeps the registration flow's DeviceData in a fragment with setRetainInstance(true), so the same
 * instance and its data survive activity recreation on configuration changes.
 */
package com.calvanor.calvanor.views.device;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class DeviceDataFragment extends Fragment {

  private DeviceData deviceData;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setRetainInstance(true);
  }

  public DeviceData getDeviceData() {
    return deviceData;
  }

  public void setDeviceData(DeviceData data) {
    deviceData = data;
  }
}
