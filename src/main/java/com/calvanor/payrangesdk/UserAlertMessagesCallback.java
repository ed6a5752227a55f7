/*
 * Passes the PRAlertMessageList body of a response to a listener; retry calls
 * fetchUserAlertMessages again for the same page with the same listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAlertMessageList;

import retrofit2.Response;

class UserAlertMessagesCallback
extends PRApiManager.PRCallback<PRAlertMessageList> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final int page;

    /**
     * page is an int captured by value, so a retry asks for the page requested at construction.
     */
    UserAlertMessagesCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, int page) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.page = page;
    }

    @Override
    public void handleResponse(Response<PRAlertMessageList> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fetchUserAlertMessages(this.page, this.callback);
    }
}
