/*
 * Reports an error, made of an id, a name, a message and a raw Map of parameters, and forwards the
 * generic PRBaseResponse to the caller. All four values are stored for retry, which sends them to
 * trackError unchanged and in the same order.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.Map;

import retrofit2.Response;

class TrackErrorCallback extends PRApiManager.PRCallback<PRBaseResponse> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final String name;
    private final String message;
    /**
     * Raw Map type: entries are not type-checked here, and the same map reference is reused on
     * retry.
     */
    private final Map params;

    TrackErrorCallback(PRApiManager apiManager,
                       PRApiResultCallback errorHandleCallback,
                       PRApiResultCallback callback,
                       String id, String name, String message, Map params) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.name = name;
        this.message = message;
        this.params = params;

    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRBaseResponse) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.trackError(id,name,message,params,callback);
    }
}
