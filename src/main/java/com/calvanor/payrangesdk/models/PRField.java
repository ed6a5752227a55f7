package com.calvanor.payrangesdk.models;

/**
 * A label and the value it stands for.
 */
public class PRField {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
