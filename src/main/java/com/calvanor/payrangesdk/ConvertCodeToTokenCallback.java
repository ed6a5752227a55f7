package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAppleToken;

import retrofit2.Response;

/**
 * Handler for convertCodeToToken. It is built on PRPhoneLoginCallback instead of PRCallback, so
 * its base handling comes from that class.
 */
class ConvertCodeToTokenCallback
extends PRApiManager.PRPhoneLoginCallback<PRAppleToken> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String code;

    ConvertCodeToTokenCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, String string) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.code = string;
    }

    @Override
    public void handleResponse(Response<PRAppleToken> response) {
        PRAppleToken pRAppleToken = response.body();
        this.callback.onResponse(pRAppleToken);
    }

    @Override
    public void retry() {
        // Retry converts the same code again with the same callback.
        this.manager.convertCodeToToken(this.code, this.callback);
    }
}
