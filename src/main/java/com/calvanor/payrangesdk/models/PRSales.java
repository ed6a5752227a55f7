/*
 * Sales figures of a collection as ready-made label and amount strings for mobile, cash, card and
 * total, plus the total as a number.
 */
package com.calvanor.payrangesdk.models;

/**
 * Sales of a collection as formatted labels and amounts.
 */
public class PRSales {

    private String mobileSalesLabel;
    private String mobileSales;
    private String cashSalesLabel;
    private String cashSales;
    private String cardSalesLabel;
    private String cardSales;
    private String totalSalesLabel;
    private String totalSales;
    /**
     * The only numeric figure; the other amounts are display strings, so use this one for
     * arithmetic instead of parsing them.
     */
    private long totalSalesAmount;

    /**
     * Private, so only reflection creates instances.
     */
    private PRSales() {
    }

    public String getMobileSalesLabel() {
        return mobileSalesLabel;
    }

    public String getMobileSales() {
        return mobileSales;
    }

    public String getCashSalesLabel() {
        return cashSalesLabel;
    }

    public String getCashSales() {
        return cashSales;
    }

    public String getCardSalesLabel() {
        return cardSalesLabel;
    }

    public String getCardSales() {
        return cardSales;
    }

    public String getTotalSalesLabel() {
        return totalSalesLabel;
    }

    public String getTotalSales() {
        return totalSales;
    }

    public long getTotalSalesAmount() {
        return totalSalesAmount;
    }
}
