package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRId;

import retrofit2.Response;

/**
 * Handler for requestResetPassword. It hands the PRId body straight to the listener.
 */
class ResetPasswordCallback
extends PRApiManager.PRCallback<PRId> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String identifier;

    ResetPasswordCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, String string) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.identifier = string;
    }

    @Override
    public void handleResponse(Response<PRId> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        // Retry reuses the captured identifier and callback. No other state is kept between
        // attempts.
        this.manager.requestResetPassword(this.identifier, this.callback);
    }
}
