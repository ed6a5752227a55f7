/*
 * Handles a phone login response through PRPhoneLoginCallback, a different base class from the
 * other callbacks. A non-null PRPhoneUser has its status set to 0 before delivery, while a null
 * body is still passed on as null. retry repeats phoneLogin with the stored phone string.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRPhoneUser;

import retrofit2.Response;

class PhoneLoginUserCallback extends PRApiManager.PRPhoneLoginCallback<PRPhoneUser> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String phone;

    @Override
    public void handleResponse(Response response) {
        PRPhoneUser prUser = (PRPhoneUser) response.body();
        // The null check guards only setStatus; the callback is invoked in both cases.
        if (prUser != null) {
            prUser.setStatus(0);
        }
        callback.onResponse(prUser);

    }

    PhoneLoginUserCallback(PRApiManager apiManager,
                           PRApiResultCallback errorHandleCallback,
                           PRApiResultCallback callback, String phone) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.phone = phone;

    }

    @Override
    public void retry() {
        this.apiManager.phoneLogin(phone, callback);
    }
}
