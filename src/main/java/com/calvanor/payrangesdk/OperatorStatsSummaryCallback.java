/*
 * Fetches an operator stats summary for one id, yet the body type is PROperatorStatsDetails, the
 * same model used by the detailed stats call. The id is kept so retry repeats
 * fetchOperatorStatsSummary with it.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;

import retrofit2.Response;

class OperatorStatsSummaryCallback extends PRApiManager.PRCallback<PROperatorStatsDetails> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;

    OperatorStatsSummaryCallback(com.calvanor.payrangesdk.PRApiManager apiManager,
                                 PRApiResultCallback errorHandleCallback,
                                 PRApiResultCallback callback,
                                 String id) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void retry() {
        this.apiManager.fetchOperatorStatsSummary(id, callback);
    }

    @Override
    public void handleResponse(Response response) {
        // If the body is of any other type, this cast throws ClassCastException before the caller
        // is notified.
        callback.onResponse((PROperatorStatsDetails) response.body());
    }
}
