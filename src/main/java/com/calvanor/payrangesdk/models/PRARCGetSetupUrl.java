/*
 * A PRId reply that also carries a setup url.
 */
package com.calvanor.payrangesdk.models;

public class PRARCGetSetupUrl extends PRId {

    private String url;

    public String getUrl() {
        return url;
    }
}
