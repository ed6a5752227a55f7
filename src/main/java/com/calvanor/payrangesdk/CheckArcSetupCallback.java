/*
 * Forwards the PRUser body of a checkArcSetup response to a result listener, and on retry() checks
 * the same code again through the manager.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class CheckArcSetupCallback extends PRApiManager.PRCallback<PRUser> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final String code;

   CheckArcSetupCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, String code) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.code = code;
   }

   @Override
   public void handleResponse(Response response) {
      // The body is cast from the raw Response, and a null body reaches the listener as null.
      this.resultCallback.onResponse((PRUser) response.body());
   }

   @Override
   public void retry() {
      this.manager.checkArcSetup(this.code, this.resultCallback);
   }
}
