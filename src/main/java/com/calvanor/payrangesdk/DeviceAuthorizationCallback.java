/*
 * Passes the PRDeviceAuth body of a device authorization response to a result listener, and
 * retry() requests it again for the same device and time.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceAuth;

import retrofit2.Response;

class DeviceAuthorizationCallback extends PRApiManager.PRCallback<PRDeviceAuth> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   /**
    * retry() reuses the time given at construction unchanged; it is not recomputed.
    */
   final long time;

   DeviceAuthorizationCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, long time) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.time = time;
   }

   @Override
   public void handleResponse(Response response) {
      // The body is cast from the raw Response, and a null body reaches the listener as null.
      this.resultCallback.onResponse((PRDeviceAuth) response.body());
   }

   @Override
   public void retry() {
      this.manager.requestDeviceAuthorization(this.device, this.time, this.resultCallback);
   }
}
