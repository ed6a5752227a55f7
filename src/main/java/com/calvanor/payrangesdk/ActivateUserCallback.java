package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

/**
 * Handler for activateUser. It takes no request arguments, so retry needs only the callback.
 */
class ActivateUserCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;

    ActivateUserCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        // The PRBaseResponse body is forwarded as is.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.activateUser(this.callback);
    }
}
