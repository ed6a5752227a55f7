// Stand-in for the Tapjoy ads SDK (com.tapjoy), which can't be had here; ads are not rebuilt.
package com.tapjoy;

/**
 * A request succeeds with no content, so nothing is ever shown.
 */
public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        if (listener != null) {
            listener.onRequestSuccess(this);
        }
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
