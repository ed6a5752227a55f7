/*
 * Server reply that adds a firmware download url, its checksum and the firmware version number to
 * the base response fields.
 */
package com.calvanor.payrangesdk.models;

public class PRFirmwareChecksumResponse extends PRBaseResponse {

    private String firmwareUrl;
    private String checksum;
    private int firmwareVersion;

    public String getFirmareUrl() {
        return firmwareUrl;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }
}
