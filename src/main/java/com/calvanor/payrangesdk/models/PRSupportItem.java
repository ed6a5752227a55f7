/*
 * Read-only contact-us item with an id, a name, an action string, an alert and extra text lines.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * A contact-us item.
 */
public class PRSupportItem {

    private String id;
    private String name;
    private String action;
    /**
     * Null when no alert was sent; callers must check it before use.
     */
    private PRSupportItemAlert alert;
    /**
     * Each entry adds one line of text; null when none were sent.
     */
    private List<PRSupportItemExtraInfo> extraInfoList;

    private PRSupportItem() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public PRSupportItemAlert getAlert() {
        return alert;
    }

    public List<PRSupportItemExtraInfo> getExtraInfoList() {
        return extraInfoList;
    }
}
