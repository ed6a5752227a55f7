package com.calvanor.payrangesdk.models;

import android.text.TextUtils;

import java.util.List;

/**
 * A machine's address. Line 0 holds the location name, lines 1 and 2 the street address.
 */
public class PRLocation {

    private List<String> addressLines;
    private String city;
    private String state;
    private String zip;

    public List<String> getAddressLines() {
        return addressLines;
    }

    public void setAddressLines(List<String> addressLines) {
        this.addressLines = addressLines;
    }

    /**
     * Returns null when there is no such line.
     */
    public String getAddressLine(int index) {
        return addressLines != null && index >= 0 && index < addressLines.size() ? addressLines.get(index) : null;
    }

    public String getLocationName() {
        return getAddressLine(0);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * True when the location holds a street address.
     */
    public boolean hasValidLocation() {
        return !TextUtils.isEmpty(getAddressLine(1));
    }
}
