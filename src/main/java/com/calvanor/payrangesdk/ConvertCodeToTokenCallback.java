/*
 * Hands the PRAppleToken body of a convertCodeToToken response to a result listener, and resends
 * the stored code on retry().
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAppleToken;

import retrofit2.Response;

/**
 * The base here is the manager's PRPhoneLoginCallback, not the PRCallback used by the other
 * handlers, though the constructor, response hook and retry hook have the same shape.
 */
class ConvertCodeToTokenCallback
extends PRApiManager.PRPhoneLoginCallback<PRAppleToken> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String code;

    ConvertCodeToTokenCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String code) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void handleResponse(Response<PRAppleToken> response) {
        PRAppleToken pRAppleToken = response.body();
        this.callback.onResponse(pRAppleToken);
    }

    @Override
    public void retry() {
        this.manager.convertCodeToToken(this.code, this.callback);
    }
}
