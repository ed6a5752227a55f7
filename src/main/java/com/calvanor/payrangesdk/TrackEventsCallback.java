/*
 * Sends a list of events and forwards the server's PRBaseResponse to the caller. The list is kept
 * by reference so retry can pass it to trackEvents again with the original callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.List;

import retrofit2.Response;

class TrackEventsCallback extends PRApiManager.PRCallback<PRBaseResponse> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    /**
     * Raw List: element types are not checked here, and whatever the caller supplied is resent on
     * retry.
     */
    private final List events;

    TrackEventsCallback(PRApiManager apiManager,
                        PRApiResultCallback errorHandleCallback,
                        PRApiResultCallback callback,
                        List events) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.events = events;
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRBaseResponse) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.trackEvents(events, this.callback);
    }
}
