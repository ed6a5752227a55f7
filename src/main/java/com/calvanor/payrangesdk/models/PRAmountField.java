package com.calvanor.payrangesdk.models;

/**
 * One preset amount (in cents) offered by a virtual machine.
 */
public class PRAmountField {

    private int amount;
    private String label;

    public int getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}
