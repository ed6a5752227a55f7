/*
 * Read-only record of one scan-to-pay payment: a confirmation code, a creation time, two amounts
 * and a reward. Each value is exposed by a getter, and there are no setters.
 */
package com.calvanor.payrangesdk.models;

/**
 * A payment to a scan-to-pay device. Amounts in cents, created in epoch seconds.
 */
public class PRVirtualDeviceTransaction {

    private String confirmationCode;
    private long created;
    private long transactionAmount;
    private long transactionUserAmount;
    /**
     * The reward attached to the payment. Nothing here checks it, so it may be null.
     */
    private PRReward reward2Data;

    private PRVirtualDeviceTransaction() {
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public long getCreated() {
        return created;
    }

    public long getTransactionAmount() {
        return transactionAmount;
    }

    public long getTransactionUserAmount() {
        return transactionUserAmount;
    }

    public PRReward getReward2Data() {
        return reward2Data;
    }
}
