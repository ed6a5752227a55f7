/*
 * Passes the PRDebugDataResponse body of a response to a result listener; retry calls
 * fetchDebugData with the stored device, debug key array and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDebugDataResponse;

import retrofit2.Response;

class UploadDebugDataCallback extends PRApiManager.PRCallback<PRDebugDataResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final String[] debugKeys;

   UploadDebugDataCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, String[] debugKeys) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      // The array is stored by reference, so any edits to its elements after construction are what
      // a retry passes.
      this.debugKeys = debugKeys;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body reaches the listener as null.
      this.resultCallback.onResponse((PRDebugDataResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchDebugData(this.device, this.debugKeys, this.resultCallback);
   }
}
