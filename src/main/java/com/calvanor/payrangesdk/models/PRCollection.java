package com.calvanor.payrangesdk.models;

/**
 * One cash collection of a machine: when it ended, its bag and its sales.
 */
public class PRCollection {

    private String bagId;
    private long endTime;
    private PRSales sales;
    private SalesTillDate salesTillDate;

    public String getBagId() {
        return bagId;
    }

    /**
     * In epoch seconds.
     */
    public long getEndTime() {
        return endTime;
    }

    public PRSales getSales() {
        return sales;
    }

    public SalesTillDate getSalesTillDate() {
        return salesTillDate;
    }

    /**
     * The machine's mobile sales meter up to this collection.
     */
    public static class SalesTillDate {

        private long mobileSalesAmount;
        private String mobileMeterLabel;

        public long getMobileSalesAmount() {
            return mobileSalesAmount;
        }

        public String getMobileMeterLabel() {
            return mobileMeterLabel;
        }
    }
}
