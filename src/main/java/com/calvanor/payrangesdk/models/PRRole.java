/*
 * The user's role at one operator, with that operator's name and currency. Only the role has a
 * setter, and the implicit public constructor leaves all three fields null.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRCurrency;

/**
 * The user's role at one operator.
 */
public class PRRole {

    private String role;
    private String company;
    private PRCurrency currency;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCompany() {
        return company;
    }

    public PRCurrency getCurrency() {
        return currency;
    }
}
