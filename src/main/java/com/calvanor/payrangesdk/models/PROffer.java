/*
 * Data of one offer on a machine, with the conditions a user must meet in the nested Conditions
 * class. Most fields have only getters. The amount, the currency and the user's comment can be set
 * after the offer arrives. The public constructor builds an offer that holds nothing but its id.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRCurrency;

/**
 * An offer on a machine. offerAmount is in cents, offerPercent in percent, created in epoch
 * seconds.
 */
public class PROffer {

    private String id;
    private String label;
    private String blurb;
    private String offerNote;
    private String image;
    private String detailedImage;
    /**
     * In cents, so 150 stands for 1.50 in the offer's currency.
     */
    private long offerAmount;
    /**
     * In percent, so 15.0 stands for fifteen percent off.
     */
    private double offerPercent;
    private PRCurrency currency;
    /**
     * Epoch seconds; multiply by 1000 before passing it to Java APIs that take milliseconds.
     */
    private long created;
    private PRCampaign campaign;
    private Conditions conditions;
    private boolean askForComment;
    private boolean preAuth;
    private String userComment;

    /**
     * Private, so outside code can only use it through reflection; fields that are not filled stay
     * null, zero or false.
     */
    private PROffer() {
    }

    /**
     * Only the id is set; every other field stays null, zero or false until a setter fills it.
     */
    public PROffer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getBlurb() {
        return blurb;
    }

    public String getOfferNote() {
        return offerNote;
    }

    public String getImage() {
        return image;
    }

    public String getDetailedImage() {
        return detailedImage;
    }

    public long getOfferAmount() {
        return offerAmount;
    }

    public void setOfferAmount(long offerAmount) {
        this.offerAmount = offerAmount;
    }

    public double getOfferPercent() {
        return offerPercent;
    }

    public PRCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(PRCurrency currency) {
        this.currency = currency;
    }

    public long getCreated() {
        return created;
    }

    public PRCampaign getCampaign() {
        return campaign;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public boolean shouldAskForComment() {
        return askForComment;
    }

    public boolean shouldPreAuth() {
        return preAuth;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    /**
     * What a user needs to take the offer.
     */
    public static class Conditions {

        private int upcCount;
        private int loyaltyPoints;
        /**
         * Defaults to false when it is not filled.
         */
        private boolean verifiedUsersOnly;

        public int getUpcCount() {
            return upcCount;
        }

        public int getLoyaltyPoints() {
            return loyaltyPoints;
        }

        public boolean isVerifiedUsersOnly() {
            return verifiedUsersOnly;
        }
    }
}
