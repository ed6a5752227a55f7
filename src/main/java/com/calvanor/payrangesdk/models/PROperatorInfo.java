/*
 * Company name and logo url of the operator shown on a machine; the private constructor leaves
 * creation to reflection.
 */
package com.calvanor.payrangesdk.models;

/**
 * The operator shown on a machine.
 */
public class PROperatorInfo {

    private String companyName;
    private String companyLogoUrl;

    private PROperatorInfo() {
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }
}
