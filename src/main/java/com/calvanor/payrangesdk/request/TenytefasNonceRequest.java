/*
 * Holds a payload string for Moshi JSON serialization alongside the auth token handled by
 * BaseAuthRequest.
 */
package com.calvanor.payrangesdk.request;

import com.squareup.moshi.Json;

public class TenytefasNonceRequest extends BaseAuthRequest {
    @Json(name = "payload")
    private final String payload;

    public TenytefasNonceRequest(String authToken, String payload) {
        super(authToken);
        // Stored unchecked, so a null payload is accepted.
        this.payload = payload;
    }
}
