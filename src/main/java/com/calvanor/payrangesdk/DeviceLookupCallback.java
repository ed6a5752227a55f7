/*
 * Wraps a device lookup: the response body is cast to PRDeviceInfo and forwarded unchanged. The
 * id, imei, serial and model values are held so retry can repeat lookupDevice with identical
 * parameters.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import retrofit2.Response;

class DeviceLookupCallback extends PRApiManager.PRCallback<PRDeviceInfo>{

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final long id;
    private final String imei;
    private final String serial;
    private final String model;

    DeviceLookupCallback(PRApiManager apiManager,
                         PRApiResultCallback errorHandleCallback,
                         PRApiResultCallback callback,
                         long id, String imei, String serial, String model) {
        // Builds the PRCallback part with the given manager as enclosing instance and hands it the
        // error callback; the success callback is kept separately in this class.
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.imei = imei;
        this.serial = serial;
        this.model = model;

    }

    @Override
    public void handleResponse(Response response) {
        callback.onResponse((PRDeviceInfo) response.body());
    }

    @Override
    public void retry() {
        this.apiManager.lookupDevice(id, imei, serial, model, callback);
    }
}
