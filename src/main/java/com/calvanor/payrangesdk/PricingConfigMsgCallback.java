/*
 * Passes the PRFWManageMsg body of a response to a result listener; retry calls
 * fetchPricingConfigMsg again with the same device, time value, enabled flag and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRFWManageMsg;

import retrofit2.Response;

class PricingConfigMsgCallback extends PRApiManager.PRCallback<PRFWManageMsg> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final long time;
   final boolean enabled;

   /**
    * manager.super binds the inherited PRCallback to manager as its enclosing instance; the first
    * listener goes to that superclass, the second gets results.
    */
   PricingConfigMsgCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, long time, boolean enabled) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.time = time;
      this.enabled = enabled;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRFWManageMsg) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchPricingConfigMsg(this.device, this.time, this.enabled, this.resultCallback);
   }
}
