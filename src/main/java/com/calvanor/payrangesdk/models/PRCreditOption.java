/*
 * Editable price option of a machine. Every field except cycleTime and md5Hash has a setter, so an
 * option can be changed in place, while those two keep the values they were filled with.
 */
package com.calvanor.payrangesdk.models;

/**
 * One price a machine offers: its price, pulses and credits, and its descriptions.
 */
public class PRCreditOption {

    private String shortDescription;
    private String description;
    private int price;
    /**
     * Kept apart from price; nothing here checks that price, pulses and credit agree.
     */
    private int pulseCount;
    private int credit;
    private int cycleTime;
    /**
     * Named isDefault, so the getter is isDefault() and the setter setDefault.
     */
    private boolean isDefault;
    /**
     * Read-only; no code here computes or checks it.
     */
    private String md5Hash;

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPulseCount() {
        return pulseCount;
    }

    public void setPulseCount(int pulseCount) {
        this.pulseCount = pulseCount;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getMd5Hash() {
        return md5Hash;
    }
}
