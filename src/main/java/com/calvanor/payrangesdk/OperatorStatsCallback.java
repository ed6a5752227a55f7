/*
 * Returns operator statistics for a range bounded by the from and to strings. handleResponse casts
 * the body to PROperatorStats and forwards it; retry calls fetchOperatorStats again with the same
 * bounds and the original callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PROperatorStats;

class OperatorStatsCallback extends PRApiManager.PRCallback<PROperatorStats>{

    private final com.calvanor.payrangesdk.PRApiManager apiManager;
    private final PRApiResultCallback callback;
    /**
     * Both bounds stay exactly as the caller gave them; no parsing or validation happens in this
     * class.
     */
    private final String from;
    private final String to;

    OperatorStatsCallback(com.calvanor.payrangesdk.PRApiManager apiManager,
                          PRApiResultCallback errorHandleCallback,
                          PRApiResultCallback callback,
                          String from, String to) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.from = from;
        this.to = to;

    }

    @Override
    public void retry() {
        this.apiManager.fetchOperatorStats(from, to, callback);
    }

    @Override
    public void handleResponse(retrofit2.Response response) {
        callback.onResponse((PROperatorStats) response.body());
    }
}
