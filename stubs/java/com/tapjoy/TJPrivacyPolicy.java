// Stand-in for the Tapjoy ads SDK (com.tapjoy), which can't be had here; ads are not rebuilt.
package com.tapjoy;

/**
 * Takes the privacy settings and keeps nothing, as no ads are served.
 */
public class TJPrivacyPolicy {
    public void setSubjectToGDPR(boolean subjectToGDPR) {
    }

    public void setUserConsent(String consent) {
    }

    public void setBelowConsentAge(boolean belowConsentAge) {
    }

    public void setUSPrivacy(String privacy) {
    }
}
