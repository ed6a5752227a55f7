/*
 * Named pricing profile; the id has no setter, while the name and the pricing can be replaced.
 */
package com.calvanor.payrangesdk.models;

/**
 * A named pricing profile of an operator.
 */
public class PRProfile {

    private String id;
    private String profileName;
    private PRPricing pricing;

    public String getId() {
        return id;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public PRPricing getPricing() {
        return pricing;
    }

    public void setPricing(PRPricing pricing) {
        // Stores the given object itself, so later edits to it are seen through getPricing.
        this.pricing = pricing;
    }

    /**
     * The profile spinner shows this text.
     */
    @Override
    public String toString() {
        // Returns null when no name has been set.
        return profileName;
    }
}
