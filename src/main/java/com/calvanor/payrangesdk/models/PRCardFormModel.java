/*
 * Add-card form data filled through setters; only the card number and zip have getters, while
 * expiry and cvc can be set but not read here.
 */
package com.calvanor.payrangesdk.models;

/**
 * Card details as typed into the add-card form.
 */
public class PRCardFormModel {

    private String cardNumber;
    /**
     * Integer, not int, so an unset month or year stays null rather than 0.
     */
    private Integer expiryMonth;
    private Integer expiryYear;
    private String cvc;
    private String zip;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getZip() {
        return zip;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpiryMonth(Integer expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(Integer expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
