// Stand-in for Google Pay (play-services-wallet), which is not served here and whose payment service
// isn't rebuilt: Google Pay always answers not ready to pay, and nothing is ever paid.
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * No payment is ever made, so no result carries payment data.
 */
public final class PaymentData {

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public String toJson() {
        return null;
    }
}
