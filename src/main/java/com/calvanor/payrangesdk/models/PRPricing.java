/*
 * Mutable pricing settings of a pulse machine: cash per pulse, the credit options and four pulse
 * timing values, each with a getter and a setter.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * Pricing of a pulse machine. cashPerPulse is in cents.
 */
public class PRPricing {

    /**
     * In cents, so 25 means 0.25 per pulse.
     */
    private int cashPerPulse;
    private List<PRCreditOption> creditOptions;
    private int pulseOnTime;
    private int pulseOffTime;
    private int pulseInhibitThreshold;
    private int pulseMaxWidth;

    public int getCashPerPulse() {
        return cashPerPulse;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public void setCashPerPulse(int cashPerPulse) {
        this.cashPerPulse = cashPerPulse;
    }

    public List<PRCreditOption> getCreditOptions() {
        return creditOptions;
    }

    public void setCreditOptions(List<PRCreditOption> creditOptions) {
        // Stores the given list itself, so later changes to that list show here too.
        this.creditOptions = creditOptions;
    }

    public int getPulseOnTime() {
        return pulseOnTime;
    }

    public void setPulseOnTime(int pulseOnTime) {
        this.pulseOnTime = pulseOnTime;
    }

    public int getPulseOffTime() {
        return pulseOffTime;
    }

    public void setPulseOffTime(int pulseOffTime) {
        this.pulseOffTime = pulseOffTime;
    }

    public int getPulseInhibitThreshold() {
        return pulseInhibitThreshold;
    }

    public void setPulseInhibitThreshold(int pulseInhibitThreshold) {
        // Like the other setters, it stores the value with no bounds check.
        this.pulseInhibitThreshold = pulseInhibitThreshold;
    }

    public int getPulseMaxWidth() {
        return pulseMaxWidth;
    }

    public void setPulseMaxWidth(int pulseMaxWidth) {
        this.pulseMaxWidth = pulseMaxWidth;
    }
}
