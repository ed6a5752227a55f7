package com.calvanor.payrangesdk.models;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * One entry of the user's transaction list. amount is in cents; formatedAmount, when set, is shown
 * in its place.
 */
public class PRUserTransaction {

    private String id;
    private String transactionType;
    private String description;
    private boolean descriptionOnly;
    private long amount;
    private String formatedAmount;
    private boolean nonRefundable;
    private boolean scanPending;
    private Header header1;
    private Header header2;
    private Header header3;
    private List<PRUserTransaction> childTransactions;

    public String getId() {
        return id;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDescriptionOnly() {
        return descriptionOnly;
    }

    public long getAmount() {
        return amount;
    }

    public String getFormatedAmount() {
        return formatedAmount;
    }

    public boolean getNonRefundable() {
        return nonRefundable;
    }

    public boolean hasScanPending() {
        return scanPending;
    }

    public Header getHeader1() {
        return header1;
    }

    public Header getHeader2() {
        return header2;
    }

    public Header getHeader3() {
        return header3;
    }

    public List<PRUserTransaction> getChildTransactions() {
        return childTransactions;
    }

    /**
     * A labelled line of a transaction row.
     */
    public static class Header {

        private String label;
        private String value;

        /**
         * "label: value", or the value alone without a label.
         */
        public String getFormatted(Context context) {
            return TextUtils.isEmpty(label) ? value : label + ": " + value;
        }
    }
}
