/*
 * Passes the PRTransactionUploadResponse body of a response to a result listener; retry calls
 * uploadTransactions with the stored device, transaction strings, Location and listener.
 */
package com.calvanor.payrangesdk;

import android.location.Location;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRTransactionUploadResponse;

import retrofit2.Response;

class UploadTransactionsCallback extends PRApiManager.PRCallback<PRTransactionUploadResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final String[] transactions;
   final Location location;

   UploadTransactionsCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, String[] transactions, Location location) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      // transactions and location are kept by reference, so a retry passes the same array and
      // Location objects, including any later changes to them.
      this.transactions = transactions;
      this.location = location;
   }

   @Override
   public void handleResponse(Response response) {
      // A null body reaches the listener as null.
      this.resultCallback.onResponse((PRTransactionUploadResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.uploadTransactions(this.device, this.transactions, this.location, this.resultCallback);
   }
}
