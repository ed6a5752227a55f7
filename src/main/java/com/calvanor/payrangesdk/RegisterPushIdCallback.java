/*
 * Passes the PRBaseResponse body of a response to a listener; retry calls registerPushId again
 * with the stored push id and the same listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

class RegisterPushIdCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String pushId;

    /**
     * Both listeners come in: errorHandleCallback is handed to the inherited PRCallback, and
     * callback is kept for results and retries.
     */
    RegisterPushIdCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String pushId) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.pushId = pushId;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.registerPushId(this.pushId, this.callback);
    }
}
