/*
 * Reply holding an id token for Apple sign-in.
 */
package com.calvanor.payrangesdk.models;

public class PRAppleToken extends PRBaseResponse {

    private String idToken;

    public String getIdToken() {
        return idToken;
    }
}
