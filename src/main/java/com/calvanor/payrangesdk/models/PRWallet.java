/*
 * Holds one wallet's state as read-only fields. PRUser finds a wallet by comparing a requested id
 * with getId, then reads its balance and currency from here.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.List;

/**
 * One wallet of the user. Amounts are in cents; sessionEndTime is in epoch seconds.
 */
public class PRWallet {

    private String id;
    private PRCurrency currency;
    private long balance;
    private long sessionEndTime;
    private String label;
    private List<String> supportedSources;
    /**
     * Entries are untyped Objects, and this class never inspects them.
     */
    private List<Object> sources;
    private PRBNPLConfig bnplConfig;
    /**
     * This flag is held apart from bnplConfig, and nothing here ties the two together. A config
     * may therefore be present while the flag is false.
     */
    private boolean bnplActive;

    private PRWallet() {
    }

    public String getId() {
        return id;
    }

    public PRCurrency getCurrency() {
        return currency;
    }

    public long getBalance() {
        return balance;
    }

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getSupportedSources() {
        return supportedSources;
    }

    public List<Object> getSources() {
        return sources;
    }

    public PRBNPLConfig getBnplConfig() {
        return bnplConfig;
    }

    public boolean isBNPLActive() {
        return bnplActive;
    }
}
