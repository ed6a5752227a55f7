/*
 * Forwards the body of a deactivateUser response to a result listener, and keeps the user id so
 * retry() deactivates the same user again.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

class DeactivateUserCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    /**
     * Only retry() reads this; the response path does not use it.
     */
    final String userId;

    DeactivateUserCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String userId) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        // The body is passed on unchanged, so any check on the response is left to the code that
        // calls this method.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.deactivateUser(this.userId, this.callback);
    }
}
