/*
 * Passes the body of a getArcSetupUrl response to a result listener, and on retry() sends the
 * request again, which takes no arguments.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRARCGetSetupUrl;

import retrofit2.Response;

class ArcSetupUrlCallback extends PRApiManager.PRCallback<PRARCGetSetupUrl> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;

   ArcSetupUrlCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
   }

   @Override
   public void handleResponse(Response response) {
      // The raw Response body is cast to PRARCGetSetupUrl. A null body casts without error and
      // reaches the listener as null, while a body of another type would throw ClassCastException.
      this.resultCallback.onResponse((PRARCGetSetupUrl) response.body());
   }

   @Override
   public void retry() {
      this.manager.getArcSetupUrl(this.resultCallback);
   }
}
