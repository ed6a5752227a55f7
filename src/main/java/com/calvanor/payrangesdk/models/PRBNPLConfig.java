/*
 * Read-only buy-now-pay-later data of a wallet: whether it is on or blocked, the cap and fee, the
 * pay date and the card it uses.
 */
package com.calvanor.payrangesdk.models;

/**
 * Buy-now-pay-later settings of a wallet.
 */
public class PRBNPLConfig {

    private boolean enabled;
    private boolean blocked;
    private long maxAmount;
    /**
     * Kept as the server's string; nothing here parses it as a date.
     */
    private String payDate;
    private long bnplFee;
    private String last4;
    private String cardType;
    private String funding;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public long getMaxAmount() {
        return maxAmount;
    }

    public String getPayDate() {
        return payDate;
    }

    public long getBnplFee() {
        return bnplFee;
    }

    public String getLast4() {
        return last4;
    }

    public String getCardType() {
        return cardType;
    }

    public String getFunding() {
        return funding;
    }
}
