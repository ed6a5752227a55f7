/*
 * Persists the signed-in account in shared preferences through Utils: the sign-in type, the email
 * and an auth token, plus a separate biometric token with its own enabled flag. saveAuthInfo and
 * clearAuthInfo write or wipe the main entries together, and both delete any stored password. The
 * biometric entries are written only by setBioMetricAuth and removed only by clearBioMetricToken.
 * Each token is kept as three entries (string, created, expiry) and is rebuilt on read only when
 * its string entry is non-empty.
 */
package com.calvanor.calvanor;

import android.content.Context;
import android.text.TextUtils;

import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PRAuthToken;

public class AccountStorage {

    private static final String EMAIL_KEY = "CalvaNorSharedPref.Email";
    private static final String PASSWORD_KEY = "CalvaNorSharedPref.Password";
    private static final String AUTH_TOKEN_KEY = "CalvaNorSharedPref.AuthTokenString";
    private static final String AUTH_TOKEN_CREATED_KEY = "CalvaNorSharedPref.AuthTokenCreated";
    private static final String AUTH_TOKEN_EXPIRY_KEY = "CalvaNorSharedPref.AuthTokenExpiry";
    /**
     * Package-visible, unlike the other keys, so other classes in this package can read or write
     * the biometric flag directly.
     */
    static final String BIOMETRIC_ENABLED_KEY = "CalvaNorSharedPref.BioMetricAuthEnabled";
    private static final String BIOMETRIC_TOKEN_KEY = "CalvaNorSharedPref.BioMetricAuthTokenString";
    private static final String BIOMETRIC_TOKEN_CREATED_KEY = "CalvaNorSharedPref.BioMetricAuthTokenCreated";
    private static final String BIOMETRIC_TOKEN_EXPIRY_KEY = "CalvaNorSharedPref.BioMetricAuthTokenExpiry";
    private static final String BIOMETRIC_EMAIL_KEY = "CalvaNorSharedPref.BioMetricAuthEmail";
    private static final String AUTH_NTYPE_KEY = "CalvaNorSharedPref.AuthNType";

    /**
     * Removes the three biometric token entries. The enabled flag is set to false only when
     * disable is true, so passing false drops the token but leaves biometric sign-in marked as
     * enabled.
     */
    static void clearBioMetricToken(Context context, boolean disable) {
        Utils.deleteSharedPreferenceforKey(context, BIOMETRIC_TOKEN_KEY);
        Utils.deleteSharedPreferenceforKey(context, BIOMETRIC_TOKEN_CREATED_KEY);
        Utils.deleteSharedPreferenceforKey(context, BIOMETRIC_TOKEN_EXPIRY_KEY);
        if (disable) {
            Utils.setSharedPrefBool(context, BIOMETRIC_ENABLED_KEY, false);
        }
    }

    static PRAuthNType getAuthNType(Context context) {
        // Maps the stored handle back to a type; what comes back for the empty string stored by
        // clearAuthInfo depends on PRAuthNType.getAuthNType.
        return PRAuthNType.getAuthNType(Utils.getSharedPrefString(context, AUTH_NTYPE_KEY));
    }

    public static void clearAuthInfo(Context context) {
        // The type and email keys are overwritten with empty strings rather than deleted, while
        // the token entries are deleted.
        setAuthNType(context, null);
        setEmail(context, "");
        setAuthToken(context, null);
        clearPassword(context);
    }

    private static void setAuthToken(Context context, PRAuthToken authToken) {
        // A null token deletes all three entries, so getSavedAuthToken returns null afterwards.
        if (authToken != null) {
            Utils.setSharedPrefString(context, AUTH_TOKEN_KEY, authToken.getTokenString());
            Utils.setSharedPrefLong(context, AUTH_TOKEN_CREATED_KEY, authToken.getCreated());
            Utils.setSharedPrefLong(context, AUTH_TOKEN_EXPIRY_KEY, authToken.getExpiry());
        } else {
            Utils.deleteSharedPreferenceforKey(context, AUTH_TOKEN_KEY);
            Utils.deleteSharedPreferenceforKey(context, AUTH_TOKEN_CREATED_KEY);
            Utils.deleteSharedPreferenceforKey(context, AUTH_TOKEN_EXPIRY_KEY);
        }
    }


    static void setBioMetricAuth(Context context, PRAuthNType auth, PRAuthToken token) {
        // Only an email sign-in with a token enables biometric auth. Any other type or a null
        // token writes nothing, including the flag, so an earlier biometric token stays as it was.
        if (PRAuthNType.EMAIL.equals(auth) && token != null) {
            Utils.setSharedPrefBool(context, BIOMETRIC_ENABLED_KEY, true);
            Utils.setSharedPrefString(context, BIOMETRIC_TOKEN_KEY, token.getTokenString());
            Utils.setSharedPrefLong(context, BIOMETRIC_TOKEN_CREATED_KEY, token.getCreated());
            Utils.setSharedPrefLong(context, BIOMETRIC_TOKEN_EXPIRY_KEY, token.getExpiry());
        }
    }

    public static PRAuthToken getSavedAuthToken(Context context) {
        String tokenString = Utils.getSharedPrefString(context, AUTH_TOKEN_KEY);
        // TextUtils.isEmpty treats null and "" alike, so a missing string means no token; created
        // and expiry are read only when the string exists.
        if (!TextUtils.isEmpty(tokenString)) {
            return new PRAuthToken(tokenString, Utils.getSharedPrefLong(context, AUTH_TOKEN_CREATED_KEY),
                    Utils.getSharedPrefLong(context, AUTH_TOKEN_EXPIRY_KEY));
        }
        return null;
    }

    public static PRAuthToken getSavedBioMetricAuthToken(Context context) {
        String tokenString = Utils.getSharedPrefString(context, BIOMETRIC_TOKEN_KEY);
        if (!TextUtils.isEmpty(tokenString)) {
            return new PRAuthToken(tokenString, Utils.getSharedPrefLong(context, BIOMETRIC_TOKEN_CREATED_KEY),
                    Utils.getSharedPrefLong(context, BIOMETRIC_TOKEN_EXPIRY_KEY));
        }
        return null;
    }

    /**
     * Overwrites every main-account entry in one call: a null authnType stores an empty handle,
     * and a null token deletes the token entries.
     */
    public static void saveAuthInfo(Context context, PRAuthNType authnType, String email, PRAuthToken authToken) {
        setAuthNType(context, authnType);
        setEmail(context, email);
        setAuthToken(context, authToken);
        clearPassword(context);
    }

    private static void clearPassword(Context context) {
        Utils.deleteSharedPreferenceforKey(context, PASSWORD_KEY);
    }

    private static void setAuthNType(Context context, PRAuthNType authNType) {
        // Null becomes the empty string, so this key holds a string after both save and clear.
        Utils.setSharedPrefString(context, AUTH_NTYPE_KEY, authNType != null ? authNType.handle() : "");
    }

    private static void setEmail(Context context, String email) {
        Utils.setSharedPrefString(context, EMAIL_KEY, email);
    }

    /**
     * Returns the empty string after clearAuthInfo, because that call stores "" instead of
     * removing the key.
     */
    public static String getUserEmailAddress(Context context) {
        return Utils.getSharedPrefString(context, EMAIL_KEY);
    }
}
