/*
 * The operator the user works for: its id, its currency and eight on/off feature switches. Each
 * switch is read through its own getter, and the class has no setters.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRCurrency;

/**
 * The operator the user works for, with its feature switches.
 */
public class PROperator {

    private String id;
    private PRCurrency currencyType;
    private boolean collectionsEnabled;
    private boolean collectionsBagIdEnabled;
    private boolean hvcEnabled;
    private boolean insightsEnabled;
    private boolean maintenanceEnabled;
    private boolean mobileDashboardEnabled;
    private boolean remotePayEnabled;
    private boolean scanToPayEnabled;

    /**
     * Private, so only reflection builds an instance; any switch that is not filled stays false.
     */
    private PROperator() {
    }

    public String getId() {
        return id;
    }

    public PRCurrency getCurrencyType() {
        return currencyType;
    }

    public boolean isCollectionsEnabled() {
        return collectionsEnabled;
    }

    public boolean isCollectionsBagIdEnabled() {
        return collectionsBagIdEnabled;
    }

    public boolean isHvcEnabled() {
        return hvcEnabled;
    }

    public boolean isInsightsEnabled() {
        return insightsEnabled;
    }

    public boolean isMaintenanceEnabled() {
        return maintenanceEnabled;
    }

    public boolean isMobileDashboardEnabled() {
        return mobileDashboardEnabled;
    }

    public boolean isRemotePayEnabled() {
        return remotePayEnabled;
    }

    public boolean isScanToPayEnabled() {
        return scanToPayEnabled;
    }
}
