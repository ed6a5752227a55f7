/*
 * Completes the end-of-collection call: the body is forwarded as a PRCollection. The id, timestamp
 * and flag are stored so retry can repeat endCollectionService exactly.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRCollection;

import retrofit2.Response;

class EndCollectionCallback extends PRApiManager.PRCallback<PRCollection> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final long timestamp;
    private final boolean flag;

    EndCollectionCallback(PRApiManager apiManager,
                          PRApiResultCallback errorHandleCallback,
                          PRApiResultCallback callback,
                          String id, long timestamp, boolean flag) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.timestamp = timestamp;
        this.flag = flag;

    }

    @Override
    public void retry() {
        // Arguments go back in the constructor's order (id, timestamp, flag); the stored timestamp
        // is sent again rather than a freshly taken one.
        this.apiManager.endCollectionService(id, timestamp, flag, callback);
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRCollection) response.body());
    }
}
