/*
 * Returns local content for a location: the response body is cast to PRLocalContentList and passed
 * on. The Location given at construction is reused by retry, so a repeated getLocalContentList
 * call queries the same position.
 */
package com.calvanor.payrangesdk;

import android.location.Location;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRLocalContentList;

class LocalContentListCallback extends PRApiManager.PRCallback<PRLocalContentList>{

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final Location location;

    LocalContentListCallback(com.calvanor.payrangesdk.PRApiManager apiManager,
                                 PRApiResultCallback errorHandleCallback,
                                 PRApiResultCallback callback,
                                 Location location) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.location = location;

    }

    @Override
    public void retry() {
        // The stored Location reference is passed as is, so any change made to that object after
        // construction shows up in the retried request.
        this.apiManager.getLocalContentList(location, callback);
    }

    @Override
    public void handleResponse(retrofit2.Response response) {
        callback.onResponse((PRLocalContentList) response.body());
    }
}
