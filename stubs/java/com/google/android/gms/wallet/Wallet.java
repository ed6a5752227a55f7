// Stand-in for Google Pay (play-services-wallet), which is not served here and whose payment service
// isn't rebuilt: Google Pay always answers not ready to pay, and nothing is ever paid.
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
