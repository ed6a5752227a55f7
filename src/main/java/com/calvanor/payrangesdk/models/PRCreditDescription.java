package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * A description an operator can give a credit option, for the machine categories it fits.
 */
public class PRCreditDescription {

    private String label;
    private String value;
    private boolean noCredit;
    private List<String> categories;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isNoCredit() {
        return noCredit;
    }

    public boolean isCategory(String category) {
        return categories != null && categories.contains(category);
    }
}
