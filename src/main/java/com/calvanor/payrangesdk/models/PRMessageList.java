package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * One page of the user's messages.
 */
public class PRMessageList {

    private List<PRAlertMessage> messages;

    private PRMessageList() {
    }

    public List<PRAlertMessage> getMessages() {
        return messages;
    }
}
