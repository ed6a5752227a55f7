/*
 * Passes the PRBaseResponse body of a response to a result listener; retry calls updateDeviceTimer
 * with the stored device, timer value and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

/**
 * As in UpdateDeviceTimerCallback, device and timer are fixed at construction and reused unchanged when
 * updateDeviceTimer is retried.
 */
class UnusedDeviceTimerCallback extends PRApiManager.PRCallback<PRBaseResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final long timer;

   /**
    * Takes the same arguments, in the same order, as UpdateDeviceTimerCallback; callback goes to
    * the superclass and resultCallback gets results.
    */
   UnusedDeviceTimerCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, long timer) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.timer = timer;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body reaches the listener as null.
      this.resultCallback.onResponse((PRBaseResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.updateDeviceTimer(this.device, this.timer, this.resultCallback);
   }
}
