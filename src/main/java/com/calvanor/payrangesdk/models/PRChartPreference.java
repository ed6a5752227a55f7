/*
 * Chart toggle: the name has no setter, while setEnabled flips whether the chart is shown.
 */
package com.calvanor.payrangesdk.models;

/**
 * Whether the operator shows one chart.
 */
public class PRChartPreference {

    private String name;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
