/*
 * Forwards the PRDeviceInfo body of a fetchDeviceInfo response to a result listener, and fetches
 * the same device id again on retry().
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import retrofit2.Response;

class DeviceInfoCallback
extends PRApiManager.PRCallback<PRDeviceInfo> {
    final PRApiManager manager;
    final PRApiResultCallback callback;
    final long deviceId;

    /**
     * The manager is the enclosing instance for the base and the target of retry(); the error
     * listener goes only to the base.
     */
    DeviceInfoCallback(PRApiManager apiManager, PRApiResultCallback errorHandleCallback, PRApiResultCallback callback, long deviceId) {
        apiManager.super(errorHandleCallback);
        this.manager = apiManager;
        this.callback = callback;
        this.deviceId = deviceId;
    }

    @Override
    public void handleResponse(Response<PRDeviceInfo> response) {
        this.callback.onResponse(response.body());
    }

    @Override
    public void retry() {
        this.manager.fetchDeviceInfo(this.deviceId, this.callback);
    }
}
