/*
 * Read-only holder of the step value, the chart list and the footnote sent for one duration; only
 * reflection can create it.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * Sales charts of an operator for one duration.
 */
public class PROperatorStats {

    private int step;
    private List<PRStatsChart> stats;
    private String footNote;

    private PROperatorStats() {
    }

    public int getStep() {
        return step;
    }

    public List<PRStatsChart> getStats() {
        return stats;
    }

    public String getFootNote() {
        return footNote;
    }
}
