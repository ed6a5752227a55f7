package com.calvanor.payrangesdk.request;

/**
 * Extra data sent with a launch URL request (chatbot user details or scanned data).
 */
public class PRLaunchUrlMetadata {

    private final String userType;
    private final String loginId;
    private final String scanData;
    private final String userMessage;

    public PRLaunchUrlMetadata(String userType, String loginId, String scanData, String userMessage) {
        this.userType = userType;
        this.loginId = loginId;
        this.scanData = scanData;
        this.userMessage = userMessage;
    }
}
