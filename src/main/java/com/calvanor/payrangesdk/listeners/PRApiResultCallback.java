package com.calvanor.payrangesdk.listeners;

import com.calvanor.payrangesdk.models.PRBaseResponse;

/**
 * Result of one server call: the response body, or an error response.
 */
public interface PRApiResultCallback<T> {

    void onResponse(T response);

    void onError(PRBaseResponse error);
}
