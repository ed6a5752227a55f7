package com.calvanor.payrangesdk.models;

/**
 * Base of the server replies: a status code (0 on success) and the reason of an error. The
 * client itself builds some with negative codes (no connection, empty reply).
 */
public class PRBaseResponse {

    private int statusCode;
    private String reason;
    private String match;

    public PRBaseResponse() {
    }

    public PRBaseResponse(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }

    /**
     * With status 100 (account exists): the provider that already holds the account.
     */
    public String getMatch() {
        return match;
    }

    public boolean hasError() {
        return statusCode != 0;
    }
}
