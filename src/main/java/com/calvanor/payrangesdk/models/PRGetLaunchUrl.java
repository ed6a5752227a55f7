/*
 * Server reply that adds a url to launch and a token to the base response fields.
 */
package com.calvanor.payrangesdk.models;

public class PRGetLaunchUrl extends PRBaseResponse {

    private String url;
    private String token;

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
