/*
 * Auto-reload settings of a card: the amount and limit come in the constructor and the pin is set
 * later, but only the amount has a getter.
 */
package com.calvanor.payrangesdk.models;

public class PRAutoReloadConfig {

    private long reloadAmount;
    private long reloadLimit;
    private String pin;

    public PRAutoReloadConfig(long reloadAmount, long reloadLimit) {
        this.reloadAmount = reloadAmount;
        this.reloadLimit = reloadLimit;
    }

    public long getReloadAmount() {
        return reloadAmount;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
