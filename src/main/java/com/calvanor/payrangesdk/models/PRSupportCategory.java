/*
 * Read-only contact-us category: name, description, icon url, a guest flag and the items listed
 * under it.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * A contact-us category with its items.
 */
public class PRSupportCategory {

    private String name;
    private String description;
    private String iconUrl;
    /**
     * Stays false when it is not filled.
     */
    private boolean guestCategory;
    /**
     * Null when no items were sent; check before iterating.
     */
    private List<PRSupportItem> supportItems;

    /**
     * Private, so only reflection creates instances.
     */
    private PRSupportCategory() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isGuestCategory() {
        return guestCategory;
    }

    public List<PRSupportItem> getSupportItems() {
        return supportItems;
    }
}
