package com.calvanor.payrangesdk.models;

/**
 * The user's auth token; created and expiry as the server sends them.
 */
public class PRAuthToken {

    private String tokenString;
    private long created;
    private long expiry;

    public PRAuthToken(String tokenString, long created, long expiry) {
        this.tokenString = tokenString;
        this.created = created;
        this.expiry = expiry;
    }

    public String getTokenString() {
        return tokenString;
    }

    public long getCreated() {
        return created;
    }

    public long getExpiry() {
        return expiry;
    }
}
