/*
 * Holds the user's transactions; the private constructor leaves creation to reflection.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * The user's transactions.
 */
public class PRTransactionList {

    private List<PRUserTransaction> transactions;

    private PRTransactionList() {
    }

    public List<PRUserTransaction> getTransactions() {
        return transactions;
    }
}
