package com.calvanor.payrangesdk.models;

/**
 * Count of the transactions the machine still holds.
 */
public class PROfflineTransactions {

    private int totalTransactionCount;

    private PROfflineTransactions() {
    }

    public int getTotalTransactionCount() {
        return totalTransactionCount;
    }
}
