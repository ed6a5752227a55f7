/*
 * Passes the PRDeviceInfo body of a response to a result listener; retry calls updateDevice again
 * with the same info object and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import retrofit2.Response;

class UpdateDeviceCallback extends PRApiManager.PRCallback<PRDeviceInfo> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDeviceInfo info;

   UpdateDeviceCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDeviceInfo info) {
      manager.super(callback);
      this.manager = manager;
      // resultCallback, the second listener argument, is the one that results and retries use; the
      // first goes to the superclass.
      this.resultCallback = resultCallback;
      this.info = info;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRDeviceInfo) response.body());
   }

   @Override
   public void retry() {
      this.manager.updateDevice(this.info, this.resultCallback);
   }
}
