/*
 * Delivers a page of a collection list to the caller and can reissue the same fetch. The id and
 * page number are stored only so retry can call fetchCollectionList with identical arguments and
 * the original result callback.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRCollectionList;

class CollectionListCallback extends PRApiManager.PRCallback<PRCollectionList>{

    private final PRApiManager apiManager;
    private final PRApiResultCallback callback;
    private final long id;
    private final int page;

    CollectionListCallback(com.calvanor.payrangesdk.PRApiManager apiManager,
                           PRApiResultCallback errorHandleCallback,
                           PRApiResultCallback callback,
                           long id, int page) {
        // Qualified superclass construction: PRCallback is an inner class of PRApiManager, so the
        // passed manager becomes its enclosing instance and receives the error handler.
        apiManager.super(errorHandleCallback);
        this.apiManager = apiManager;
        this.callback = callback;
        this.id = id;
        this.page = page;

    }

    @Override
    public void retry() {
        this.apiManager.fetchCollectionList(id, page, callback);
    }

    @Override
    public void handleResponse(retrofit2.Response response) {
        callback.onResponse((PRCollectionList) response.body());
    }
}
