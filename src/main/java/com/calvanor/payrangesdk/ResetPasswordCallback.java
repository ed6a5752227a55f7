/*
 * Passes the PRId body of a response to a listener; on retry calls requestResetPassword again with
 * the stored identifier and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRId;

import retrofit2.Response;

class ResetPasswordCallback
extends PRApiManager.PRCallback<PRId> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String identifier;

    ResetPasswordCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String identifier) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.identifier = identifier;
    }

    @Override
    public void handleResponse(Response<PRId> response) {
        // The body goes to the listener without being inspected, so a null body is delivered as
        // null.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.requestResetPassword(this.identifier, this.callback);
    }
}
