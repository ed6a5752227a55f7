/*
 * Passes the PRDeviceInfo body of a response to a result listener; retry calls registerDevice
 * again with the same info object, passcode and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import retrofit2.Response;

class RegisterDeviceCallback extends PRApiManager.PRCallback<PRDeviceInfo> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDeviceInfo info;
   final String passcode;

   RegisterDeviceCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDeviceInfo info, String passcode) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.info = info;
      this.passcode = passcode;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRDeviceInfo) response.body());
   }

   @Override
   public void retry() {
      // info is held by reference, so any change made to that object after construction is part of
      // what the retry passes.
      this.manager.registerDevice(this.info, this.passcode, this.resultCallback);
   }
}
