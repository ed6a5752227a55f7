package com.calvanor.payrangesdk.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvanor.payrangesdk.enums.PRConnectionEvent;

import java.util.List;

public class Helper {

    /**
     * Keeps the digits of phone and puts "+" and the country code in front unless the number
     * already starts with the code and is longer than a national number. An empty number stays
     * empty.
     */
    public static String formatPhoneNumber(String phone, int countryCode) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return digits;
        }
        String code = String.valueOf(countryCode);
        if (digits.startsWith(code) && digits.length() > 10) {
            return "+" + digits;
        }
        return "+" + code + digits;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the event keeps the machine card connected (connecting or connected).
     */
    public static boolean isCardConnected(PRConnectionEvent event) {
        return event == PRConnectionEvent.CONNECTING || event == PRConnectionEvent.CONNECTION_SUCCESS;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
