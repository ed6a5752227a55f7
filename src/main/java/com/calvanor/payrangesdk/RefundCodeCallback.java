/*
 * Requests a refund code for an amount, reason and currency, forwarding the resulting PRRefundCode
 * to the caller. All three inputs are kept so retry calls createRefundCode with the same values in
 * the same order.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRRefundCode;

import retrofit2.Response;

class RefundCodeCallback extends PRApiManager.PRCallback<PRRefundCode> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    /**
     * Held as an int and passed through as given; this class does no conversion or range check on
     * it.
     */
    private final int amount;
    private final String reason;
    private final PRCurrency currency;

    RefundCodeCallback(PRApiManager apiManager,
                       PRApiResultCallback errorHandleCallback,
                       PRApiResultCallback callback,
                       int amount, String reason,PRCurrency currency) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.amount = amount;
        this.reason = reason;
        this.currency = currency;
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRRefundCode) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.createRefundCode(amount, reason,currency, this.callback);
    }
}
