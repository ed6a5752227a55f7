/*
 * Request body for a lightbox call, serialized by Moshi under the names in the @Json annotations.
 * It adds amount, currency code, callback URL and access token to the user token handed to
 * BaseAuthRequest.
 */
package com.calvanor.payrangesdk.request;

import android.text.TextUtils;

import com.calvanor.payrangesdk.enums.PRCurrency;
import com.squareup.moshi.Json;

public class MasterPassLightBoxRequest extends BaseAuthRequest {

    @Json(name = "amount")
    private final int amount;
    @Json(name = "callbackUrl")
    private final String callbackUrl;

    public MasterPassLightBoxRequest(String userToken, int amount,
                                     PRCurrency currency,
                                     String lightBoxAccessToken, String callbackUrl){

        super(userToken);

        this.amount = amount;
        // A null currency leaves the currency field null instead of failing on code().
        if (currency != null) {
            this.currency = currency.code();
        }
        this.callbackUrl = callbackUrl;

        // A null or empty token leaves accessToken unset.
        if (!TextUtils.isEmpty(lightBoxAccessToken)) {
            this.accessToken = lightBoxAccessToken;
        }
    }

    @Json(name = "currency")
    private String currency;

    @Json(name = "accessToken")
    private String accessToken;
}
