/*
 * Read-only record of one uploaded transaction's ids and a machine flag. It has only getters and a
 * private constructor, so the class itself never assigns these fields.
 */
package com.calvanor.payrangesdk.models;

/**
 * One uploaded transaction.
 */
public class PRTxnMessageInfo {

    private String txnId;
    private String partnerUserId;
    private boolean isUpperMachine;
    private String offerId;
    private String userId;

    private PRTxnMessageInfo() {
    }

    public String getTxnId() {
        return txnId;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public boolean getIsUpperMachine() {
        return isUpperMachine;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getUserId() {
        return userId;
    }
}
