/*
 * Read-only view of a stored card; its only writable part is the auto-reload pin, set through that
 * config's setPin.
 */
package com.calvanor.payrangesdk.models;

/**
 * A stored payment card of a wallet.
 */
public class PRCard {

    private String cardType;
    private String lastFour;
    private String processor;
    private String source;
    /**
     * A flag from the server; this class does no zip check itself.
     */
    private boolean askForZip;
    private PRAutoReloadConfig autoReloadConfig;

    public String getCardType() {
        return cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getProcessor() {
        return processor;
    }

    public String getSource() {
        return source;
    }

    public boolean isAskForZip() {
        return askForZip;
    }

    public PRAutoReloadConfig getAutoReloadConfig() {
        return autoReloadConfig;
    }
}
