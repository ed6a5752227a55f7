/*
 * Relays the body of a deleteFundingSource response to a result listener, and on retry() asks the
 * manager to delete the same card in the same currency.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;

import retrofit2.Response;

class DeleteFundingSourceCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    /**
     * Holds a reference to the caller's PRCard, so retry() uses that object in whatever state it
     * has at that time.
     */
    final PRCard card;
    final PRCurrency currency;

    DeleteFundingSourceCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRCard card, PRCurrency currency) {
        // The error listener goes to the base bound to this manager, and the result listener is
        // kept separately.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.card = card;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.deleteFundingSource(this.card, this.currency, this.callback);
    }
}
