/*
 * Reply with the message center entries; the list is null unless filled.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

public class PRAlertMessageList extends PRBaseResponse {

    private List<PRAlertMessage> alerts;

    public List<PRAlertMessage> getAlerts() {
        return alerts;
    }
}
