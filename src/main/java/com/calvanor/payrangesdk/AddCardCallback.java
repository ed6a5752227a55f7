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

    AddCardCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, PRCardInfo pRCardInfo, PRCurrency pRCurrency) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.cardInfo = pRCardInfo;
        this.currency = pRCurrency;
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
