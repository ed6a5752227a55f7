/*
 * Passes the PRUser body of an updateCard response to a listener; retry calls updateCard again
 * with the stored card info, currency and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRCardInfo;

import retrofit2.Response;

/**
 * Handler for updateCard. It has the same shape as addCalvaNorCard, with card info and currency
 * captured by reference for retry.
 */
class UpdateCardCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final PRCardInfo cardInfo;
    final PRCurrency currency;

    /**
     * Two listeners arrive: errorHandleCallback feeds the superclass, which is built with
     * apiManager as its enclosing instance, and callback gets the user.
     */
    UpdateCardCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRCardInfo cardInfo, PRCurrency currency) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.cardInfo = cardInfo;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // No static user state on PRApiManager changes here, unlike on the signup path.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.updateCard(this.cardInfo, this.currency, this.callback);
    }
}
