/*
 * Passes the PRBaseResponse body of a response to a result listener; retry calls updateDeviceTimer
 * again with the same device, timer value and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

class UpdateDeviceTimerCallback extends PRApiManager.PRCallback<PRBaseResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final long timer;

   /**
    * manager.super(callback) makes manager the enclosing instance of the inherited PRCallback;
    * manager is also stored because retry must reach it.
    */
   UpdateDeviceTimerCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, long timer) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.timer = timer;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRBaseResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.updateDeviceTimer(this.device, this.timer, this.resultCallback);
   }
}
