/*
 * Turns a Stripe card error code into a localised message taken from string resources. A
 * recognised code always wins over the supplied message. An empty or unknown code falls back to
 * the message, and if that is also empty, to the generic bad-format string. The incorrect number
 * and incorrect CVC codes reuse the strings for their invalid counterparts.
 */
package com.calvanor.calvanor.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.calvanor.calvanor.R;

public class StripeErrorCodes {

    /**
     * Codes are matched with case-sensitive equals, so "Invalid_Number" counts as unknown.
     */
    private final static String INVALID_NUMBER = "invalid_number";
    private final static String INCORRECT_NUMBER = "incorrect_number";
    private final static String INVALID_EXPIRY_MONTH = "invalid_expiry_month";
    private final static String INVALID_EXPIRY_YEAR = "invalid_expiry_year";
    private final static String INVALID_CVC = "invalid_cvc";
    private final static String INCORRECT_CVC = "incorrect_cvc";
    private final static String EXPIRED_CARD = "expired_card";
    private final static String CARD_DECLINED = "card_declined";
    private final static String BAD_MESSAGE_FORMAT_ERROR = "bad_message_format_error";

    public static String getErrorMessage(Context context, String errorCode, String message) {

        // E.g. code null with message "Network down" returns "Network down"; code "card_declined"
        // returns the declined string whatever the message.
        if (TextUtils.isEmpty(errorCode)) {
            return TextUtils.isEmpty(message) ?
                    context.getString(R.string.stripe_error_bad_message_format_error) :
                    message;
        } else if (errorCode.equals(INVALID_NUMBER)) {
            return context.getString(R.string.stripe_error_invalid_number);
        } else if (errorCode.equals(INCORRECT_NUMBER)) {
            return context.getString(R.string.stripe_error_invalid_number);
        } else if (errorCode.equals(INVALID_EXPIRY_MONTH)) {
            return context.getString(R.string.stripe_error_invalid_expiry_month);
        } else if (errorCode.equals(INVALID_EXPIRY_YEAR)) {
            return context.getString(R.string.stripe_error_invalid_expiry_year);
        } else if (errorCode.equals(INVALID_CVC)) {
            return context.getString(R.string.stripe_error_invalid_cvc);
        } else if (errorCode.equals(INCORRECT_CVC)) {
            return context.getString(R.string.stripe_error_invalid_cvc);
        } else if (errorCode.equals(EXPIRED_CARD)) {
            return context.getString(R.string.stripe_error_expired_card);
        } else if (errorCode.equals(CARD_DECLINED)) {
            return context.getString(R.string.stripe_error_card_declined);
        } else if (errorCode.equals(BAD_MESSAGE_FORMAT_ERROR)) {
            return context.getString(R.string.stripe_error_bad_message_format_error);
        }

        // An unknown code such as "processing_error" with an empty message gives the bad-format
        // string.
        return !TextUtils.isEmpty(message) ?
                message :
                context.getString(R.string.stripe_error_bad_message_format_error);
    }
}
