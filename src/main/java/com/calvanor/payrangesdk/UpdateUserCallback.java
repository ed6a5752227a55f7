/*
 * Records the role, id and default currency of the returned PRUser in PRApiManager's static
 * fields, then passes the user on; retry calls updateUser with the same userToUpdate and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class UpdateUserCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final PRUser userToUpdate;

    UpdateUserCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRUser userToUpdate) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.userToUpdate = userToUpdate;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        PRUser pRUser = response.body();
        // These getters need a non-null body; writing the statics before onResponse lets the
        // listener read the new values.
        PRApiManager.userType = pRUser.getRole();
        PRApiManager.currentUserId = pRUser.getId();
        PRApiManager.selectedCurrency = pRUser.getDefaultCurrency();
        this.callback.onResponse(pRUser);
    }

    @Override
    public void retry() {
        this.manager.updateUser(this.userToUpdate, this.callback);
    }
}
