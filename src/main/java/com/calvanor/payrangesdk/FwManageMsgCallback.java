/*
 * Passes the PRFWManageMsg body of a fetchFWManageMsg response to a result listener, and on
 * retry() fetches the message again for the same device and time.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRFWManageMsg;

import retrofit2.Response;

class FwManageMsgCallback extends PRApiManager.PRCallback<PRFWManageMsg> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   /**
    * Fixed at construction, so retry() reuses this value rather than taking a new one.
    */
   final long time;

   FwManageMsgCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, long time) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.time = time;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body reaches the listener as null after the cast.
      this.resultCallback.onResponse((PRFWManageMsg) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchFWManageMsg(this.device, this.time, this.resultCallback);
   }
}
