/*
 * Reads a user's preferences by id and forwards the PRUserPreferences body to the caller. The id
 * is kept so retry calls fetchUserPreferences again with the same value and callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRUserPreferences;

import retrofit2.Response;

class UserPreferencesCallback extends PRApiManager.PRCallback<PRUserPreferences> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;

    UserPreferencesCallback(PRApiManager apiManager,
                            PRApiResultCallback errorHandleCallback,
                            PRApiResultCallback callback,
                            String id) {
        // Qualified super call: the manager becomes the enclosing instance of PRCallback and
        // receives the error handler.
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRUserPreferences) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.fetchUserPreferences(id, this.callback);
    }
}
