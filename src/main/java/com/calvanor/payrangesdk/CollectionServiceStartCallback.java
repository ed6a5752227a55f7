/*
 * Receives the id returned when a collection service is started and hands it to the caller's
 * callback, cast to PRId. The id and name are kept so retry can call startCollectionService again
 * with the same values.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRId;

import retrofit2.Response;

class CollectionServiceStartCallback extends PRApiManager.PRCallback<PRId> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final long id;
    private final String name;

    CollectionServiceStartCallback(PRApiManager apiManager,
                                   PRApiResultCallback errorHandleCallback,
                                   PRApiResultCallback callback,
                                   long id, String name) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.name = name;

    }

    @Override
    public void retry() {
        // The original result callback is reused, so a retried call reports to the same listener
        // as the first attempt.
        this.apiManager.startCollectionService(id, name, callback);
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRId) response.body());
    }
}
