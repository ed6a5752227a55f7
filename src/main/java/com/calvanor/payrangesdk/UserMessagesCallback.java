/*
 * Passes the PRMessageList body of a response to a listener; retry calls fetchUserMessages again
 * for the same page with the same listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRMessageList;

import retrofit2.Response;

class UserMessagesCallback
extends PRApiManager.PRCallback<PRMessageList> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final int page;

    /**
     * errorHandleCallback goes to the superclass with apiManager as its enclosing instance;
     * callback and page serve results and retries.
     */
    UserMessagesCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, int page) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.page = page;
    }

    @Override
    public void handleResponse(Response<PRMessageList> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fetchUserMessages(this.page, this.callback);
    }
}
