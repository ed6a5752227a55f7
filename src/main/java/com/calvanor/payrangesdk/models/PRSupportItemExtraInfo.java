package com.calvanor.payrangesdk.models;

/**
 * A line of text added to a support email.
 */
public class PRSupportItemExtraInfo {

    private String text;

    private PRSupportItemExtraInfo() {
    }

    public String getText() {
        return text;
    }
}
