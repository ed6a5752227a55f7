/*
 * Read-only reward result: the offer id, three counts of stars and qualifiers, and the texts and
 * image url the rewards dialog shows, including an expiry line and a sharing message with its
 * button label.
 */
package com.calvanor.payrangesdk.models;

/**
 * Rewards (stars) of a machine or a transaction, with the texts of the rewards dialog.
 */
public class PRReward {

    private String offerId;
    private int starsEarned;
    private int qualifierCount;
    private int transactionStarsEarned;
    private String bannerText;
    private String message;
    private String subMessage;
    private String subMessage2;
    private String buttonText;
    private String imageUrl;
    private String expiryText;
    /**
     * Kept as text, so it is shown as delivered rather than turned into a date.
     */
    private String offerExpiry;
    private String tweetMessage;
    private String tweetButtonLabel;

    /**
     * Private, so only reflection creates instances; texts that are not filled stay null and
     * counts stay zero, so callers must handle null strings.
     */
    private PRReward() {
    }

    public String getOfferId() {
        return offerId;
    }

    public int getStarsEarned() {
        return starsEarned;
    }

    public int getQualifierCount() {
        return qualifierCount;
    }

    public int getTransactionStarsEarned() {
        return transactionStarsEarned;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getMessage() {
        return message;
    }

    public String getSubMessage() {
        return subMessage;
    }

    public String getSubMessage2() {
        return subMessage2;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExpiryText() {
        return expiryText;
    }

    public String getOfferExpiry() {
        return offerExpiry;
    }

    public String getTweetMessage() {
        return tweetMessage;
    }

    public String getTweetButtonLabel() {
        return tweetButtonLabel;
    }
}
