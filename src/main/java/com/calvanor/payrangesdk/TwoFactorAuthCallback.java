package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

/**
 * Handler for doTwoFactorAuth. Unlike getUser, it passes the user on without touching the
 * manager's static user fields.
 */
class TwoFactorAuthCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String phone;
    final String code;

    TwoFactorAuthCallback(PRApiManager pRApiManager, PRApiResultCallback prApiResultCallback, PRApiResultCallback prApiResultCallback2, String string, String string2) {
        pRApiManager.super(prApiResultCallback);
        this.manager = pRApiManager;
        this.callback = prApiResultCallback2;
        this.phone = string;
        this.code = string2;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        // Retry resubmits the same phone and code pair.
        this.manager.doTwoFactorAuth(this.phone, this.code, this.callback);
    }
}
