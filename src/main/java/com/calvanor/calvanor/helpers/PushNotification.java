/*
 * Holds a push message's text, its campaign, a link URL and the link's label. Every field is set
 * once in the constructor and only read back through getters.
 */
package com.calvanor.calvanor.helpers;

import com.calvanor.payrangesdk.models.PRCampaign;

public class PushNotification {
    private final String message;
    private final PRCampaign campaign;
    private final String linkUrl;
    private final String linkText;

    public PushNotification(String message, PRCampaign campaign, String linkUrl, String linkText) {
        this.message = message;
        this.campaign = campaign;
        this.linkUrl = linkUrl;
        this.linkText = linkText;
    }

    public PRCampaign getCampaign() {
        return campaign;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMessage() {
        return message;
    }
}
