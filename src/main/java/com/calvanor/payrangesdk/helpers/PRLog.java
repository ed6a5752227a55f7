/*
 * Static pass-throughs to android.util.Log, one per level, that wrap each message in
 * String.valueOf so a null message is logged as the text "null".
 */
package com.calvanor.payrangesdk.helpers;

import android.util.Log;

/**
 * Logging of the SDK and the app; callers check ENABLE_LOGS first.
 */
public class PRLog {

    /**
     * Mutable and off by default; no method here reads it, so every call logs.
     */
    public static boolean ENABLE_LOGS = false;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
