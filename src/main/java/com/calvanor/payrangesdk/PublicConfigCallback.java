/*
 * Stores a fetched PRPublicConfig on a PRApiManager and passes it to a listener; retry calls
 * getPublicConfig again with the same listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRPublicConfig;

import retrofit2.Response;

class PublicConfigCallback
extends PRApiManager.PRCallback<PRPublicConfig> {
    final PRApiManager manager;
    final PRApiManager apiManager;
    final PRApiResultCallback callback;

    PublicConfigCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiManager configOwner, PRApiResultCallback callback) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        // The field apiManager holds configOwner, not the apiManager parameter, so results land on
        // configOwner while retries go through manager.
        this.apiManager = configOwner;
        this.callback = callback;
    }

    @Override
    public void handleResponse(Response<PRPublicConfig> response) {
        // Writing the field before the listener call means the listener already finds the new
        // config on configOwner.
        this.apiManager.publicConfig = response.body();
        this.callback.onResponse(this.apiManager.publicConfig);
    }

    @Override
    public void retry() {
        this.manager.getPublicConfig(this.callback);
    }
}
