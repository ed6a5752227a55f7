/*
 * Tracks a time-limited pending scan offer per device and user. setPendingScanOffer stores an
 * absolute expiry time and the offer details in shared preferences and posts a delayed handler
 * message keyed by device; when the message fires, the listener gets onScanExpired.
 * hasPendingScanOffers treats a queued message as pending, and otherwise re-arms the timer from a
 * stored expiry that is still in the future. clearPendingScanOffer cancels the message, deletes
 * both stored keys and notifies the listener at once. The helper also keeps the offer and a flag
 * recorded when a transaction becomes deferred.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRPublicConfig;

import java.lang.ref.WeakReference;

public class ScanOfferHelper {

    public interface ScanOfferListener {

        void onScanExpired(long deviceId);
    }

    private final Activity activity;
    private final Handler handler;

    private boolean txnUploadFailed;
    private PROffer selectedOffer;

    private ScanOfferListener listener;

    private void setTxnUploadFailed(boolean txnUploadFailed) {
        this.txnUploadFailed = txnUploadFailed;
    }

    private void setSelectedOffer(PROffer selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    public boolean didTxnUploadFailed() {
        return txnUploadFailed;
    }

    public PROffer getSelectedOffer() {
        return selectedOffer;
    }

    public ScanOfferHelper(Activity activity) {

        this.activity = activity;
        // The handler binds to the constructing thread's Looper, so the helper must be created on
        // a thread that has one, such as the main thread.
        this.handler = new IncomingHandler(this);
    }

    private int getScanTimeMillis() {

        // The configured scan time is in seconds, e.g. 120 becomes 120000 ms. A missing or
        // non-positive value falls back to 300000 ms, five minutes.
        PRPublicConfig config = AccountManager.getInstance().getPublicConfig();
        if (config != null && config.getScanTime() > 0) {
            return config.getScanTime() * 1000;
        }

        return 5 * 60 * 1000;
    }

    public void setPendingScanOffer(long deviceId, String userId, PROffer offer)
    {
        // Cancels any earlier timer first so each device has at most one queued expiry message.
        handler.removeMessages(requestCodeFor(deviceId));

        Utils.setSharedPrefLong(activity, "TapToScan" + deviceId+ userId,
                System.currentTimeMillis() + this.getScanTimeMillis());
        if(offer != null) {
            // Stored as "id:amount:currency", the layout getPendingScanOffer splits on ':'.
            Utils.setSharedPrefString(activity, "TapToScanOfferDetails" + deviceId+ userId,
                    offer.getId() + ":" + offer.getOfferAmount() + ":" + offer.getCurrency());
        }
        handler.sendEmptyMessageDelayed(requestCodeFor(deviceId), this.getScanTimeMillis());

    }

    public void setTxnBecameDeferred(PROffer selectedOffer) {
        setSelectedOffer(selectedOffer);
        // The flag is true only when an offer is given, so passing null clears both values.
        setTxnUploadFailed(selectedOffer != null);
    }


    public void clearPendingScanOffer(long deviceId, String userId)
    {
        handler.removeMessages(requestCodeFor(deviceId));

        Utils.setSharedPrefLongCommit(activity, "TapToScan" + deviceId+ userId, 0L);
        Utils.deleteSharedPreferenceforKey(activity, "TapToScan" + deviceId+ userId);
        Utils.deleteSharedPreferenceforKey(activity, "TapToScanOfferDetails" + deviceId+ userId);
        // The listener gets the same callback here as on timer expiry, even though nothing
        // expired.
        if(listener != null) {
            listener.onScanExpired(deviceId);
        }

    }

    private int requestCodeFor(long deviceId) {

        // Device ids below Integer.MAX_VALUE become the message code unchanged, e.g. 42 gives 42.
        // Larger ids all map to 0, so they share one timer and expire as device 0.
        return deviceId < Integer.MAX_VALUE ? Integer.valueOf(String.valueOf(deviceId)) : 0;
    }

    public void setScanOfferListener(ScanOfferListener listener) {
        this.listener = listener;
    }

    /**
     * The handler is static and holds the helper only weakly, so a queued delayed message does not
     * keep the helper reachable.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<ScanOfferHelper> helperRef;

        IncomingHandler(ScanOfferHelper helper) {
            this.helperRef = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScanOfferHelper thiz = helperRef.get();
            if (thiz != null && thiz.listener != null && msg != null) {
                // The device id reported back is msg.what, the int request code, not the original
                // long.
                thiz.listener.onScanExpired((long) msg.what);
            }
        }
    }

    private static final String SEPARATOR = ":";

    public PROffer getPendingScanOffer(long deviceID) {

        PRId userId = AccountManager.getInstance().getUser();
        PROffer offer = null;
        if(userId != null)
        {
            String offerData = Utils.getSharedPrefString(activity,
                    "TapToScanOfferDetails" + deviceID+ userId.getId());


            if (offerData != null) {

                String[] offerArr = offerData.split(SEPARATOR);
                // An entry is decoded only if it has at least three parts, e.g. "abc:150:USD"
                // gives id "abc", amount 150 and currency "USD". Otherwise null is returned, as it
                // is when there is no user or no stored entry.
                if(offerArr.length > 2 ) {
                    offer = new PROffer(offerArr[0]);
                    offer.setOfferAmount(offerArr[1] != null ? Integer.parseInt(offerArr[1]):0L);
                    offer.setCurrency(PRCurrency.createWithCode(offerArr[2]));
                }
            }

        }

        return offer;

    }

    public boolean hasPendingScanOffers(long deviceID) {

        PRId userId = AccountManager.getInstance().getUser();

        // Guest sessions and signed-out users always report no pending offer.
        if(userId != null && !AccountManager.getInstance().isGuestSession()) {


            long mTimeToScan = Utils.getSharedPrefLong(activity, "TapToScan" + deviceID+ userId.getId());
            boolean hasPending = handler.hasMessages(requestCodeFor(deviceID));

            if (hasPending) {
                return true;
            }
            // With no queued message, as after a new helper is created, a future expiry re-arms
            // the timer for the time left, e.g. expiry 1000090000 at now 1000000000 gives a 90000
            // ms delay.
            if (System.currentTimeMillis() < mTimeToScan) {

                handler.sendEmptyMessageDelayed(requestCodeFor(deviceID), mTimeToScan
                        - System.currentTimeMillis());
                return true;
            }
        }
        return false;
    }
}
