/*
 * Handles the result of a password change request: on success it copies the returned user's role,
 * id and default currency into shared static fields of PRApiManager, then passes the user to the
 * caller's callback. The three password strings are kept for the object's lifetime because retry
 * repeats changePassword with them and the original result callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class ChangePasswordCallback extends PRApiManager.PRCallback<PRUser> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String oldPassword;
    private final String newPassword;
    private final String confirmPassword;

    @Override
    public void handleResponse(Response response) {

        PRUser responseUser = (PRUser) response.body();
        // The three static writes happen before the caller is notified, so code running inside the
        // callback already sees the updated user state.
        PRApiManager.userType = responseUser.getRole();
        PRApiManager.currentUserId = responseUser.getId();
        PRApiManager.selectedCurrency = responseUser.getDefaultCurrency();

        callback.onResponse(responseUser);
    }

    ChangePasswordCallback(PRApiManager apiManager,
                           PRApiResultCallback errorHandleCallback,
                           PRApiResultCallback callback,
                           String oldPassword,String newPassword, String confirmPassword) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;

    }

    @Override
    public void retry() {
        this.apiManager.changePassword(oldPassword,newPassword,confirmPassword, this.callback);
    }
}
