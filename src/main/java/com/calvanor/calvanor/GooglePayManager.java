/*
 * Runs Google Pay card payments in four steps. init creates a production payments client and
 * checks readiness asynchronously. startPayment fills a JSON request template and opens the Google
 * Pay sheet. onActivityResult turns the returned payment data into a JSON object for a listener.
 * The instance is a lazy singleton, and paymentsClient is null until init runs, so init must come
 * first. startPayment stores amount and payment mode, and the result echoes them back, so a second
 * startPayment before the result arrives overwrites them.
 */
package com.calvanor.calvanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.stripe.android.model.Token;

import org.json.JSONObject;

public class GooglePayManager {
    public final static int FUNDING_USING_GOOGLE_PAY = 0;
    public final static int SIGNUP_AND_FUND_USING_GOOGLE_PAY = 1;

    public final static String DATA_KEY_EMAIL = "email";
    public final static String DATA_KEY_NAME = "name";

    /**
     * AutoResolveHelper reports the sheet's result with this request code; onActivityResult
     * ignores any other code.
     */
    public final static int LOAD_PAYMENT_DATA_REQUEST_CODE = 7483;

    private PaymentsClient paymentsClient;
    /**
     * Static, while the client belongs to the instance. It becomes true only when a readiness
     * check returns true, and a failed check keeps the previous value.
     */
    private static boolean googlePayReady;

    private int amount;
    private int paymentMode;

    /**
     * The placeholders $ENV$, $PRICE$, $CURRENCY$ and $GATEWAY$ are filled by plain text
     * replacement in buildPaymentDataRequest; $GATEWAY$ becomes a raw JSON object, and the others
     * sit inside quotes. Email and a full billing address are requested, and onActivityResult
     * reads the billing address back.
     */
    private static String PAYMENT_DATA_TEMPLATE =
            "{\n" +
                    "  \"environment\": \"$ENV$\",\n" +
                    "  \"apiVersion\": 2,\n" +
                    "  \"apiVersionMinor\": 0,\n" +
                    "  \"emailRequired\":true," +
                    "  \"merchantInfo\": {\n" +
                    "    \"merchantName\": \"CalvaNor Mobile App\"\n" +
                    "  },\n" +
                    "  \"allowedPaymentMethods\": [\n" +
                    "    {\n" +
                    "      \"type\": \"CARD\",\n" +
                    "      \"parameters\": {\n" +
                    "        \"allowedAuthMethods\": [\"PAN_ONLY\", \"CRYPTOGRAM_3DS\"],\n" +
                    "        \"allowedCardNetworks\": [\"AMEX\", \"DISCOVER\", \"MASTERCARD\", \"VISA\"],\n" +
                    "        \"allowPrepaidCards\": true,\n" +
                    "        \"billingAddressRequired\": true,\n" +
                    "        \"billingAddressParameters\": {\"format\": \"FULL\"}\n" +
                    "      },\n" +
                    "      \"tokenizationSpecification\": {\n" +
                    "        \"type\": \"PAYMENT_GATEWAY\",\n" +
                    "        \"parameters\": $GATEWAY$\n" +
                    "      }\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"transactionInfo\": {\n" +
                    "    \"totalPriceStatus\": \"FINAL\",\n" +
                    "    \"totalPrice\": \"$PRICE$\",\n" +
                    "    \"currencyCode\": \"$CURRENCY$\"" +
                    "  }\n" +
                    "}";

    private static class GooglePayManagerHolder {
        static final GooglePayManager INSTANCE = new GooglePayManager();
    }

    public static GooglePayManager getInstance() {
        return GooglePayManagerHolder.INSTANCE;
    }

    private GooglePayManager() {

    }

    public void init(Context context) {
        // The wallet environment is fixed to production, as is $ENV$ in the request.
        paymentsClient = Wallet.getPaymentsClient(context, new Wallet.WalletOptions.Builder().setEnvironment(getEnvironment()).build());
        checkReadyToPay();
    }

