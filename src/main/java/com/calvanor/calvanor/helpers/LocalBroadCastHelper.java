/*
 * Builds an Intent for each app event, with its action and extras, and delivers it through
 * LocalBroadcastManager, so only receivers registered in this process see it. Every method ends in
 * the shared send helper.
 */
package com.calvanor.calvanor.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the app's in-process broadcasts. The action names are the ones the receivers in the
 * activities filter on.
 */
public class LocalBroadCastHelper {

    /**
     * Amount and balance travel as the strings given; the receiver reads them back with the same
     * Utils keys.
     */
    public static void sendLocalBroadcastUpdateFunds(Context context, String amount, String balance,
                                                     boolean hasUserFundedBefore, String uiTrigger,
                                                     String sourceActivity) {
        Intent intent = new Intent(Utils.BROADCAST_MESSAGE_FUNDS_UPDATE);
        intent.putExtra(Utils.MESSAGE_FUNDS_UPDATE_INCREASE_BY_VALUE, amount);
        intent.putExtra(Utils.MESSAGE_FUNDS_UPDATE_NEW_VALUE, balance);
        intent.putExtra(Utils.MESSAGE_FUNDS_HAS_USER_FUNDED_BEFORE, hasUserFundedBefore);
        intent.putExtra(Utils.MESSAGE_FUNDS_UI_TRIGGER, uiTrigger);
        intent.putExtra(Utils.MESSAGE_FUNDS_SOURCE_ACTVITIY, sourceActivity);
        send(context, intent);
    }

    public static void sendLocalBroadcastUpdateFundsIndication(Context context) {
        // Some actions are literal strings and others are Utils constants. A receiver must
        // register with exactly the same string, or it is never called.
        send(context, new Intent("FUNDS_UPDATE_INDICATION"));
    }

    public static void sendLocalBroadcastAddFundsAmountChanged(Context context, int amount) {
        Intent intent = new Intent("ADD_FUNDS_AMOUNT_CHANGED");
        // Extra keys here are literals too, so renaming one means changing the receiver's read as
        // well.
        intent.putExtra("amount", amount);
        send(context, intent);
    }

    public static void sendLocalBroadcastPaymentMethodChanged(Context context, int fundingMethod) {
        Intent intent = new Intent("PAYMENT_METHOD_CHANGED");
        intent.putExtra("fundingMethod", fundingMethod);
        send(context, intent);
    }

    public static void sendLocalBroadcastPublicConfigLoaded(Context context) {
        send(context, new Intent(Utils.BROADCAST_MESSAGE_PUBLIC_CONFIG_LOADED));
    }

    public static void sendLocalBroadcastCheckUserAlerts(Context context) {
        send(context, new Intent(Utils.BROADCAST_CHECK_ALERT_MESSAGE));
    }

    public static void sendLocalBroadcastOperatorSettingsChanged(Context context) {
        send(context, new Intent(Utils.BROADCAST_OPERATOR_SETTINGS_CHANGED));
    }

    public static void sendLocalBroadcastFinishActivity(Context context, int activityId) {
        Intent intent = new Intent("FINISH_ACTIVITY");
        intent.putExtra("activityId", activityId);
        send(context, intent);
    }

    public static void sendLocalBroadcastSignOut(Context context, int reason) {
        Intent intent = new Intent("SIGNOUT");
        intent.putExtra("reason", reason);
        send(context, intent);
    }

    public static void notifyToEnableTouchId(Context context) {
        send(context, new Intent("BROADCAST_CHECK_TOUCH_ID"));
    }

    /**
     * LocalBroadcastManager.sendBroadcast queues the intent and returns at once. Receivers run
     * later on the main thread, not inside this call.
     */
    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
