/*
 * Passes the PRTempAuthorizeInfo body of a response to a result listener; retry calls
 * getTempAuthforOperator again with the same operator id and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRTempAuthorizeInfo;

import retrofit2.Response;

class TempAuthForOperatorCallback extends PRApiManager.PRCallback<PRTempAuthorizeInfo> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final String operatorId;

   /**
    * callback goes to the PRCallback superclass with manager as its enclosing instance;
    * resultCallback receives results and is reused by retry.
    */
   TempAuthForOperatorCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, String operatorId) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.operatorId = operatorId;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRTempAuthorizeInfo) response.body());
   }

   @Override
   public void retry() {
      this.manager.getTempAuthforOperator(this.operatorId, this.resultCallback);
   }
}
