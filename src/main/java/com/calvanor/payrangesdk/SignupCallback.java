/*
 * Records the role, id and default currency of a signed-up PRUser in static fields of
 * PRApiManager, then passes that user to a listener; retry calls signup again with the same auth
 * object, flag, timestamp and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import retrofit2.Response;

class SignupCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final PRAuthNObject authObject;
    final boolean flag;
    final long timestamp;

    SignupCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRAuthNObject authObject, boolean flag, long timestamp) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.authObject = authObject;
        this.flag = flag;
        this.timestamp = timestamp;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        PRUser pRUser = response.body();
        // The body must be non-null, because its getters run first; the statics are set before
        // onResponse so the listener already sees them.
        PRApiManager.userType = pRUser.getRole();
        PRApiManager.currentUserId = pRUser.getId();
        PRApiManager.selectedCurrency = pRUser.getDefaultCurrency();
        this.callback.onResponse(pRUser);
    }

    @Override
    public void retry() {
        this.manager.signup(this.authObject, this.flag, this.timestamp, this.callback);
    }
}
