/*
 * Refreshes the session for a numeric id. On success it updates PRApiManager's static userType,
 * currentUserId and selectedCurrency from the returned PRUser before notifying the caller. retry
 * calls refreshToken with the stored id and the original callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class RefreshTokenCallback extends PRApiManager.PRCallback<PRUser> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final long id;

    @Override
    public void handleResponse(Response response) {

        PRUser responseUser = (PRUser) response.body();
        // Because shared static state is updated first, any listener that reads PRApiManager
        // during onResponse sees the refreshed values.
        PRApiManager.userType = responseUser.getRole();
        PRApiManager.currentUserId = responseUser.getId();
        PRApiManager.selectedCurrency = responseUser.getDefaultCurrency();

        callback.onResponse(responseUser);
    }

    RefreshTokenCallback(PRApiManager apiManager,
                         PRApiResultCallback errorHandleCallback,
                         PRApiResultCallback callback,
                         long id) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void retry() {
        this.apiManager.refreshToken(id, this.callback);
    }
}
