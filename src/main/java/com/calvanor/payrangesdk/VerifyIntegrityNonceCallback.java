/*
 * Verifies an integrity nonce for an id and passes the PRNonce body to the caller. The id is
 * stored so retry can call verifyIntegrityNonce again with the original callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRNonce;

import retrofit2.Response;

class VerifyIntegrityNonceCallback extends PRApiManager.PRCallback<PRNonce> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;

    VerifyIntegrityNonceCallback(PRApiManager apiManager,
                                 PRApiResultCallback errorHandleCallback,
                                 PRApiResultCallback callback,
                                 String id) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void handleResponse(Response response) {
        // The response uses the same PRNonce model as the plain nonce request.
        callback.onResponse((PRNonce) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.verifyIntegrityNonce(id, this.callback);
    }
}
