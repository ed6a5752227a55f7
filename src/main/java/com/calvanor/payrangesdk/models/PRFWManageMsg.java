package com.calvanor.payrangesdk.models;

/**
 * A message for the machine (firmware, Wi-Fi or pricing); the version to load or, with version 0,
 * the version to install.
 */
public class PRFWManageMsg extends PRBaseResponse {

    private String message;
    private int version;
    private int install;

    public String getMessage() {
        return message;
    }

    public int getVersion() {
        return version;
    }

    public int getInstall() {
        return install;
    }
}
