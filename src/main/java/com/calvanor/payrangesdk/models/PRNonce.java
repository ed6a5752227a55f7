package com.calvanor.payrangesdk.models;

/**
 * An integrity nonce from the server.
 */
public class PRNonce {

    private String nonce;

    private PRNonce() {
    }

    public String getNonce() {
        return nonce;
    }
}
