/*
 * Holds the user, the verification id and the verified flag from the phone calls. The private
 * constructor leaves creation to reflection, and status is set after creation.
 */
package com.calvanor.payrangesdk.models;

/**
 * Reply of the phone login, signup and verification calls.
 */
public class PRPhoneUser {

    private PRUser user;
    private String verificationId;
    private boolean verified;
    private int status;

    private PRPhoneUser() {
    }

    public PRUser getUser() {
        return user;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
