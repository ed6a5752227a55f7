/*
 * Holds a bag identifier and a collection flag as plain mutable values, which stay null and false
 * until their setters run.
 */
package com.calvanor.payrangesdk.core;

public class PRServiceConfig {

    private String bagId;
    private boolean doCollection;

    public String getBagId() {
        return bagId;
    }

    public boolean isDoCollection() {
        return doCollection;
    }

    public void setBagId(String bagId) {
        this.bagId = bagId;
    }

    public void setDoCollection(boolean doCollection) {
        this.doCollection = doCollection;
    }
}
