/*
 * Forwards the body of an associateScanToPayId response to a result listener, and holds the pay
 * id, scan code and scan type so that retry() can send the same association again.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRSimpleMessageResponse;

import retrofit2.Response;

class AssociateScanToPayIdCallback extends PRApiManager.PRCallback<PRSimpleMessageResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   /**
    * Stored only for retry(); handleResponse ignores the request fields.
    */
   final long payId;
   final String scanCode;
   final String scanType;

   AssociateScanToPayIdCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, long payId, String scanCode, String scanType) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.payId = payId;
      this.scanCode = scanCode;
      this.scanType = scanType;
   }

   @Override
   public void handleResponse(Response response) {
      // The body is cast from the raw Response to PRSimpleMessageResponse before the listener sees
      // it, and a null body passes through as null.
      this.resultCallback.onResponse((PRSimpleMessageResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.associateScanToPayId(this.payId, this.scanCode, this.scanType, this.resultCallback);
   }
}
