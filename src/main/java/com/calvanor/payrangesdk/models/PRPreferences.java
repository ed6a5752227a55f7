/*
 * Mutable holder of the chart preference list; the setter replaces the whole list rather than
 * merging entries into it.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * The operator's chart preferences.
 */
public class PRPreferences {

    private List<PRChartPreference> chartPreferences;

    public List<PRChartPreference> getChartPreferences() {
        return chartPreferences;
    }

    public void setChartPreferences(List<PRChartPreference> chartPreferences) {
        this.chartPreferences = chartPreferences;
    }
}
