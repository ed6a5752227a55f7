/*
 * Updates preferences for a user id: the request carries a PRPreferences object, while the
 * response is a PRUserPreferences that is forwarded to the caller. Both the id and the preferences
 * are stored so retry repeats updateUserPreferences with identical input.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRPreferences;
import com.calvanor.payrangesdk.models.PRUserPreferences;

import retrofit2.Response;

class UpdateUserPreferencesCallback extends PRApiManager.PRCallback<PRUserPreferences> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final PRPreferences preferences;

    UpdateUserPreferencesCallback(PRApiManager apiManager,
                                  PRApiResultCallback errorHandleCallback,
                                  PRApiResultCallback callback,
                                  String id, PRPreferences preferences) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.preferences = preferences;
    }

    @Override
    public void handleResponse(Response response) {
        // The cast targets PRUserPreferences, the response model, not the PRPreferences that was
        // sent.
        callback.onResponse((PRUserPreferences) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.updateUserPreferences(id, preferences, this.callback);
    }
}
