package com.calvanor.payrangesdk.request;

/**
 * Request body that carries the user's auth token.
 */
public class BaseAuthRequest {

    private final String authToken;

    public BaseAuthRequest(String authToken) {
        this.authToken = authToken;
    }
}
