package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

/**
 * Handler for redeemUPCCodeOffer. It keeps both the UPC code and the offer code, so retry resends
 * the pair in the original order.
 */
class RedeemUpcCodeOfferCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String upcCode;
    final String code;

    RedeemUpcCodeOfferCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, String string, String string2) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.upcCode = string;
        this.code = string2;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // The returned user goes straight to the listener.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.redeemUPCCodeOffer(this.upcCode, this.code, this.callback);
    }
}
