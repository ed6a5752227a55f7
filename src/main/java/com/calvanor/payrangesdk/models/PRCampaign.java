package com.calvanor.payrangesdk.models;

import android.text.TextUtils;

/**
 * The marketing campaign an offer, message or push belongs to.
 */
public class PRCampaign {

    private String campaignId;
    private String pid;
    private String refId;

    public PRCampaign(String campaignId, String pid, String refId) {
        this.campaignId = campaignId;
        this.pid = pid;
        this.refId = refId;
    }

    /**
     * Only a campaign with an id is tracked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(campaignId);
    }
}
