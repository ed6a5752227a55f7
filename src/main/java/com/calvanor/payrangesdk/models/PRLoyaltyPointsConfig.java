package com.calvanor.payrangesdk.models;

/**
 * Loyalty points a machine's operator gives per dollar.
 */
public class PRLoyaltyPointsConfig {

    private int loyaltyPoints;
    private boolean loyaltyPointsProgramEnabled;

    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public boolean isLoyaltyPointsProgramEnabled() {
        return loyaltyPointsProgramEnabled;
    }
}
