/*
 * Passes the PRPhoneUser body of a response to a result listener, and when retried calls
 * phoneSignup again with the same phone, opt-in flag and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRPhoneUser;

import retrofit2.Response;

class PhoneSignupCallback extends PRApiManager.PRCallback<PRPhoneUser> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final String phone;
   final boolean optInPromotions;

   PhoneSignupCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, String phone, boolean optInPromotions) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.phone = phone;
      this.optInPromotions = optInPromotions;
   }

   @Override
   public void handleResponse(Response response) {
      // The raw Response yields an Object body, hence the cast; a null body reaches the listener
      // as null.
      this.resultCallback.onResponse((PRPhoneUser) response.body());
   }

   @Override
   public void retry() {
      this.manager.phoneSignup(this.phone, this.optInPromotions, this.resultCallback);
   }
}
