package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRCardInfo;

import retrofit2.Response;

/**
 * Handler for addCalvaNorCard. It keeps a reference to the card info, not a copy, so changes made
 * to that object before a retry are sent.
 */
class AddCardCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final PRCardInfo cardInfo;
    final PRCurrency currency;

    AddCardCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRCardInfo cardInfo, PRCurrency currency) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.cardInfo = cardInfo;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // The returned user is forwarded without updating the manager's static fields.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.addCalvaNorCard(this.cardInfo, this.currency, this.callback);
    }
}
