/*
 * Forwards the PRBatchDevicesInfo body of a fetchDevices response to a result listener, and
 * retry() fetches the same device list again.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBatchDevicesInfo;

import java.util.List;

import retrofit2.Response;

class DevicesCallback extends PRApiManager.PRCallback<PRBatchDevicesInfo> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   /**
    * This is the caller's list, not a copy, so changes made to it before retry() change what is
    * fetched.
    */
   final List devices;

   DevicesCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, List devices) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.devices = devices;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body reaches the listener as null.
      this.resultCallback.onResponse((PRBatchDevicesInfo) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchDevices(this.devices, this.resultCallback);
   }
}
