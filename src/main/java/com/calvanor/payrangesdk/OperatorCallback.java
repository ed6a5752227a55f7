/*
 * Forwards the PROperator body of a fetchOperator response to a result listener, and fetches the
 * same operator code again on retry().
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PROperator;

import retrofit2.Response;

class OperatorCallback extends PRApiManager.PRCallback<PROperator> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final String operatorCode;

   OperatorCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, String operatorCode) {
      // The error listener goes to the base bound to this manager, and the result listener is kept
      // apart for successful bodies.
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.operatorCode = operatorCode;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PROperator) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchOperator(this.operatorCode, this.resultCallback);
   }
}
