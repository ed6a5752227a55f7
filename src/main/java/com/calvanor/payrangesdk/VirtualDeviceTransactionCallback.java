/*
 * Sends a payment to a virtual device and forwards the resulting PRVirtualDeviceTransaction to the
 * caller. The id, code, amount, timestamp, reference and flag are all stored, so retry can call
 * sendPaymentToVirtualDevice with the very same values, including the original timestamp.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRVirtualDeviceTransaction;

import retrofit2.Response;

class VirtualDeviceTransactionCallback extends PRApiManager.PRCallback<PRVirtualDeviceTransaction> {

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final String id;
    private final String code;
    /**
     * The amount is a long here, unlike the int amount in the refund code request.
     */
    private final long amount;
    private final long timestamp;
    private final String reference;
    private final boolean flag;

    VirtualDeviceTransactionCallback(PRApiManager apiManager,
                                     PRApiResultCallback errorHandleCallback,
                                     PRApiResultCallback callback,
                                     String id, String code,
                                     long amount, long timestamp,
                                     String reference, boolean flag) {
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.code = code;
        this.amount = amount;
        this.reference = reference;
        this.flag = flag;
        // Assigned after reference and flag, out of parameter order; all fields are final and set
        // once in the constructor, so the order has no effect.
        this.timestamp = timestamp;

    }

    @Override
    public void retry() {
        // Parameter order follows the constructor: id, code, amount, timestamp, reference, flag.
        this.apiManager.sendPaymentToVirtualDevice(id,code,amount,timestamp,reference,flag,callback);
    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRVirtualDeviceTransaction) response.body());
    }
}
