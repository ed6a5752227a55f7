/*
 * Holds the operator's pricing profiles; the private constructor leaves creation to reflection.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * The operator's pricing profiles.
 */
public class PRProfileList {

    private List<PRProfile> profiles;

    private PRProfileList() {
    }

    public List<PRProfile> getProfiles() {
        return profiles;
    }
}
