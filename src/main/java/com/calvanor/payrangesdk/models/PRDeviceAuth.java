package com.calvanor.payrangesdk.models;

/**
 * A machine's authorization; the string is passed to the machine as it is.
 */
public class PRDeviceAuth extends PRBaseResponse {

    private String authorization;

    public String getAuthorization() {
        return authorization;
    }
}
