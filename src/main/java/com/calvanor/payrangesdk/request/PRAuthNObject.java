/*
 * Request body for sign-in or sign-up. The auth type and password are fixed at construction, while
 * email, provider id, name, phone and referral code can be filled in afterwards through setters.
 */
package com.calvanor.payrangesdk.request;

import com.calvanor.payrangesdk.enums.PRAuthNType;

/**
 * Sign-in or sign-up credentials: the email (or provider id) and the password (or provider
 * token) of one auth type.
 */
public class PRAuthNObject {

    private final PRAuthNType authType;
    private String email;
    private final String password;
    private String id;
    private String name;
    private String phoneNumber;
    private String referralCode;

    /**
     * id, name, phoneNumber and referralCode stay null unless their setters are called. An email
     * sign-in can be built from just these three values.
     */
    public PRAuthNObject(PRAuthNType authType, String email, String password) {
        this.authType = authType;
        this.email = email;
        this.password = password;
    }

    public PRAuthNType getAuthType() {
        return authType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
