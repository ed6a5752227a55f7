/*
 * Forwards a nonce response to the caller, cast to PRNonce. It keeps no request arguments, only
 * the manager and the success callback, and defines only handleResponse.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRNonce;

import retrofit2.Response;

class NonceCallback extends PRApiManager.PRCallback<PRNonce> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;

    NonceCallback(PRApiManager apiManager,
                  PRApiResultCallback errorHandleCallback,
                  PRApiResultCallback callback) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRNonce) response.body());
    }

}
