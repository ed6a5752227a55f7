/*
 * Label and url of a machine's service button; read-only, and created only through reflection.
 */
package com.calvanor.payrangesdk.models;

/**
 * The service button of a machine.
 */
public class PRServiceButtonConfig {

    private String label;
    private String url;

    private PRServiceButtonConfig() {
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
