/*
 * Fetches information about a virtual device from an id and a code, casting the body to
 * PRVirtualDeviceInfo before passing it on. retry calls fetchVirtualDeviceInfo with the two stored
 * strings and the original callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRVirtualDeviceInfo;

import retrofit2.Response;

class VirtualDeviceInfoCallback extends PRApiManager.PRCallback<PRVirtualDeviceInfo> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final String code;

    VirtualDeviceInfoCallback(PRApiManager apiManager,
                              PRApiResultCallback errorHandleCallback,
                              PRApiResultCallback callback,
                              String id, String code) {
        // The manager is the enclosing instance of PRCallback and receives the error callback; the
        // success callback is kept in this class.
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.code = code;

    }

    @Override
    public void retry() {
        this.apiManager.fetchVirtualDeviceInfo(id,code,callback);
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRVirtualDeviceInfo) response.body());
    }
}
