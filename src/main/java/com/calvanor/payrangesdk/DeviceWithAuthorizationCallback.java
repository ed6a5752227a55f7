/*
 * Relays the PRDeviceAndAuth body of a device-with-authorization response to a result listener,
 * and requests it again for the same PRDevice on retry().
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceAndAuth;

import retrofit2.Response;

class DeviceWithAuthorizationCallback extends PRApiManager.PRCallback<PRDeviceAndAuth> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   /**
    * Kept by reference, so a retry works with the device object as it is when retry() runs.
    */
   final PRDevice device;

   DeviceWithAuthorizationCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body is passed on as null.
      this.resultCallback.onResponse((PRDeviceAndAuth) response.body());
   }

   @Override
   public void retry() {
      this.manager.requestDeviceWithAuthorization(this.device, this.resultCallback);
   }
}
