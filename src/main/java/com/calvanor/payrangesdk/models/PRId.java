package com.calvanor.payrangesdk.models;

/**
 * A reply that carries the id of what the server made or found.
 */
public class PRId extends PRBaseResponse {

    private String id;

    public PRId() {
    }

    public PRId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
