/*
 * Relays the body of an activateUser response to a result listener, and sends that same request
 * again when retry() is called.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

class ActivateUserCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;

    ActivateUserCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback) {
        // PRCallback is an inner class of PRApiManager, so this qualified super call makes
        // apiManager its enclosing instance and hands the error listener to the base.
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.activateUser(this.callback);
    }
}
