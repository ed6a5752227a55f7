/*
 * Relays the PRUser body of a fundWithToken response to a result listener, and keeps the amount,
 * currency, token and description so retry() sends the same funding request again.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class FundWithTokenCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final int amount;
    final PRCurrency currency;
    /**
     * retry() reuses the token given at construction as it is; nothing in this class obtains a
     * fresh one.
     */
    final String token;
    final String description;

    FundWithTokenCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, int amount, PRCurrency currency, String token, String description) {
        // The error listener goes to the base bound to this manager, and results go to the
        // callback field.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.description = description;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fundWithToken(this.amount, this.currency, this.token, this.description, this.callback);
    }
}
