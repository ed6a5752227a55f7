/*
 * Passes the PRFWManageMsg body of a response to a result listener; retry calls fetchWiFiManageMsg
 * again with the stored device, SSID, password and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRFWManageMsg;

import retrofit2.Response;

class WiFiManageMsgCallback extends PRApiManager.PRCallback<PRFWManageMsg> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   final String ssid;
   final String password;

   /**
    * callback goes to the PRCallback superclass bound to manager; resultCallback receives results,
    * and the WiFi strings are kept for retry.
    */
   WiFiManageMsgCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, String ssid, String password) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.ssid = ssid;
      this.password = password;
   }

   @Override
   public void handleResponse(Response response) {
      // The raw Response gives an Object body, hence the cast; null passes through.
      this.resultCallback.onResponse((PRFWManageMsg) response.body());
   }

   @Override
   public void retry() {
      this.manager.fetchWiFiManageMsg(this.device, this.ssid, this.password, this.resultCallback);
   }
}
