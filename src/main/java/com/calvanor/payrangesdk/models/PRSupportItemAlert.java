/*
 * Read-only alert for a contact-us item: a title, a message, two button labels and a flag.
 */
package com.calvanor.payrangesdk.models;

/**
 * The alert shown before a contact-us item is handled.
 */
public class PRSupportItemAlert {

    private String title;
    private String message;
    private String primaryButtonLabel;
    private String secondaryButtonLabel;
    /**
     * Defaults to false when it is not filled.
     */
    private boolean finalAction;

    /**
     * Private, so only reflection creates instances; labels that are not filled stay null, so
     * check each before showing a button.
     */
    private PRSupportItemAlert() {
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPrimaryButtonLabel() {
        return primaryButtonLabel;
    }

    public String getSecondaryButtonLabel() {
        return secondaryButtonLabel;
    }

    public boolean isFinalAction() {
        return finalAction;
    }
}
