/*
 * Passes the body of a firmware checksum response to a result listener, and holds the device and
 * the verbose and force flags so retry() repeats the request with identical options.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRFirmwareChecksumResponse;

import retrofit2.Response;

class FirmwareChecksumCallback extends PRApiManager.PRCallback<PRFirmwareChecksumResponse> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRDevice device;
   /**
    * Only retry() reads the two flags, and it passes them in the same order they were received.
    */
   final boolean verbose;
   final boolean force;

   FirmwareChecksumCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRDevice device, boolean verbose, boolean force) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.device = device;
      this.verbose = verbose;
      this.force = force;
   }

   @Override
   public void handleResponse(Response response) {
      // The body is cast from the raw Response to PRFirmwareChecksumResponse, and a null body
      // stays null.
      this.resultCallback.onResponse((PRFirmwareChecksumResponse) response.body());
   }

   @Override
   public void retry() {
      this.manager.getFirmwareChecksum(this.device, this.verbose, this.force, this.resultCallback);
   }
}
