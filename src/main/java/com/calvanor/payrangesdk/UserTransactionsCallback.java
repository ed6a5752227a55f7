/*
 * Passes the PRTransactionList body of a response to a listener; retry calls fetchUserTransactions
 * again with the stored user id and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRTransactionList;

import retrofit2.Response;

class UserTransactionsCallback
extends PRApiManager.PRCallback<PRTransactionList> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    /**
     * Fixed at construction; retry passes this same id.
     */
    final String userId;

    UserTransactionsCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String userId) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public void handleResponse(Response<PRTransactionList> response) {
        // A null body is delivered as null.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fetchUserTransactions(this.userId, this.callback);
    }
}
