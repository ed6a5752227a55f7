// Stand-in for Google Pay (play-services-wallet), which is not served here and whose payment service
// isn't rebuilt: Google Pay always answers not ready to pay, and nothing is ever paid.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    private PaymentDataRequest() {
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
