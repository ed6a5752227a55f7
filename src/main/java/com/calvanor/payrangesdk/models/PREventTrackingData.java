package com.calvanor.payrangesdk.models;

/**
 * One tracked event (category and action) of a campaign.
 */
public class PREventTrackingData {

    private String category;
    private String action;
    private PRCampaign campaign;

    public PREventTrackingData(String category, String action, PRCampaign campaign) {
        this.category = category;
        this.action = action;
        this.campaign = campaign;
    }
}
