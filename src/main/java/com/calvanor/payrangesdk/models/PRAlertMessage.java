/*
 * Holds one message center entry, filled from outside, since it has no constructor arguments and
 * no setters except for the status. Besides the title, text, icon and optional link, it carries a
 * second set of alert fields and a Data wrapper for the campaign.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRMessageStatus;

/**
 * A message of the message center; alert messages are also shown as a dialog.
 */
public class PRAlertMessage {

    private String id;
    private String title;
    private String titleColor;
    private String message;
    private String iconUrl;
    private long created;
    private String url;
    private String urlLinkText;
    private boolean fullScreenUrl;
    /**
     * The only field with a setter, so a READ, UNREAD or DELETE change can be kept on this object.
     */
    private PRMessageStatus status;
    /**
     * A plain flag; the alert fields are kept whether or not it is set.
     */
    private boolean alert;
    private String alertHeading;
    private String alertMessage;
    private String alertSubText;
    private String alertImageUrl;
    /**
     * Null unless filled, so callers check getData before getCampaign.
     */
    private Data data;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getMessage() {
        return message;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * In epoch seconds.
     */
    public long getCreated() {
        return created;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlLinkText() {
        return urlLinkText;
    }

    public boolean isFullScreenUrl() {
        return fullScreenUrl;
    }

    public PRMessageStatus getStatus() {
        return status;
    }

    /**
     * Named setMessageStatus though the getter is getStatus; both act on status.
     */
    public void setMessageStatus(PRMessageStatus status) {
        this.status = status;
    }

    public boolean isAlert() {
        return alert;
    }

    public String getAlertHeading() {
        return alertHeading;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public String getAlertSubText() {
        return alertSubText;
    }

    public String getAlertImageUrl() {
        return alertImageUrl;
    }

    public Data getData() {
        return data;
    }

    /**
     * Extra data of a message: the campaign it belongs to.
     */
    public static class Data {

        private PRCampaign campaign;

        public PRCampaign getCampaign() {
            return campaign;
        }
    }
}
