/*
 * Sets up HVC for a user id. On success it stores the returned user's role, id and default
 * currency in PRApiManager's static fields, then notifies the caller. retry calls setupHVCForUser
 * with the same id and callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class SetupHvcCallback extends PRApiManager.PRCallback<PRUser> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;

    @Override
    public void handleResponse(Response response) {

        PRUser responseUser = (PRUser) response.body();
        PRApiManager.userType = responseUser.getRole();
        PRApiManager.currentUserId = responseUser.getId();
        PRApiManager.selectedCurrency = responseUser.getDefaultCurrency();

        // The body is cast again instead of reusing responseUser, but it is the same object, so
        // the caller receives the instance whose fields were just copied.
        callback.onResponse((PRUser) response.body());
    }

    SetupHvcCallback(PRApiManager apiManager,
                     PRApiResultCallback errorHandleCallback,
                     PRApiResultCallback callback,
                     String id) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void retry() {
        this.apiManager.setupHVCForUser(id, this.callback);
    }
}
