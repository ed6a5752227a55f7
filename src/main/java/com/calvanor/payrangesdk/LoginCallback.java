/*
 * Handles a login response by recording the user's role, id and default currency in PRApiManager's
 * static fields, then passes the PRUser to the result listener; retry() logs in again with the
 * same credentials and timeout.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import retrofit2.Response;

class LoginCallback extends PRApiManager.PRCallback<PRUser> {
   final PRApiManager manager;
   final PRApiResultCallback resultCallback;
   final PRAuthNObject credentials;
   final long timeout;

   LoginCallback(PRApiManager manager, PRApiResultCallback callback, PRApiResultCallback resultCallback, PRAuthNObject credentials, long timeout) {
      manager.super(callback);
      this.manager = manager;
      this.resultCallback = resultCallback;
      this.credentials = credentials;
      this.timeout = timeout;
   }

   @Override
   public void handleResponse(Response response) {
      // The body must be non-null: its getters run before the listener, so a null body throws here
      // and the listener is never called.
      PRUser user = (PRUser)response.body();
      // The static fields are set before onResponse, so the listener already sees the new values.
      PRApiManager.userType = user.getRole();
      PRApiManager.currentUserId = user.getId();
      PRApiManager.selectedCurrency = user.getDefaultCurrency();
      this.resultCallback.onResponse(user);
   }

   @Override
   public void retry() {
      this.manager.login(this.credentials, this.timeout, this.resultCallback);
   }
}
