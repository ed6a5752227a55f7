/*
 * Wraps the single preferences object that a preference call returns; only a getter reads it.
 */
package com.calvanor.payrangesdk.models;

/**
 * Reply of the preference calls.
 */
public class PRUserPreferences {

    private PRPreferences preferences;

    private PRUserPreferences() {
    }

    public PRPreferences getPreferences() {
        return preferences;
    }
}
