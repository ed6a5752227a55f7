/*
 * Checks whether a phone is verified using an id and a code, passing the resulting PRPhoneUser to
 * the caller unchanged. Both strings are kept for retry, which calls isPhoneVerified with them in
 * the same order.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRPhoneUser;

import retrofit2.Response;

class PhoneVerifiedCallback extends PRApiManager.PRCallback<PRPhoneUser> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final String code;

    PhoneVerifiedCallback(PRApiManager apiManager,
                          PRApiResultCallback errorHandleCallback,
                          PRApiResultCallback callback,
                          String id, String code) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.code = code;

    }

    @Override
    public void retry() {
        this.apiManager.isPhoneVerified(id,code,callback);
    }

    @Override
    public void handleResponse(Response response) {
        // Unlike the phone login path, no status field is set here; the body goes straight to the
        // callback.
        callback.onResponse((PRPhoneUser) response.body());
    }
}
