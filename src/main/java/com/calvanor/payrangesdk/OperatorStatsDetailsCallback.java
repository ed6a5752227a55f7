/*
 * Handles statistics details for one operator over a from/to range. The three strings are kept so
 * retry can reissue fetchOperatorStatsDetails with them, and a successful body is cast to
 * PROperatorStatsDetails and handed to the caller.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;

class OperatorStatsDetailsCallback extends PRApiManager.PRCallback<PROperatorStatsDetails>{

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String from;
    private final String to;
    private final String operator;

    OperatorStatsDetailsCallback(PRApiManager apiManager,
                          PRApiResultCallback errorHandleCallback,
                          PRApiResultCallback callback,
                          String from, String to, String operator) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.from = from;
        this.to = to;
        this.operator = operator;

    }

    @Override
    public void retry() {
        // Argument order is from, to, operator, matching the constructor's last three parameters.
        this.apiManager.fetchOperatorStatsDetails(from, to, operator, callback);
    }

    @Override
    public void handleResponse(retrofit2.Response response) {
        callback.onResponse((PROperatorStatsDetails) response.body());
    }
}
