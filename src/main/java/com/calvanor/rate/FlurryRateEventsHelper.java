/*
 * Maps a rate-dialog event and its outcome to one analytics event name and logs it through
 * FlurryManager.
 */
package com.calvanor.rate;

import com.calvanor.flurry.FlurryEvents;
import com.calvanor.flurry.FlurryManager;

/**
 * Logs the rate dialog's outcomes under the EVENT_RATE_* analytics names.
 */
public class FlurryRateEventsHelper {

    public static void logRateEvent(RateCalvaNor.RateEvents event, RateCalvaNor.RateSubEvents subEvent) {
        // Only EVENT_RATE counts as rated; EVENT_DECLINE selects the declined name.
        boolean rated = subEvent == RateCalvaNor.RateSubEvents.EVENT_RATE;
        switch (event) {
            case EVENT_FUNDING:
                FlurryManager.logEvent(rated ? FlurryEvents.EVENT_RATE_ADD_FUNDS_RATED : FlurryEvents.EVENT_RATE_ADD_FUNDS_DECLINED);
                break;
            case EVENT_PURCHASE:
                FlurryManager.logEvent(rated ? FlurryEvents.EVENT_RATE_PURCHASE_RATED : FlurryEvents.EVENT_RATE_PURCHASE_DECLINED);
                break;
            // The sub-event is ignored here, so a failed dialog logs the same name whatever
            // outcome is passed.
            case EVENT_DIALOG_FAILED:
                FlurryManager.logEvent(FlurryEvents.EVENT_RATE_DIALOG_FAILED);
                break;
        }
    }
}
