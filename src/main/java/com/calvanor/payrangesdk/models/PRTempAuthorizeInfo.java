package com.calvanor.payrangesdk.models;

/**
 * A short-lived page path (relative to the API url) for the operator.
 */
public class PRTempAuthorizeInfo {

    private String url;

    private PRTempAuthorizeInfo() {
    }

    public String getUrl() {
        return url;
    }
}
