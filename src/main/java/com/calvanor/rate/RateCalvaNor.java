/*
 * Keeps purchase and product-scan counters in shared preferences and decides when to show a
 * one-time rating prompt. showRateDialog returns early once an answer is stored or while purchases
 * are below the threshold. When the activity is finishing, it logs a failure instead of showing
 * anything. Otherwise it shows a confirm dialog, and any dismissal stores the answered flag.
 */
package com.calvanor.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.helpers.Utils;

/**
 * Counts purchases and product scans, and asks the user once to rate the app in the store:
 * after a funding, or after a run of successful purchases.
 */
public class RateCalvaNor {

    public enum RateEvents {
        EVENT_FUNDING,
        EVENT_PURCHASE,
        EVENT_DIALOG_FAILED
    }

    public enum RateSubEvents {
        EVENT_RATE,
        EVENT_DECLINE
    }

    private static final String PURCHASE_COUNT_KEY = "RATE_PURCHASE_COUNT";
    private static final String PRODUCT_SCAN_COUNT_KEY = "RATE_PRODUCT_SCAN_COUNT";
    private static final String RATE_ANSWERED_KEY = "RATE_DIALOG_ANSWERED";
    /**
     * A purchase prompt needs the stored count to reach 3. At counts 0, 1 or 2, showRateDialog
     * returns without showing anything.
     */
    private static final long PURCHASES_BEFORE_ASKING = 3;

    /**
     * The holder class creates the single instance on the first getInstance call. The JVM
     * initializes a class only once, so this stays thread-safe without locking.
     */
    private static class Holder {
        static final RateCalvaNor INSTANCE = new RateCalvaNor();
    }

    public static RateCalvaNor getInstance() {
        return Holder.INSTANCE;
    }

    public long getPurchaseCount(Context context) {
        return Utils.getSharedPrefLong(context, PURCHASE_COUNT_KEY);
    }

    public void incrementPurchaseCount(Context context) {
        // Reads the stored count and writes it back plus one. For example, 2 becomes 3, which is
        // the first value that lets a purchase prompt show.
        Utils.setSharedPrefLong(context, PURCHASE_COUNT_KEY, getPurchaseCount(context) + 1);
    }

    public void resetPurchaseCount(Context context) {
        Utils.setSharedPrefLong(context, PURCHASE_COUNT_KEY, 0);
    }

    public void incrementProductScanCount(Context context) {
        Utils.setSharedPrefLong(context, PRODUCT_SCAN_COUNT_KEY, Utils.getSharedPrefLong(context, PRODUCT_SCAN_COUNT_KEY) + 1);
    }

    public void resetProductScanCount(Context context) {
        Utils.setSharedPrefLong(context, PRODUCT_SCAN_COUNT_KEY, 0);
    }

    /**
     * Does nothing once the user has answered, or for a purchase before the run is long enough.
     */
    public void showRateDialog(final RateEvents event, final Activity activity) {
        // Only EVENT_PURCHASE waits for the threshold. A funding event shows the dialog at once if
        // the user has never answered.
        if (Utils.getSharedPrefBool(activity, RATE_ANSWERED_KEY, false)
                || (event == RateEvents.EVENT_PURCHASE && getPurchaseCount(activity) < PURCHASES_BEFORE_ASKING)) {
            return;
        }
        // A finishing activity cannot host the dialog, so the attempt is logged as failed. The
        // sub-event passed is unused by the helper in this case.
        if (activity.isFinishing()) {
            FlurryRateEventsHelper.logRateEvent(RateEvents.EVENT_DIALOG_FAILED, RateSubEvents.EVENT_RATE);
            return;
        }
        new ConfirmDialog(activity, R.string.rate_app_title, R.string.rate_app_message,
                R.string.rate_app_rate, R.string.rate_app_no_thanks, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                // The flag is stored before the result is checked, so declining also stops all
                // later prompts.
                Utils.setSharedPrefBool(activity, RATE_ANSWERED_KEY, true);
                if (result == CalvaNorDialog.Result.DONE) {
                    FlurryRateEventsHelper.logRateEvent(event, RateSubEvents.EVENT_RATE);
                    openStorePage(activity);
                } else {
                    FlurryRateEventsHelper.logRateEvent(event, RateSubEvents.EVENT_DECLINE);
                }
            }
        }).show();
    }

    private void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme opens the store app. If no app handles it,
            // ActivityNotFoundException falls through to the web page for the same package.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
