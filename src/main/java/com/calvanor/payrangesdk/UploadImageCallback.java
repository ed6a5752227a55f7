/*
 * Passes the PRDeviceInfo body of a response to a result listener; retry calls uploadImage again
 * with the stored device id, image name, image type and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import retrofit2.Response;

class UploadImageCallback extends PRApiManager.PRCallback<PRDeviceInfo> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final long deviceId;
   final String imageName;
   final String imageType;

   /**
    * callback feeds the PRCallback superclass, bound to manager, and resultCallback receives
    * results; the id is a long, so it is captured by value.
    */
   UploadImageCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, long deviceId, String imageName, String imageType) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.deviceId = deviceId;
      this.imageName = imageName;
      this.imageType = imageType;
   }

   @Override
   public void handleResponse(Response response) {
      this.resultCallback.onResponse((PRDeviceInfo) response.body());
   }

   @Override
   public void retry() {
      this.manager.uploadImage(this.deviceId, this.imageName, this.imageType, this.resultCallback);
   }
}
