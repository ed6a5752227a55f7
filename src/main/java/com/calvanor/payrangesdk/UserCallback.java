/*
 * Records the role, id and default currency of the fetched PRUser in PRApiManager's static fields,
 * then passes the user on; retry calls getUser with the same listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class UserCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;

    UserCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        PRUser pRUser = response.body();
        // The body must be non-null here; the statics are updated before onResponse so the
        // listener sees them.
        PRApiManager.userType = pRUser.getRole();
        PRApiManager.currentUserId = pRUser.getId();
        PRApiManager.selectedCurrency = pRUser.getDefaultCurrency();
        this.callback.onResponse(pRUser);
    }

    @Override
    public void retry() {
        this.manager.getUser(this.callback);
    }
}
