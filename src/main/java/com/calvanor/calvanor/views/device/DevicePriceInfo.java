/*
 * Extends the profile model with two pieces of registration state: whether the user changed the
 * pricing after it was loaded, and the id of the price profile it came from.
 */
package com.calvanor.calvanor.views.device;

import com.calvanor.payrangesdk.models.PRProfile;

public class DevicePriceInfo extends PRProfile {
    private boolean priceModified;

    public String getProfileIdUsed() {
        return profileIdUsed;
    }

    private String profileIdUsed;

    public boolean isPriceModified() {
        return priceModified;
    }

    public void setPriceModified(boolean priceModified) {
        this.priceModified = priceModified;
    }

    public void setProfileIdUsed(String id){
        profileIdUsed=id;
    }
}