    private int getEnvironment() {
        return WalletConstants.ENVIRONMENT_PRODUCTION;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, GooglePayListener listener) {
        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // Missing PaymentData gives a null json, and then the listener is never
                        // called.
                        PaymentData result = PaymentData.getFromIntent(data);
                        String json = result != null ? result.toJson() : null;
                        JSONObject jsonObj = null;

                        if (json != null && listener != null) {
                            try {
                                // org.json's getJSONObject and getString throw JSONException on a
                                // missing key instead of returning null. A missing key therefore
                                // ends in the outer catch, which prints the trace and skips the
                                // listener.
                                JSONObject paymentMethodData = new JSONObject(json).getJSONObject("paymentMethodData");
                                JSONObject tokenizationData = paymentMethodData != null ?  paymentMethodData.getJSONObject("tokenizationData") : null;
                                String tokenString = tokenizationData != null ? tokenizationData.getString("token") : null;

                                // Returning skips the listener, as every failure path in this
                                // branch does.
                                if (tokenString == null) {
                                    return;
                                }

                                // A token that parses as a Stripe Token is passed on as just its
                                // id under "token"; anything else is treated as JSON text.
                                Token token = Token.fromString(tokenString);

                                // For a non-Stripe token the whole token JSON is passed on, and
                                // its signedMessage string is re-parsed into a nested object where
                                // possible. If the token text is not JSON, jsonObj is null: the
                                // listener then gets null when there is no billing address, and
                                // otherwise the put below throws and the listener is skipped.
                                if (token == null) {
                                    try {
                                        jsonObj = new JSONObject(tokenString);
                                        try {
                                            String signature = jsonObj.getString("signedMessage");
                                            JSONObject json2 = new JSONObject(signature);
                                            jsonObj.put("signedMessage", json2);
                                        } catch (Exception e) { }
                                    } catch (Exception e) {
                                        jsonObj = null;
                                    }
                                } else {
                                    jsonObj = new JSONObject();
                                    jsonObj.put("token", token.getId());
                                }

                                // Billing address comes from the payment method data, not from the token
                                JSONObject info = paymentMethodData.getJSONObject("info");
                                // Both lookups throw on a missing key and end in the catch; the
                                // template sets billingAddressRequired, so the sheet is asked to
                                // supply the address.
                                JSONObject billingAddress = info != null ? info.getJSONObject("billingAddress") : null;
                                if (billingAddress != null) {
                                    JSONObject address = new JSONObject();
                                    // Each field is copied only when non-empty, and some are
                                    // renamed: locality becomes city, administrativeArea becomes
                                    // region, countryCode becomes country. For example, address2
                                    // "" is left out, while locality "Springfield" becomes city
                                    // "Springfield". A field absent from the response makes
                                    // getString throw, which skips the listener.
                                    if (!TextUtils.isEmpty(billingAddress.getString("address1"))) {
                                        address.put("address1", billingAddress.getString("address1"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("address2"))) {
                                        address.put("address2", billingAddress.getString("address2"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("address3"))) {
                                        address.put("address3", billingAddress.getString("address3"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("locality"))) {
                                        address.put("city", billingAddress.getString("locality"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("administrativeArea"))) {
                                        address.put("region", billingAddress.getString("administrativeArea"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("countryCode"))) {
                                        address.put("country", billingAddress.getString("countryCode"));
                                    }

                                    if (!TextUtils.isEmpty(billingAddress.getString("postalCode"))) {
                                        address.put("postalCode", billingAddress.getString("postalCode"));
                                    }

                                    // The token data gains {"billing": {"address": {...}, "name":
                                    // ...}}, with name present only when non-empty.
                                    JSONObject billing = new JSONObject();
                                    billing.put("address", address);
                                    if (!TextUtils.isEmpty(billingAddress.getString("name"))) {
                                        billing.put("name", billingAddress.getString("name"));
                                    }
                                    jsonObj.put("billing", billing);
                                }

                                // statusTag is always null on this path; amount and paymentMode
                                // are the values saved by the latest startPayment call.
                                listener.onGooglePayTokenRecieved(null, amount, paymentMode, jsonObj);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Cancellation and AutoResolveHelper errors end here without calling the
                    // listener.
                    case Activity.RESULT_CANCELED:
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        AutoResolveHelper.getStatusFromIntent(data);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Pays through the Stripe gateway with payment mode 0.
     */
    public void startPayment(Activity activity, PRCurrency currency, int amount) {
        // A null currency lets the longer overload pick one.
        startPayment(activity, currency, amount, 0, null);
    }

    public void startPayment(Activity activity, PRCurrency currency, int amount, int paymentMode, String gatewayMerchantId) {
        // Saved so onActivityResult can pass them to the listener with the token.
        this.amount = amount;
        this.paymentMode = paymentMode;

        // A null currency falls back to the signed-in user's default currency, or to USD when no
        // user is loaded.
        if (currency == null) {
            currency = AccountManager.getInstance().getUser() != null ?
                    AccountManager.getInstance().getUser().getDefaultCurrency() :
                    PRCurrency.USD;
        }

        PaymentDataRequest request = buildPaymentDataRequest(currency, amount, gatewayMerchantId);
        if (request != null) {
            // The result comes back through the activity's onActivityResult with
            // LOAD_PAYMENT_DATA_REQUEST_CODE, and the activity must pass it to this class's
            // onActivityResult.
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), activity, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
    }

    /**
     * totalPrice is turned into the $PRICE$ text by Utils.formatValueToDollars.
     */
    private PaymentDataRequest buildPaymentDataRequest(PRCurrency currency, long totalPrice, String gatewayMerchantId) {
        JSONObject gatewayParams = new JSONObject();
        try {
            // A null merchant id selects the Stripe gateway with the publishable key for the
            // currency. Any non-null id, even an empty one, selects the "firstdata" gateway with
            // that id.
            if (gatewayMerchantId == null) {
                gatewayParams.put("gateway", "stripe");
                gatewayParams.put("stripe:publishableKey", CalvaNorSDK.INSTANCE.getApiManager().getStripeKey(currency));
                gatewayParams.put("stripe:version", "5.1.0");
            } else {
                gatewayParams.put("gateway", "firstdata");
                gatewayParams.put("gatewayMerchantId", gatewayMerchantId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return PaymentDataRequest.fromJson(
                (""+PAYMENT_DATA_TEMPLATE)
                        .replace("$ENV$", "PRODUCTION")
                        .replace("$CURRENCY$", currency.code())
                        .replace("$PRICE$", Utils.formatValueToDollars(totalPrice, null))
                        .replace("$GATEWAY$", gatewayParams.toString())
        );
    }

    private PaymentMethodTokenizationParameters buildTokenizationParameters(PRCurrency currency, String gatewayMerchantId) {
        if (gatewayMerchantId == null) {
            return PaymentMethodTokenizationParameters.newBuilder()
                    .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                    .addParameter("gateway", "stripe")
                    .addParameter("stripe:publishableKey", CalvaNorSDK.INSTANCE.getApiManager().getStripeKey(currency))
                    .addParameter("stripe:version", "5.1.0")
                    .build();
        } else {
            return PaymentMethodTokenizationParameters.newBuilder()
                    .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                    .addParameter("gateway", "firstdata")
                    .addParameter("gatewayMerchantId", gatewayMerchantId)
                    .build();
        }
    }

    /**
     * Holds the result of the last completed readiness check; it reads false before init's check
     * finishes.
     */
    public boolean isGooglePayReady() {
        return googlePayReady;
    }

    private void checkReadyToPay() {
        // Asks for plain cards and tokenized cards, while the payment template allows only CARD.
        final IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder().addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD).addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD).build();

        paymentsClient.isReadyToPay(request).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    // Runs when the task completes, after init has returned, so isGooglePayReady
                    // can still be false right after init.
                    googlePayReady = task.getResult(ApiException.class);
                } catch (ApiException exception) {

                }

            }
        });
    }

    /**
     * tokenData is the JSON built in onActivityResult and can be null when the token text was not
     * JSON.
     */
    public interface GooglePayListener {
        void onGooglePayTokenRecieved(String statusTag, int amount, int paymentMode, JSONObject tokenData);
    }
}
