package com.calvanor.payrangesdk.models;

/**
 * One metric row of a sales chart.
 */
public class PRChartItem {

    private String title;
    private String value;
    private String icon;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }
}
