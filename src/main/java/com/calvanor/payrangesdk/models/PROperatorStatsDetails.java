/*
 * Read-only holder for one chart's detail view: the step value, the charts, the metric rows, a
 * footnote and the durations the user can pick.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * One sales chart with its metric rows, or the sales summary.
 */
public class PROperatorStatsDetails {

    private int step;
    private List<PRStatsChart> stats;
    private List<PRChartItem> statItems;
    /**
     * Each entry pairs the label shown to the user with the value it stands for.
     */
    private List<PRField> durations;
    private String footNote;

    /**
     * Private, so only reflection creates instances.
     */
    private PROperatorStatsDetails() {
    }

    public int getStep() {
        return step;
    }

    public List<PRStatsChart> getStats() {
        return stats;
    }

    public List<PRChartItem> getStatItems() {
        return statItems;
    }

    public List<PRField> getDurations() {
        return durations;
    }

    public String getFootNote() {
        return footNote;
    }
}
