/*
 * Server settings read without sign-in: feature flags, per-wallet bar icons, per-currency keys,
 * timing and paging numbers, fees, and the category lists for support and devices. The map lookups
 * return null instead of failing when their map was never filled. isEnabled treats anything other
 * than a Boolean true as off.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;
import java.util.Map;

/**
 * Server settings that need no sign-in. Fees are in cents, scanTime in seconds.
 */
public class PRPublicConfig {

    /**
     * Values are typed Object, so a flag may arrive in any JSON type; only a Boolean true counts
     * as on.
     */
    private Map<String, Object> features;
    private Map<String, String> bottomBarIcons;
    private Map<String, String> stripeKeys;
    private boolean bkproTimers;
    private String keypadVersion;
    private String manageUrl;
    private String playTabVersion;
    private int scanTime;
    private int userMessagesPerPage;
    private int convenienceFee;
    private int convenienceFeeChargedBelow;
    private double maxQuickRefundAmount;
    private List<PRSupportCategory> supportCategories;
    private List<PRCreditDescription> creditDescriptionList;
    private List<PRField> deviceCategories;
    private Map<String, PRSubCategories> deviceSubCategories;
    private List<PRField> deviceServiceLocations;

    /**
     * Private, so only reflection creates instances; fields that are not filled stay null, zero or
     * false.
     */
    private PRPublicConfig() {
    }

    public Map<String, Object> getFeatures() {
        return features;
    }

    /**
     * True only when the feature flag is present and true.
     */
    public boolean isEnabled(String feature) {
        // For example, a missing key, the string "true" or the number 1 all give false; only a
        // stored Boolean true gives true.
        return features != null && Boolean.TRUE.equals(features.get(feature));
    }

    public String getBottomBarIconForWallet(String walletId) {
        // Returns null both for an unknown wallet id and when no icons were sent.
        return bottomBarIcons != null ? bottomBarIcons.get(walletId) : null;
    }

    /**
     * The card processor's publishable key for a currency code.
     */
    public String getStripeKey(String currencyCode) {
        // Returns null both for an unknown currency code and when no keys were sent.
        return stripeKeys != null ? stripeKeys.get(currencyCode) : null;
    }

    public boolean isBkproTimers() {
        return bkproTimers;
    }

    public String getKeypadVersion() {
        return keypadVersion;
    }

    public String getManageUrl() {
        return manageUrl;
    }

    public String getPlayTabVersion() {
        return playTabVersion;
    }

    public int getScanTime() {
        return scanTime;
    }

    public int getUserMessagesPerPage() {
        return userMessagesPerPage;
    }

    public int getConvenienceFee() {
        return convenienceFee;
    }

    public int getConvenienceFeeChargedBelow() {
        return convenienceFeeChargedBelow;
    }

    public double getMaxQuickRefundAmount() {
        return maxQuickRefundAmount;
    }

    /**
     * Null when the list was not filled; check before iterating.
     */
    public List<PRSupportCategory> getSupportCategories() {
        return supportCategories;
    }

    public List<PRCreditDescription> getCreditDescriptionList() {
        return creditDescriptionList;
    }

    public List<PRField> getDeviceCategories() {
        return deviceCategories;
    }

    /**
     * Keyed by string; a lookup with a key that is not present gives null.
     */
    public Map<String, PRSubCategories> getDeviceSubCategories() {
        return deviceSubCategories;
    }

    public List<PRField> getDeviceServiceLocations() {
        return deviceServiceLocations;
    }
}
