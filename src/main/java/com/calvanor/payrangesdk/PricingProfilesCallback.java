/*
 * Loads pricing profiles for an id: the body is cast to PRProfileList and forwarded. The id is
 * stored so retry can call fetchPricingProfiles again with the original result callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRProfileList;

import retrofit2.Response;

class PricingProfilesCallback extends PRApiManager.PRCallback<PRProfileList> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;

    PricingProfilesCallback(PRApiManager apiManager,
                            PRApiResultCallback errorHandleCallback,
                            PRApiResultCallback callback, String id) {
        // The manager acts as enclosing instance of the inner PRCallback and receives the error
        // callback there.
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;

    }

    @Override
    public void retry() {
        this.apiManager.fetchPricingProfiles(id, callback);
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRProfileList) response.body());
    }
}
