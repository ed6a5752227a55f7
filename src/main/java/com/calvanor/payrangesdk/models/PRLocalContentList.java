/*
 * Server reply that adds a list of experience tiles to the base response fields.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

public class PRLocalContentList extends PRBaseResponse {

    private List<PRLocalContent> localContents;
}
