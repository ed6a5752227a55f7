package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

/**
 * Handler for fundWithStoredFundindSource. Amount, currency, source id, cvv and zip are all kept,
 * so retry resends the exact same request.
 */
class FundWithStoredSourceCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final int amount;
    final PRCurrency currency;
    final String sourceId;
    /**
     * The cvv and zip stay in memory for as long as this handler is reachable, because retry needs
     * them.
     */
    final String cvv;
    final String zip;

    FundWithStoredSourceCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, int n, PRCurrency pRCurrency, String string, String string2, String string3) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.amount = n;
        this.currency = pRCurrency;
        this.sourceId = string;
        this.cvv = string2;
        this.zip = string3;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fundWithStoredFundindSource(this.amount, this.currency, this.sourceId, this.cvv, this.zip, this.callback);
    }
}
