package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * One dashboard chart. type "pie" selects the pie template, anything else the line template.
 */
public class PRStatsChart {

    private String id;
    private String type;
    private ChartData chartData;
    private ChartValue currentData;
    private ChartValue prevData;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ChartData getChartData() {
        return chartData;
    }

    public ChartValue getCurrentData() {
        return currentData;
    }

    public ChartValue getPrevData() {
        return prevData;
    }

    /**
     * What the chart templates are filled with; data is the series as a JSON text.
     */
    public static class ChartData {

        private String title;
        private String data;
        private List<String> categories;
        private String tick;

        public String getTitle() {
            return title;
        }

        public String getData() {
            return data;
        }

        public List<String> getCategories() {
            return categories;
        }

        public String getTick() {
            return tick;
        }
    }

    /**
     * A labelled value shown under the chart.
     */
    public static class ChartValue {

        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
