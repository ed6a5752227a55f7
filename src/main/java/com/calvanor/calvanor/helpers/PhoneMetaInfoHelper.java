/*
 * Builds display strings describing the phone and the app. It finds the OS code name by reflecting
 * over the Build.VERSION_CODES constants, reads the app's version name and code from
 * PackageManager, and forms a device name from the manufacturer and model, capitalised by
 * toTitleCase.
 */
package com.calvanor.calvanor.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.calvanor.payrangesdk.helpers.PRLog;

import java.lang.reflect.Field;

public class PhoneMetaInfoHelper {

    private static final String TAG = "PhoneMetaInfoHelper";

    /**
     * Uppercases the first letter at the start and after any whitespace. Non-letters leave the
     * flag set, so "samsung 1st" becomes "Samsung 1St". A null or empty input is returned
     * unchanged.
     */
    private static String toTitleCase(String str) {

        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }

            phrase += c;
        }

        return phrase;
    }

    public static String getAndroidOSCodeName() {

        Field[] fields = Build.VERSION_CODES.class.getFields();
        String codeName = "Android";
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so the object argument is ignored. A field whose read
                // fails keeps -1 and can never match.
                fieldValue = field.getInt(new Object());
            } catch(IllegalArgumentException e) {
                if (PRLog.ENABLE_LOGS)
                PRLog.v(TAG," IllegalStateException in getAndroidOSCodeName " + e.getLocalizedMessage());
            } catch(IllegalAccessException e) {
                if (PRLog.ENABLE_LOGS)
                PRLog.v(TAG," IllegalAccessException in getAndroidOSCodeName " + e.getLocalizedMessage());
            } catch (NullPointerException e){
                if (PRLog.ENABLE_LOGS)
                PRLog.v(TAG," NullPointerException in getAndroidOSCodeName " + e.getLocalizedMessage());
            }
            // The first constant whose value equals the running API level gives the name, e.g. 28
            // gives "P". If nothing matches, "Android" is returned.
            if(fieldValue == Build.VERSION.SDK_INT){
                codeName = fieldName;
                break;
            }
        }
        return codeName;

    }

    public static String getAppVersion(Context context) {
        String appVersion;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Format is "versionName#versionCode", e.g. "2.1.0#45". The result is empty when the
            // package lookup fails.
            appVersion = pInfo.versionName + "#" + Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        return appVersion;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. A model that already starts with the manufacturer is used
        // alone so the name isn't doubled, e.g. "samsung SM-G" gives "Samsung SM-G".
        if (model.startsWith(manufacturer)) {
            return toTitleCase(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            return "HTC " + model;
        } else {
            return toTitleCase(manufacturer) + " " + model;
        }
    }
}
