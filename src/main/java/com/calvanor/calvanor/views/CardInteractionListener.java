/*
 * Callbacks from machine cards to their host, mostly keyed by device id, covering card taps and
 * closing, badges, scanning and camera permission, connecting and disconnecting, and offer and
 * credit choices.
 */
package com.calvanor.calvanor.views;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.enums.PRServiceType;

public interface CardInteractionListener {
    void onCloseSelectedCard();

    void onCardTap(PRDevice device);

    void handleOnScanClicked(long deviceId);

    void onCampusBadgeTap();

    void onEBTBadgeTap(final PRDevice device);

    void getCameraPermission(long deviceId);

    boolean onConnect(long deviceId, PRServiceType serviceType, PRServiceConfig serviceConfig);

    boolean onDisconnect(long deviceId);

    void setOfferId(long deviceId, String offerId);

    void setCreditHash(long deviceId, String hash);

}
