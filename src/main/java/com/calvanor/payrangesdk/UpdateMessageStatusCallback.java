/*
 * Passes the PRBaseResponse body of a response to a listener; retry calls updateMessageStatus
 * again with the stored message id, status and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import retrofit2.Response;

class UpdateMessageStatusCallback
extends PRApiManager.PRCallback<PRBaseResponse> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final String messageId;
    final PRMessageStatus status;

    /**
     * errorHandleCallback goes to the superclass; callback, messageId and status are kept so retry
     * can repeat the same update.
     */
    UpdateMessageStatusCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, String messageId, PRMessageStatus status) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.messageId = messageId;
        this.status = status;
    }

    @Override
    public void handleResponse(Response<PRBaseResponse> response) {
        // A null body is passed on as null.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.updateMessageStatus(this.messageId, this.status, this.callback);
    }
}
