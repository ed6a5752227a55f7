/*
 * Forwards the PRGetLaunchUrl body of a getLaunchUrl response to a result listener, and holds the
 * operator code, device number and metadata so retry() asks for the same launch URL.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRGetLaunchUrl;
import com.calvanor.payrangesdk.request.PRLaunchUrlMetadata;

import retrofit2.Response;

class LaunchUrlCallback extends PRApiManager.PRCallback<PRGetLaunchUrl> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final String operatorCode;
   final String deviceNumber;
   /**
    * Holds a reference to the caller's metadata object, so retry() sends its contents as they
    * stand at that moment.
    */
   final PRLaunchUrlMetadata metadata;

   LaunchUrlCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, String operatorCode, String deviceNumber, PRLaunchUrlMetadata metadata) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.operatorCode = operatorCode;
      this.deviceNumber = deviceNumber;
      this.metadata = metadata;
   }

   @Override
   public void handleResponse(Response response) {
      // The body is cast from the raw Response, and a null body stays null.
      this.resultCallback.onResponse((PRGetLaunchUrl) response.body());
   }

   @Override
   public void retry() {
      this.manager.getLaunchUrl(this.operatorCode, this.deviceNumber, this.metadata, this.resultCallback);
   }
}
