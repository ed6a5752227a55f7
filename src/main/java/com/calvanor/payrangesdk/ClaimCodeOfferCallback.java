/*
 * Passes the PRUser body of a claimCodeOffer response to a result listener, and retry() claims the
 * same stored code again through the same manager.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class ClaimCodeOfferCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String code;

    ClaimCodeOfferCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String code) {
        // The manager is both the enclosing instance of the base callback and the target of
        // retry(); the error listener goes to the base, and results go to the callback field.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.claimCodeOffer(this.code, this.callback);
    }
}
