/*
 * Passes the PRUser body of a response to a listener, and on retry calls redeemUPCCodeOffer again
 * with the stored upcCode, code and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class RedeemUpcCodeOfferCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String upcCode;
    final String code;

    RedeemUpcCodeOfferCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String upcCode, String code) {
        // The errorHandleCallback goes to the inherited PRCallback, with manager as its enclosing
        // instance; only callback receives the PRUser here.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.upcCode = upcCode;
        this.code = code;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.redeemUPCCodeOffer(this.upcCode, this.code, this.callback);
    }
}
