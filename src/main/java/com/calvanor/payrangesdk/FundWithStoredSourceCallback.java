/*
 * Forwards the PRUser body of a stored-source funding response to a result listener, and retry()
 * calls fundWithStoredFundindSource again with the same amount, currency, source id, cvv and zip.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class FundWithStoredSourceCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    /**
     * Only retry() reads the request fields, and handleResponse uses none of them, so a retry
     * repeats the request with exactly this amount and source.
     */
    final int amount;
    final PRCurrency currency;
    final String sourceId;
    final String cvv;
    final String zip;

    FundWithStoredSourceCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, int amount, PRCurrency currency, String sourceId, String cvv, String zip) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.amount = amount;
        this.currency = currency;
        this.sourceId = sourceId;
        this.cvv = cvv;
        this.zip = zip;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // The body is passed to the result listener unchanged.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fundWithStoredFundindSource(this.amount, this.currency, this.sourceId, this.cvv, this.zip, this.callback);
    }
}
