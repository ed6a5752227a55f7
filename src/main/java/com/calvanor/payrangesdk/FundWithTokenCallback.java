package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

/**
 * Handler for fundWithToken. It keeps amount, currency, token and description, so retry repeats
 * the same funding call.
 */
class FundWithTokenCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final int amount;
    final PRCurrency currency;
    final String token;
    final String description;

    FundWithTokenCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, int n, PRCurrency pRCurrency, String string, String string2) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.amount = n;
        this.currency = pRCurrency;
        this.token = string;
        this.description = string2;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        // A retry reuses the original token rather than obtaining a new one.
        this.manager.fundWithToken(this.amount, this.currency, this.token, this.description, this.callback);
    }
}
