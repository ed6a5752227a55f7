/*
 * Passes the PRUser body of a response to a listener; retry calls updateAutoReloadSettings again
 * with the same config object, currency and listener.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRUser;

import retrofit2.Response;

class UpdateAutoReloadSettingsCallback
extends PRApiManager.PRCallback<PRUser> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final PRAutoReloadConfig config;
    final PRCurrency currency;

    /**
     * errorHandleCallback goes to the inherited PRCallback, which apiManager.super binds to
     * apiManager; callback is kept for results and retries.
     */
    UpdateAutoReloadSettingsCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, PRAutoReloadConfig config, PRCurrency currency) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.config = config;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response<PRUser> response) {
        // The static user fields of PRApiManager are not updated from this PRUser.
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.updateAutoReloadSettings(this.config, this.currency, this.callback);
    }
}
