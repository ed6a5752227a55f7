/*
 * Relays the body of a batch device-with-authorization response to a result listener, and can
 * resend that request with the same device list and notification flag.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBatchDeviceAndAuth;

import java.util.List;

import retrofit2.Response;

class BatchDeviceWithAuthorizationCallback extends PRApiManager.PRCallback<PRBatchDeviceAndAuth> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   /**
    * Holds the caller's list itself, not a copy, so retry() sends whatever the list contains at
    * retry time; as a raw List, its element type is not checked here.
    */
   final List devices;
   final boolean forNotifications;

   BatchDeviceWithAuthorizationCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, List devices, boolean forNotifications) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.devices = devices;
      this.forNotifications = forNotifications;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRBatchDeviceAndAuth) response.body());
   }

   @Override
   public void retry() {
      this.manager.requestBatchDeviceWithAuthorization(this.devices, this.forNotifications, this.resultCallback);
   }
}
