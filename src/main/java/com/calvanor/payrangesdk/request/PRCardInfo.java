/*
 * Write-only request body for card add or update calls. Every field starts null and is set through
 * its own setter, and there are no getters, so the class itself never reads the values back.
 */
package com.calvanor.payrangesdk.request;

/**
 * Card details sent when a card is added or updated.
 */
public class PRCardInfo {

    /**
     * accessToken and token are separate fields; each is set on its own and neither is derived
     * from the other.
     */
    private String accessToken;
    private String cardType;
    private String lastFour;
    private String processor;
    private String source;
    private String token;
    private String zip;
    private String pin;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
