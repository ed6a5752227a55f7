// Stand-in for the Tapjoy ads SDK (com.tapjoy), which can't be had here; ads are not rebuilt.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/**
 * Connects at once and offers no ad content.
 */
public class Tapjoy {
    private static boolean connected;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    /**
     * Marks connected and reports success at once, whatever the key or network, unlike Tapjoy,
     * which connects asynchronously and can report failure.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        connected = true;
        if (listener != null) {
            listener.onConnectSuccess();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
        if (listener != null) {
            listener.onSetUserIDSuccess();
        }
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
