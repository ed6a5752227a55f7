/*
 * Passes the PRUser body of a response to a listener; retry calls doTwoFactorAuth again with the
 * stored phone, code and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class TwoFactorAuthCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String phone;
    final String code;

    TwoFactorAuthCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String phone, String code) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.phone = phone;
        this.code = code;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // Unlike the signup and user handlers, this path leaves the static user fields of
        // PRApiManager untouched.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.doTwoFactorAuth(this.phone, this.code, this.callback);
    }
}
