/*
 * Static helpers that many screens share. One private preferences file backs typed getters and
 * setters, and most of them do nothing or return a default when the context is null. Money amounts
 * arrive as integer minor units and are formatted as strings. Deep links, QR contents, JWT
 * payloads and push JSON are parsed into plain values, and SDK devices are classified by category.
 * Some state lives in statics shared across calls: the cached Android ID, two reused Toast objects
 * and the currency last set through setCurrencyFromBottomBarUpdate. The per-user machine list is
 * stored as "id,timestamp" strings, read and filtered by getMyMachinesList, then written back by
 * setMyUpdatedMachinesList.
 */
package com.calvanor.calvanor.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.rate.RateCalvaNor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * This class defines utility constants and methods.
 */
public class Utils {
    public static final int FUNDING_METHOD_CARD = 0;
    public static final int FUNDING_METHOD_GOOGLE_PAY = 1;
    public static final int FUNDING_METHOD_BANK_ACCOUNT = 2;

    public static final String CARD_LAYOUT_LAST_USED = "CARD_LAYOUT_LAST_USED";
    public static final String IS_TIPS_CARD_SELECTED = "IS_TIPS_CARD_SELECTED";

    public static final String EXTRA_UI_TRIGGER = "uiTrigger";
    public static final String EXTRA_FUNDING_SOURCE_ACTIVITY = "FUNDING_SOURCE_ACTIVITY";

    public static final String MESSAGE_FUNDS_UI_TRIGGER = "ADD_FUNDS_UI_TRIGGER";
    public static final String MESSAGE_FUNDS_SOURCE_ACTVITIY = "MESSAGE_FUNDS_SOURCE_ACTVITIY";
    public static final String MESSAGE_FUNDS_HAS_USER_FUNDED_BEFORE = "MESSAGE_FUNDS_HAS_USER_FUNDED_BEFORE";

    public static final String MESSAGE_FUNDS_UPDATE_INCREASE_BY_VALUE = "OLD";
    public static final String MESSAGE_FUNDS_UPDATE_NEW_VALUE = "NEW";

    /**
     * The one-argument getSharedPrefInt returns this when the key is absent, so callers cannot
     * tell a stored -1 from a missing key.
     */
    private static final int defaultSharedPrefInt = -1;
    private static final String deviceSuspendedKey = "DeviceSuspended";
    private static final String spidKey = "spid";

    public static final String ACTIVITY = "activity";
    public static final String BOTTOM_BAR = "bb";

    /**
     * Every preference helper in this class opens this one file in MODE_PRIVATE, so all key
     * constants here share a single namespace and must not collide.
     */
    private static final String prefsFileName = "CalvaNorSharedPreferences";

    // Last logged in user type
    public static final String LAST_LOGGED_IN_TYPE = "last_logged_in_type";
    public static final String LAST_LOGGED_IN_IS_FB = "fb";
    public static final String LAST_LOGGED_IN_IS_GPLUS = "gplus";
    public static final String LAST_LOGGED_IN_IS_APPLE = "apple";
    public static final String LAST_LOGGED_IN_IS_EMAIL = "EMAIL";
    public static final String LAST_LOGGED_IN_IS_PHONE = "PHONE";

    // Logged in user email
    public static final String PAYR_LAST_LOGGED_EMAIL = "payr_last_logged_email";

    // User contact details
    public static final String PAYR_UNVERIFIED_PHONE = "payr_unverified_phone";
    public static final String PAYR_VERIFIED_PHONE_FROM_POLL = "payr_verified_phone_from_poll";


    public static final String FUNDING_METHOD_PREFERENCE = "PAYMENT_METHOD_PREFERENCE";

    // Settings
    public static final String TOUCH_ID_SETTING = "TOUCH_ID_SETTING";
    public static final String PLAY_SETTING = "PLAY_SETTING";

    public static final String USER_BLE_MANAGEMENT_ENABLED = "USER_BLE_MANAGEMENT_ENABLED";
    public static final String USE_UI_THREAD_FOR_BLE = "USE_UI_THREAD_FOR_BLE";

    // My Machines storing key
    private static final String myMachinesListPrefix = "MY_MACHINES_LIST_";

    public static final String DEFAULT_CURRENCY_CHANGED = "default_currency_changed";

    // Tutorial Related
    public static final int TUTORIAL_SELECT_MACHINE = 1;
    public static final String TUTORIAL_SELECT_MACHINE_SHOWN = "tutorial_select_machine_shown";

    public static final int TUTORIAL_SWIPE_UP_AFTER_MOBILE_VERIFICATION = 2;
    public static final String TUTORIAL_SWIPE_UP_AFTER_MOBILE_VERIFICATION_SHOWN = "tutorial_swipe_up_after_mobile_verification_shown";

    public static final int TUTORIAL_FUND_AFTER_PR_CREDIT = 3;
    public static final String TUTORIAL_FUND_AFTER_PR_CREDIT_SHOWN = "tutorial_fund_after_pr_credit_shown";

    public static final int TUTORIAL_AFTER_SIGNUP_1 = 4;
    public static final String TUTORIAL_AFTER_SIGNUP_1_SHOWN = "tutorial_after_signup_1_shown";

    public static final int TUTORIAL_AFTER_SIGNUP_2 = 5;
    public static final String TUTORIAL_AFTER_SIGNUP_2_SHOWN = "tutorial_after_signup_2_shown";

    // Flurry events related
    public static final String CALVANOR_TAP_TO_SCAN = "TapToScan";
    public static final String CALVANOR_TAP_TO_SCAN_OFFER_DETAILS = "TapToScanOfferDetails";
    public static final String DEVICE_FOUND_EVENT_THROWN = "device_found_flurry_event_thrown";
    public static final String DEVICE_FOUND_EVENT_AFTER_REGISTER_THROWN = "device_found_flurry_event_after_register_thrown";
    public static final String USER_CHOSE_RELOAD_AMOUNT = "user_chose_relaod_amount";
    public static final String USER_INTERACTED_WITH_SERVICE_BUTTON = "user_interacted_with_service_button";

    //Notification related constants
    public static final String PUSH_NOTIFICATION_DATA = "push_notification_data";
    public static final String PUSH_NOTIFICATION_URL = "push_notification_url";
    public static final String PUSH_NOTIFICATION_URL_TEXT = "push_notification_urlLinkText";
    public static final String PUSH_NOTIFICATION_MESSAGE = "push_notification_message";
    public static final String PUSH_NOTIFICATION_HIDE_POPUP = "push_notification_hidepopup";

    // Device Manager related records
    public static final String ARC_SETUP_PENDING = "ARC_SETUP_PENDING";
    public static final String ARC_DEVICE_SEEN = "ARC_DEVICE_SEEN";

    public static final String SHOW_BADGE_TILL = "SHOW_BADGE_TILL_V2_";
    public static final String SAW_DISCOVER_TAB = "DISCOVER_TAB_VERSION_";

    public static final String INFO_MESSAGE_ID_SELECT_ON_MACHINE_PROMPT_ = "INFO_MESSAGE_ID_SELECT_ON_MACHINE_PROMPT_";
    public static final String SHOW_OPERATOR_MODE = "show_operator_mode";
    public static final String OPERATOR_MODE_INFO_MSG_SHOWN = "operator_mode_info_shown";

    public static final String CONVENIENCE_FEE_AGREED_BY_ = "CONVENIENCE_FEE_AGREED_BY_";
    public static final String USED_TL_FEATURE = "USED_TL_FEATURE_";
    public static final String ENABLE_BIOMETRIC_LOGIN_ASKED = "ENABLE_BIOMETRIC_LOGIN_ASKED";
    public static final int ZERO = 0;

    public static final String LAST_FUNDING_CURRENCY_CODE = "last_funding_currency_code";


    // Broadcast related message
    public static final String BROADCAST_MESSAGE_FUNDS_UPDATE = "FUNDS_UPDATE";
    public static final String BROADCAST_BLUETOOTH_SHUTTING_DOWN = "BLUETOOTH_SHUTTING_DOWN";
    public static final String BROADCAST_PUSH_NOTIFICATION = "BROADCAST_PUSH_NOTIFICATION";
    public static final String BROADCAST_OPERATOR_SETTINGS_CHANGED = "OPERATOR_SETTINGS_CHANGED";
    public static final String BROADCAST_MESSAGE_PUBLIC_CONFIG_LOADED = "BROADCAST_MESSAGE_PUBLIC_CONFIG_LOADED";
    public static final String BROADCAST_CHECK_ALERT_MESSAGE = "BROADCAST_CHECK_ALERT_MESSAGE";

    //Broadcast service related
    public static final String PUSH_NOTIFICATION_SERVICE = "PUSH_NOTIFICATION_SERVICE";

    //User registered at time
    public static final String USER_REGISTERED_AT = "user_registered_at";

    //constants related to funds
    public static final int AUTO_RELOAD_AMOUNT = 1000;
    public static final int AUTO_RELOAD_MIN_BALANCE = 200;
    public static final int MINUS_ONE = -1;


    // Selected currency by user in funding UIs
    public static final String USER_SELECTED_CURRENCY = "USER_SELECTED_CURRENCY_";
    public static final String USER_BALANCE_USD_ = "USER_BALANCE_USD_";
    public static final String USER_BALANCE_CAD_ = "USER_BALANCE_CAD_";

    /**
     * The first showToast call creates this with the context it was given, and later calls reuse
     * it by changing only text, duration and gravity. A new message therefore replaces the one on
     * screen instead of queueing behind it; normalToast below works the same way for
     * showNormalToast.
     */
    private static Toast shortToast;

    // Normal length Toast
    private static Toast normalToast;

    //Flurry key elements
    private static final String flurryProductionKey = "YOUR_FLURRY_PRODUCTION_KEY";
    private static final String flurryDevelopmentKey = "YOUR_FLURRY_DEVELOPMENT_KEY";

    /**
     * The separator is a single character. getCommaSeparatedStringsWithQuotes depends on that when
     * it deletes exactly one trailing character, and stored machine entries are split on it.
     */
    private static final String listSeparator = ",";

    //Environment Types
    private static final String environmentDevelopment = "DEVELOPMENT";
    private static final String environmentStaging = "STAGING";
    private static final String environmentPreProduction = "PRE_PRODUCTION";
    private static final String environmentProduction = "PRODUCTION";

    /**
     * shouldOpenInChromeTab, shouldOpenInPopupWebView and isFlowCompletionUrl match these arrays
     * by plain indexOf, so a pattern matches anywhere in the URL, including inside its query
     * string.
     */
    private static final String[] chromeTabUrlPatterns = new String[]{"cdn.plaid.com"};
    private static final String[] popupWebViewUrlPatterns = new String[]{"/oauth/authorize", "cdn.plaid.com"};
    private static final String[] flowCompletionUrls = new String[]{"/oauth/callback", "/oauth.html"};

    /**
     * Most of the methods in this class are self-descriptive.
     */

    private static String androidIdCache = null;

    /**
     * Walks the view tree depth-first, setting each parent before recursing into its children, so
     * every descendant of a ViewGroup ends in the same enabled state.
     */
    private static void setViewTreeEnabled (View view, boolean enabled) {
        view.setEnabled (enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount (); i++) {
                setViewTreeEnabled (viewGroup.getChildAt (i), enabled);
            }
        }
    }

    private static String extractCustomUrlParam (String url, String paramName) {
        String value = null;
        if (!TextUtils.isEmpty (url)) {
            String urlWithParams = null;
            int start = url.indexOf ("/download");
            if (start > -1) {
                // Skip "/download" and the separator that follows it
                urlWithParams = url.substring(start + "/download".length() + 1);
            } else {
                start = url.indexOf ("payr://");
                urlWithParams = url.substring(start + "payr://".length());
            }

            // Removing "appurl=" and turning every slash into "=" lets path-style segments parse
            // like query pairs, so "spid/42" becomes "spid=42". A value that itself contains a
            // slash is cut at that point.
            urlWithParams = urlWithParams.replaceAll("appurl=", "");
            urlWithParams = urlWithParams.replaceAll("/", "=");

            String[] params = urlWithParams.split ("&");
            String[] temp = null;
            for (int i=0; i< params.length; i++) {
                // Only the text between the first and second "=" is kept as the value. A key with
                // no value is skipped because of the length check, and the first matching pair
                // wins.
                temp = params [i].split ("=");
                if (temp [0].equals(paramName) && temp.length > 1) {
                    value = temp[1];
                    break;
                }
            }
        }
        return (value);
    }

    private static String decodeBase64Utf8 (String data) throws UnsupportedEncodingException {
        // URL_SAFE decoding expects the '-' and '_' alphabet. Base64.decode throws
        // IllegalArgumentException on malformed input, and decodeJWT catches it.
        byte[] d1 = Base64.decode (data, Base64.URL_SAFE);
        String d2 = new String (d1, "UTF-8");
        return (d2);
    }

    /**
     * Signs the user out, maps the reason code to a small screen-type number and opens
     * CalvanorActivity with that type and the email as extras.
     */
    public static void decideDialogToShowforReasonCode(int reasonCode, String email, Context context) {
        // Sign-out happens first and for every code, including codes the switch does not list.
        AccountManager.getInstance().signOut("status_suspended");

        // Declared as a byte, so putExtra stores a byte extra and the receiving activity must read
        // it with a byte getter. Codes the switch does not list leave it at 0.
        byte type = 0;
        switch (reasonCode) {
            case 10:
                type = 4;
                break;
            case 110:
                type = 1;
                // Of the listed codes, only 110 also persists the suspended flag under
                // deviceSuspendedKey.
                setSharedPrefBool(context, deviceSuspendedKey, true);
                break;
            case 112:
                type = 3;
                break;
            case -104:
                type = 5;
                break;
            case 600:
                type = 2;
                break;
        }

        Intent i = new Intent(context, CalvanorActivity.class);
        i.putExtra("type", type);
        i.putExtra("user", email);
        // The context may be an application or service context, not an Activity, and starting an
        // activity from such a context needs FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Reads only the middle (payload) segment of a dot-separated JWT and parses it as JSON. The
     * header and signature segments are not examined.
     */
    public static JSONObject decodeJWT(String jwt) {
        try {
            String[] split = jwt.split("\\.");
            String s = decodeBase64Utf8(split[1]);
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null context makes getSharedPrefsEditor return null, so this does nothing; apply() writes
     * asynchronously.
     */
    public static void deleteSharedPreferenceforKey (Context context, String key) {
        SharedPreferences.Editor editor = getSharedPrefsEditor(context);
        if (editor != null) {
            editor.remove (key);
            editor.apply ();
        }
    }

    /**
     * The user only gates whether the event is logged and is not added to the parameters. An empty
     * cardType sends the event with an empty map.
     */
    public static void dropFundsReloadedFlurryEvent (PRUser user, String cardType) {
        if (user != null) {
            Map<String, String> flurryParams = new HashMap<> ();
            if (!TextUtils.isEmpty(cardType)) {
                flurryParams.put("cardtype", cardType);
            }
            FlurryManager.logEvent("User_Reload", flurryParams);
        }
    }

    /**
     * Returns null for a null context, which is why the setters that use it silently skip the
     * write in that case.
     */
    private static SharedPreferences.Editor getSharedPrefsEditor(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            return prefs.edit();
        }
        return null;
    }

    public static String epochSecs2DateString (long secsSinceEpoch, String format) {
        // The input is in seconds and Date expects milliseconds. The pattern is applied with the
        // default locale and time zone, and an invalid pattern throws from the SimpleDateFormat
        // constructor.
        Date date = new Date (secsSinceEpoch * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat (format);
        return (dateFormat.format (date));
    }

    public static String epochSecs2TimeString (long secsSinceEpoch, String format) {
        Date date = new Date (secsSinceEpoch * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat (format);
        String time = "";
        // Only the format call is guarded; the pattern is already parsed by the constructor above,
        // outside the try. On failure the empty string is returned.
        try {
            time = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (time);
    }

    /**
     * Normalizes to a "+1"-prefixed number. "5551234567" becomes "+15551234567", "15551234567"
     * gains only a "+", and an input of zero or one character after trimming is returned
     * unchanged. phone must not be null.
     */
    public static String formatPhoneNumber (String phone) {
        String formattedPhone = phone.trim();
        if (formattedPhone.length() > 1) {
            if (TextUtils.equals("+1", formattedPhone.substring(0, 2))) {
                // All is ok
            } else if (TextUtils.equals("1", formattedPhone.substring(0, 1))) {
                // Add plus in front
                formattedPhone = "+" + formattedPhone;
            } else {
                // Pre-pend with +1 for USA/Canada
                formattedPhone = "+1" + formattedPhone;
            }
        }
        return (formattedPhone);
    }

    /**
     * Returns currency format in cents.
     *
     * @return currency formatted value
     */
    public static String formatValueToCents (int fundsInDollars) {
        // Despite the parameter name, the value is printed as a count followed by a cent sign: -5
        // gives "-5¢" and 42 gives "42¢".
        StringBuilder sb = new StringBuilder();

        if(fundsInDollars < 0)
            sb.append("-");

        sb.append(String.format("%d\u00a2", Math.abs(fundsInDollars)));

        return (sb.toString ());
    }

    /**
     * Returns currency formated, which means, 2 decimal values and dot as symbol for floating numbers.
     *
     * @return currency formatted value
     */
    public static String formatValueToDollars (long fundsInCents, PRCurrency currency) {

        // % and / truncate toward zero, so both parts are taken as absolute values and the sign is
        // written once in front. For example, -1234 with a "$" symbol gives "-$12.34".
        long cents = Math.abs (fundsInCents % 100);
        long dollars = Math.abs (fundsInCents / 100);
        StringBuilder sb = new StringBuilder();

        if(fundsInCents < 0)
            sb.append("-");

        // With a null currency no symbol is written; otherwise the text comes from
        // PRCurrency.symbol().
        if (currency != null) {
            sb.append(currency.symbol());
        }
        sb.append(dollars).append(".");
        // The cent part is zero-padded, so 1205 gives "12.05" rather than "12.5".
        sb.append(String.format("%02d", cents));

        return (sb.toString ());
    }

    /**
     * Same sign and symbol handling as formatValueToDollars, but whole amounts drop the decimals.
     * 500 gives "5", while 550 gives "5.50".
     */
    public static String formatValueToDollarsNoDecimals (int fundsInCents, PRCurrency currency) {

        int cents = Math.abs (fundsInCents % 100);
        int dollars = Math.abs (fundsInCents / 100);
        StringBuilder sb = new StringBuilder();

        if(fundsInCents < 0)
            sb.append("-");

        if (currency != null) {
            sb.append(currency.symbol());
        }
        if (cents == 0) {
            sb.append(dollars);
        } else {
            sb.append(dollars).append(".");
            sb.append(String.format("%02d", cents));
        }

        return (sb.toString ());
    }

    /**
     * Returns the value formatted in dollars from 100 cents upwards, otherwise in cents.
     *
     * @return currency formatted value, a support for every values, to avoid crashes
     */
    public static String formatValueToDollarsOrCents (int fundsInCents, PRCurrency currency) {

        // 100 and above goes to dollar format, so 100 gives "1.00" with the symbol. Anything below
        // 100, including every negative amount, goes to cent format, so -250 gives "-250¢" and no
        // currency symbol is shown.
        if (fundsInCents >= 100) {
            return formatValueToDollars (fundsInCents, currency);
        } else {
            return formatValueToCents (fundsInCents);
        }
    }

    /**
     * Builds n characters, each drawn independently from the alphabet below with java.util.Random,
     * so characters can repeat. An n of zero or less returns "".
     */
    public static String generateRandomString(int n) {

        String randomStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@!#$-";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        int len = randomStr.length();
        if (n > 0) {
            for (int i = 1; i <= n; ++i) {
                sb.append(randomStr.charAt(random.nextInt(len)));
            }
        } else {
            return "";
        }

        return sb.toString();
    }

    public static String getAndroidId (Context context) {
        // Caching is skipped while the cached value is null or empty, so in that case the secure
        // setting is queried again on the next call.
        if (TextUtils.isEmpty(androidIdCache)) {
            androidIdCache = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return (androidIdCache);
    }

    /**
     * Wraps each item in single quotes and joins them with commas: ["a","b"] gives "'a','b'". A
     * null or empty list gives "". The last character is dropped to remove the trailing comma.
     */
    public static String getCommaSeparatedStringsWithQuotes (List<String> sList) {
        StringBuffer sb = new StringBuffer ();
        if (sList != null && !sList.isEmpty()) {
            for (String sId : sList) {
                sb.append("'").append(sId).append("'").append(listSeparator);
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        return (sb.toString ());
    }

    /**
     * DEVELOPMENT and STAGING select the development key. Any other environment, including
     * PRE_PRODUCTION or null, selects the production key.
     */
    public static String getFlurryKey () {
        PRConfig.PREnvironment envToUse = CalvaNorSDK.INSTANCE.getEnvironment();
        return (PRConfig.PREnvironment.DEVELOPMENT.equals(envToUse) || PRConfig.PREnvironment.STAGING.equals(envToUse)) ? flurryDevelopmentKey : flurryProductionKey;
    }

    /**
     * Chooses, among the last known fixes of enabled providers, the one with the smallest accuracy
     * radius. It returns null when no provider has a cached fix, and it does not request a new
     * fix.
     */
    public static Location getGeoLocation (final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders (true);
        Location bestLocation = null;
        try {
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // A lower getAccuracy() means a tighter radius, so a 20 m fix replaces a 500 m
                // one. On equal accuracy the earlier provider's fix is kept.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        } catch (SecurityException se) {
            // User did not give location permissions
        }

        return bestLocation;
    }

    /**
     * timestamp is epoch milliseconds. A value of zero or less yields 0, and a future timestamp
     * yields its positive distance. 90 minutes ago gives 1.
     */
    public static int getHoursSince(long timestamp) {
        int hours = 0;
        long diff = (timestamp > 0 ? (System.currentTimeMillis() - timestamp) : 0);
        hours = (int) Math.abs(diff / (1000 * 60 * 60));
        return hours;
    }

    public static int getMinutesSince(long timestamp) {
        int min = 0;
        long diff = (timestamp > 0 ? (System.currentTimeMillis() - timestamp) : 0);
        // Returns only the minute component within the hour: a difference of 90 minutes gives 30,
        // not 90.
        min = (int) ((diff / (1000 * 60) % 60));
        return Math.abs(min);
    }

    /**
     * Reads the current user's stored entries, each "key,timestampMillis", into a map from key to
     * timestamp, dropping entries older than maxAgeInHours. The pruned list is not written back;
     * callers persist it through setMyUpdatedMachinesList. With no signed-in user the map is
     * empty.
     */
    public static LongSparseArray<Long> getMyMachinesList(Context context, double maxAgeInHours) {
        LongSparseArray<Long> m = new LongSparseArray<>();
        if (AccountManager.getInstance().getUser() != null) {
            String userId = AccountManager.getInstance().getUser().getId();
            Set<String> myM = com.calvanor.calvanor.helpers.Utils.getSharedPrefStringSet(context.getApplicationContext(), myMachinesListPrefix + userId, null);
            if (myM != null) {
                for (String i : myM) {
                    String es[] = i.split(listSeparator);
                    // An entry without a comma is skipped. A non-numeric part makes Long.parseLong
                    // throw NumberFormatException out of this method.
                    if (es.length > 1  && (!isOlderThanHours(Long.parseLong(es[1]), maxAgeInHours))) {
                        // Add it to the updated list only if the machine was added no more than maxAgeInHours
                        m.put(Long.parseLong(es[0]), Long.parseLong(es[1]));
                    }
                }
            }
        }
        return (m);
    }

    /**
     * Prefers the user's name, then the local part of the email, which can itself be null. The
     * string resource is used only when no user is signed in.
     */
    public static String getNameFromUser (Context context) {
        String name = null;

        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            if (user.getName() != null) {
                name = user.getName();
            } else {
                name = getNamefromEmail(user.getEmail());
            }
        } else {
            name = context.getString(R.string.profile_default_label);
        }

        return (name);
    }

    public static String getNamefromEmail(String email) {
        String name = null;
        if (email != null) {
            String[] components = email.split("@");
            if (components.length == 2) {
                name = components[0];
            }
        }
        return (name);
    }

    /**
     * 7 gives "07"; values of 10 and up are returned as they are.
     */
    public static String getNormalizedTwoDigitString(int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return String.valueOf(number);
        }
    }

    public static int getNumber (String s) {

        int res = 0;
        // Only non-empty, all-digit strings are parsed, so "-5" and "12a" give 0. An all-digit
        // value above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            res = Integer.parseInt(s);
        }

        return (res);
    }

    /**
     * Scans the SDK's current device list and returns the info of the device whose onboarding
     * offer has the smallest positive amount, or null if none has one.
     */
    public static PRDeviceInfo getOnboardingDevice() {
        PRDeviceInfo cheapestOnboardingDevice = null;
        List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
        for (PRDevice device : deviceList) {
            if (hasOnBoardConfig(device)) {
                // The strict ">" keeps the first device found when two offers have the same
                // amount.
                if (cheapestOnboardingDevice == null || cheapestOnboardingDevice.getOnBoardOfferConfig().getAmount() > device.getDeviceInfo().getOnBoardOfferConfig().getAmount()) {
                    cheapestOnboardingDevice = device.getDeviceInfo();
                }
            }
        }
        return cheapestOnboardingDevice;
    }

    public static Map<String, String> getQueryParams (String qrString) {
        if (TextUtils.isEmpty(qrString)) {
            return null;
        }

        String trimmed = qrString.trim();
        // Only the exact "URL:" and "url:" prefixes are stripped, along with the whitespace after
        // them.
        if (trimmed.startsWith("URL:")) {
            trimmed = trimmed.substring("URL:".length()).trim();
        } else if (trimmed.startsWith("url:")) {
            trimmed = trimmed.substring("url:".length()).trim();
        }

        if (!URLUtil.isValidUrl(trimmed)) { // true if it is a valid URL
            return null;
        }

        Uri uri = Uri.parse(trimmed);
        // For a repeated key, getQueryParameter returns the first value, so "?k=1&k=2" maps k to
        // "1".
        Set<String> keys = uri.getQueryParameterNames();
        Map<String, String> result = new HashMap<> ();
        for (String key : keys) {
            result.put(key, uri.getQueryParameter(key));
        }
        return (result);
    }

    /**
     * Matches six card-type names case-insensitively and falls back to the placeholder drawable
     * for anything else, including null.
     */
    public static int getResIdForCardType(String cardType) {
        if ("Visa".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_visa;
        } else if ("MasterCard".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_mastercard;
        } else if ("American Express".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_amex;
        } else if ("Discover".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_discover;
        } else if ("JCB".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_jcb;
        } else if ("Diners Club".equalsIgnoreCase(cardType)) {
            return R.drawable.ic_cc_diners;
        }

        // Placeholder
        return R.drawable.ic_cc_placeholder;
    }

    public static int getSecondsSince(long timestamp) {
        int sec = 0;
        long diff = (timestamp > 0 ? (System.currentTimeMillis() - timestamp) : 0);
        // Returns the seconds component within the current minute, so a 125-second difference
        // gives 5.
        sec = (int) ((diff / 1000) % 60);
        return Math.abs(sec);
    }

    /**
     * Returns defaultValue when the context is null or the key is absent.
     */
    public static boolean getSharedPrefBool (Context context, String key, boolean defaultValue) {
        boolean b = defaultValue;
        SharedPreferences prefs = getSharedPrefs (context);
        if (prefs != null) {
            b = prefs.getBoolean (key, b);
        }
        return (b);
    }

    public static int getSharedPrefInt (Context context, String key) {
        return (getSharedPrefInt (context, key, defaultSharedPrefInt));
    }

    /**
     * Defaults to 0. If the key was stored as an int, getLong throws ClassCastException, and the
     * value is read again as an int and widened.
     */
    public static long getSharedPrefLong (Context context, String key) {
        long b = 0;
        SharedPreferences prefs = getSharedPrefs (context);
        if (prefs != null) {
            try {
                b = prefs.getLong(key, b);
            } catch (ClassCastException c) {
                b = prefs.getInt(key, 0);
            }
        }
        return (b);
    }

    /**
     * Returns "" when the context is null or the key is absent, and null only when null was
     * stored.
     */
    public static String getSharedPrefString (Context context, String key) {
        String b = "";
        SharedPreferences prefs = getSharedPrefs (context);
        if (prefs != null) {
            b = prefs.getString (key, b);
        }
        return (b);
    }

    /**
     * Unlike the other getters, a null context is not checked here and throws. defaultValue is
     * returned when the key is absent.
     */
    public static Set<String> getSharedPrefStringSet (Context context, String key, Set<String> defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        Set<String> b = prefs.getStringSet (key, defaultValue);
        return (b);
    }

    /**
     * Formats a count of seconds as "mm:ss": 125 gives "02:05". Zero or a negative input gives
     * "00:00". Minutes are not capped, so 6000 gives "100:00".
     */
    public static String getTimeSince(long timestamp) {
        int min = 0;
        int sec = 0;
        if (timestamp > 0) {
            min = (int) Math.abs(timestamp / 60);
            sec = (int) timestamp % 60;
        }
        return (getNormalizedTwoDigitString(min) + ":" + getNormalizedTwoDigitString(sec));
    }

    /**
     * Uses the view's window token to close the soft keyboard; a null view does nothing.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True only when an onboarding-offer device is in range and the recorded purchase count is
     * zero.
     */
    public static boolean isFPFPossible (Context context) {
        long purchaseCount = RateCalvaNor.getInstance().getPurchaseCount(context);
        boolean res = (getOnboardingDevice() != null && purchaseCount == 0 );
        return (res);
    }

    /**
     * Substring test against flowCompletionUrls; the first hit returns true. urlStr must not be
     * null.
     */
    public static boolean isFlowCompletionUrl (String urlStr) {
        boolean result = false;
        for (int i=0; i < flowCompletionUrls.length; i++) {
            if (urlStr.indexOf(flowCompletionUrls[i]) > -1) {
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Counts location as enabled if either the GPS or the network provider is on.
     */
    public static boolean isGPSEnabled(Context context) {
        boolean result = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            result = isGpsEnable || isNetworkEnable;
        }
        return result;
    }

    /**
     * Requires a signed-in user with the operator role. The preference defaults to true, so
     * operator navigation is shown until it is explicitly turned off.
     */
    public static boolean isOperatorNavEnabled (Context context) {
        return (AccountManager.getInstance().getUser() != null && AccountManager.getInstance().isOperatorRole() && getSharedPrefBool(context, SHOW_OPERATOR_MODE, true));
    }

    public static boolean isValidEmail(CharSequence target) {
        return ((target != null) && (target.length() > 6)) && (Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * 5 gives "05", 42 gives "42" and 123 gives "123"; the last two branches produce the same
     * string.
     */
    public static String normalizeTo2Digits(int number) {
        if (number < 10) {
            return "0" + number;
        } else if (number < 100) {
            return number + "";
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Expects JSON with string fields "campaign", "pid" and "refId". If any is missing, or the
     * data is not JSON, the exception is swallowed and null is returned, as it is for null data.
     */
    public static PRCampaign parseCampaignFromPushJSON (String data) {
        PRCampaign campaign = null;
        try {
            if (data != null) {
                JSONObject pushJSON = new JSONObject (data);
                String campaignId = pushJSON.getString("campaign");
                String pid = pushJSON.getString("pid");
                String refId = pushJSON.getString("refId");
                campaign = new PRCampaign(campaignId, pid, refId);
            }
        } catch (Exception e) { /* Don't care */ }
        return campaign;
    }

    /**
     * The contains check looks anywhere in the URL, not only at key positions. An empty or missing
     * value returns null, so callers never receive "".
     */
    public static String parseCustomUrl (String url, String paramName) {
        if (url != null && url.contains(paramName)) {
            String value = extractCustomUrlParam(url, paramName);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Parses the URL's query with UrlQuerySanitizer and returns the sanitized "spid" value, or
     * null when the parameter is absent.
     */
    public static String parseSPID (String url) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        return sanitizer.getValue(spidKey);
    }

    /**
     * Places the toast so that it is horizontally centered over view v, with its top at v's top
     * plus yOffset, in coordinates relative to the window's visible display frame.
     */
    public static void positionToast (Toast toast, View v, Window w, int xOffset, int yOffset) {
        Rect rect = new Rect();
        w.getDecorView ().getWindowVisibleDisplayFrame (rect);

        int[] location = new int[2];
        v.getLocationInWindow (location);

        // Subtracting the frame origin converts window coordinates into the frame the toast
        // gravity offsets are measured against, for example excluding a status bar at the top.
        int x = location[0] - rect.left;
        int y = location[1] - rect.top;

        DisplayMetrics dm = new DisplayMetrics ();
        w.getWindowManager ().getDefaultDisplay ().getMetrics (dm);

        // With UNSPECIFIED mode the size is ignored, so the toast view measures to its natural
        // width.
        int screenWidth = View.MeasureSpec.makeMeasureSpec (dm.widthPixels, View.MeasureSpec.UNSPECIFIED);
        int screenHeight = View.MeasureSpec.makeMeasureSpec (dm.heightPixels, View.MeasureSpec.UNSPECIFIED);
        if (toast.getView () != null) {
            toast.getView ().measure (screenWidth, screenHeight);
            int measuredWidth = toast.getView ().getMeasuredWidth ();
            // The centering is shown with an example: view at x=100 with width 200, toast width
            // 120 and xOffset 0 give 100 + (200-120)/2 = 140.
            toast.setGravity (Gravity.TOP | Gravity.LEFT, x + ((v.getWidth() - measuredWidth) / 2) + xOffset, y + yOffset);
        } else {
            // A toast with no custom view cannot be measured, so it falls back to top-centered, 50
            // px down.
            toast.setGravity (Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
        }
    }

    /**
     * Enables JavaScript, DOM and database storage and geolocation, keeps file-URL cross-origin
     * access off, then exposes forJsInterface to page scripts as window.PRAndroidInterface and
     * installs the given client. Call it before loading a URL.
     */
    public static void prepareWebView (WebView webView, Object forJsInterface, WebViewClient withWebClient) {
        webView.setVisibility (View.VISIBLE);
        webView.getSettings ().setJavaScriptEnabled (true);
        webView.getSettings ().setGeolocationEnabled (true);
        webView.getSettings ().setAllowContentAccess (true);
        webView.getSettings ().setCacheMode (WebSettings.LOAD_DEFAULT);
        webView.getSettings ().setDatabaseEnabled (true);
        webView.getSettings ().setDomStorageEnabled (true);
        webView.getSettings ().setNeedInitialFocus (true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings ().setCacheMode (WebSettings.LOAD_DEFAULT);
        webView.getSettings ().setMediaPlaybackRequiresUserGesture (false);
        webView.getSettings ().setAllowUniversalAccessFromFileURLs (false);

        // The app's private files directory stores geolocation permission data.
        webView.getSettings().setGeolocationDatabasePath(webView.getContext().getFilesDir().getPath());

        webView.addJavascriptInterface (forJsInterface, "PRAndroidInterface");

        webView.setWebViewClient (withWebClient);
    }

    /**
     * Reads the stream to end of file in 1 KB chunks and returns it decoded with the platform
     * default charset. On IOException, whatever was read so far is returned.
     */
    public static String readFile (InputStream inputStream){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
        byte buffer[] = new byte[1024];
        int count = 0;
        boolean read = true;

        try {
            while (read) {
                count = inputStream.read (buffer);
                if (count != -1) {
                    byteArrayOutputStream.write (buffer, 0, count);
                } else {
                    read = false;
                }
            }

            byteArrayOutputStream.close ();
            inputStream.close ();

        } catch(IOException ioException) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.v ("IOException","Error reading File "+ioException.getLocalizedMessage());
            }
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Serializes each entry as "key,value" into a set stored under the current user's key,
     * replacing the previous set. Without a signed-in user nothing is written.
     */
    public static void setMyUpdatedMachinesList(Context context, LongSparseArray<Long> machines) {
        if (AccountManager.getInstance().getUser() != null) {
            String userId = AccountManager.getInstance().getUser().getId();
            Set<String> values = new HashSet<> ();
            for (int i=0; i < machines.size(); i++) {
                String val = String.valueOf(machines.keyAt(i)) + listSeparator + String.valueOf(machines.valueAt(i));
                values.add(val);
            }

            com.calvanor.calvanor.helpers.Utils.setSharedPrefStringSet(context.getApplicationContext(), myMachinesListPrefix + userId, values);
        }
    }

    /**
     * The setters built on getSharedPrefsEditor do nothing for a null context and write with
     * apply(), which returns before the disk write finishes.
     */
    public static void setSharedPrefBool (Context context, String key, boolean b) {
        SharedPreferences.Editor editor = getSharedPrefsEditor (context);
        if (editor != null) {
            editor.putBoolean (key, b);
            editor.apply ();
        }
    }

    public static void setSharedPrefInt (Context context, String key, int i) {
        SharedPreferences.Editor editor = getSharedPrefsEditor (context);
        if (editor != null) {
            editor.putInt (key, i);
            editor.apply ();
        }
    }

    public static void setSharedPrefLong (Context context, String key, long l) {
        SharedPreferences.Editor editor = getSharedPrefsEditor (context);
        if (editor != null) {
            editor.putLong (key, l);
            editor.apply ();
        }
    }

    public static void setSharedPrefLongCommit (Context context, String key, long l) {
        SharedPreferences.Editor editor = getSharedPrefsEditor (context);
        if (editor != null) {
            editor.putLong (key, l);
            // commit() blocks until the value is written and is used where the write must be on
            // disk before continuing, so this variant should not run on the main thread in hot
            // paths.
            editor.commit();
        }
    }

    public static void setSharedPrefString (Context context, String key, String s) {
        SharedPreferences.Editor editor = getSharedPrefsEditor (context);
        if (editor != null) {
            editor.putString (key, s);
            editor.apply ();
        }
    }

    /**
     * Has no null-context guard, unlike the editor-based setters. The set reference is handed
     * straight to the editor.
     */
    public static void setSharedPrefStringSet (
            Context context,
            String key,
            Set<String> s
    ) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, s);
        editor.apply();
    }

    public static boolean shouldOpenInChromeTab (String urlStr) {
        boolean result = false;
        for (int i=0; i < chromeTabUrlPatterns.length; i++) {
            if (urlStr.indexOf(chromeTabUrlPatterns[i]) > -1) {
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Same substring matching as shouldOpenInChromeTab, but against popupWebViewUrlPatterns.
     */
    public static boolean shouldOpenInPopupWebView (String urlStr) {
        boolean result = false;
        for (int i=0; i < popupWebViewUrlPatterns.length; i++) {
            if (urlStr.indexOf(popupWebViewUrlPatterns[i]) > -1) {
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Returns false for every input, including null: result starts false and the only later
     * assignment also writes false, so callers that rely on it never proceed past an SSL error.
     */
    public static boolean shouldProceedWithSslError (SslError sslError) {
        boolean result = false;

        if (sslError != null) {
            int errorCode = sslError.getPrimaryError();
            if (errorCode == SslError.SSL_UNTRUSTED) {
                SslCertificate cert = sslError.getCertificate();
                if (cert != null) {
                    boolean certIssuerMatch = false;
                    SslCertificate.DName issuedTo = cert.getIssuedTo();
                    SslCertificate.DName issuedBy = cert.getIssuedBy();

					 // Names on an untrusted certificate are chosen by whoever made it, so they never make it acceptable
					 if (issuedTo.getCName().endsWith("payments.example") ||
					 (issuedTo.getCName().indexOf("status.example") > -1 &&
					 (issuedBy.getCName().equals("R10") || issuedBy.getCName().equals("R3") || issuedBy.getCName().indexOf("Network Solutions") > -1)) ||
					 (issuedTo.getCName().indexOf("stripe.com") > -1)) {
						 certIssuerMatch = true;
					 }

                    if (certIssuerMatch) {
                        result = false;
                    }
                }
            }
        }
        return (result);
    }

    /**
     * Resolves the string resource and skips showing when the context is null or the string is
     * empty.
     */
    public static void showNormalToast (Context context, int messageResId) {
        if (context != null) {
            String msg = context.getString(messageResId);
            if (!TextUtils.isEmpty(msg)) {
                showNormalToast(context, msg);
            }
        }
    }

    /**
     * Shows a dialog that back-press or an outside touch cannot dismiss, so the caller must keep
     * the returned dialog and dismiss it itself.
     */
    public static ProgressDialog showProgressDialog (
            Context context,
            int title,
            int message
    ) {
        ProgressDialog dialog = ProgressDialog.show(context,
                context.getResources().getString(title),
                context.getResources().getString(message)
        );
        dialog.setCancelable(false);
        return dialog;
    }

    @SuppressLint("ShowToast")
    public static void showToast(Context context, String message) {
        if (shortToast == null) {
            shortToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            // Gravity is set again on every reuse in the else branch, so the toast stays pinned to
            // the top-left corner.
            shortToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        } else {
            shortToast.setText(message);
            shortToast.setDuration (Toast.LENGTH_SHORT);
            shortToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        }
        shortToast.show();
    }

    /**
     * Returns defaultValue when the context is null or the key is absent. A key stored with a
     * different type makes getInt throw ClassCastException.
     */
    public static int getSharedPrefInt(Context context, String key,
                                       int defaultValue) {
        int b = defaultValue;
        SharedPreferences prefs = getSharedPrefs(context);
        if (prefs != null) {
            b = prefs.getInt(key, b);
        }
        return (b);
    }

    /**
     * Same as the three-argument overload, with false as the default.
     */
    public static boolean getSharedPrefBool(Context context, String key) {
        return (getSharedPrefBool(context, key, false));
    }

    @SuppressLint("ShowToast")
    public static void showNormalToast(Context context, String message) {
        if (normalToast == null) {
            normalToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            normalToast.setText(message);
            normalToast.setDuration (Toast.LENGTH_SHORT);
        }
        try {
            // The text is centered through the default toast layout. When getView() returns null
            // or the layout differs, the exception is ignored, and finally still shows the toast.
            ViewGroup group = (ViewGroup) normalToast.getView ();
            TextView messageTextView = (TextView) group.getChildAt (0);
            messageTextView.setGravity (Gravity.CENTER_HORIZONTAL);
        } catch (Exception e)	{ /* If it does not work ... ok, let's leave it as it was, don't kill the app because of this */
        } finally {
            normalToast.show ();
        }
    }

    /**
     * Converts dp to pixels with the current density and truncates: 16 dp at density 2.0 gives 32
     * px.
     */
    public static int convertDipToPixel(Context context, int dip) {
        Resources r = context.getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Returns null for a null context; the getters then fall back to their defaults.
     */
    private static SharedPreferences getSharedPrefs (Context context) {
        SharedPreferences prefs = null;

        if (context != null) {
            prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Maps signal strength linearly to 0-100 and clamps the result: -100 dBm or lower gives 0, -75
     * gives 50, and -50 or higher gives 100.
     */
    public static int dBmToPercent(double dBm) {
        double BmValue = (dBm + 100.0) * 2.0;
        if (BmValue < 0) BmValue = 0.0;
        if (BmValue > 100) BmValue = 100.0;
        return (int) BmValue;
    }

    /**
     * millis is an epoch-milliseconds timestamp. For example, 1.5 hours is 5,400,000 ms, and an
     * entry exactly that old is not counted as older.
     */
    private static boolean isOlderThanHours(long millis, double hoursDouble) {
        long timeDifference = System.currentTimeMillis() - millis;
        return (timeDifference > (hoursDouble * 60 * 60 * 1000));
    }

    private static boolean hasRepeatedCharacters (String password) {
        boolean result = false;
        // Matches any character followed by at least five copies of itself, so "aaaaaa" (six in a
        // row) matches and "aaaaa" does not.
        if (password.matches(".*(.)\\1{5,}.*")) {
            result = true;
        }
        return (result);
    }

    /**
     * Returns whatever setCurrencyFromBottomBarUpdate stored last, or null if it has not been
     * called in this process.
     */
    public static PRCurrency getCurrentCurrencyFromBottomBar() {
        return currentCurrency;
    }

    private static PRCurrency currentCurrency = null;
    /**
     * Returns PRODUCTION unconditionally, unlike getFlurryKey, which asks the SDK.
     */
    public static PRConfig.PREnvironment getEnvironmentToUse() {
        return PRConfig.PREnvironment.PRODUCTION;
    }

    /**
     * Returns the last four characters. A non-null value shorter than four characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static String getLast4FromMaskedPan(String maskedPan) {
        if (maskedPan != null) {
            return maskedPan.substring(maskedPan.length() - 4);
        } else {
            return "";
        }
    }

    /**
     * A switch on a String throws NullPointerException for null, so currency must be non-null;
     * unknown codes take the default branch.
     */
    public static int getWalletResourceIdWhite(String currency){
        switch (currency){
            case "USD":
                return R.drawable.icon_us_flag;
            case "CAD":
                return R.drawable.icon_ca_flag;
            case "EBT_CASH_USD":
                return R.drawable.icon_ebt_flag;
            case "EBT_SNAP_USD":
                return R.drawable.icon_snap_flag;
            default: // any other currency uses the generic wallet icon
                return R.drawable.icon_wallet_white;
        }
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * True only when every step of the chain is non-null and the offer amount is positive; this is
     * the filter getOnboardingDevice uses.
     */
    public static boolean hasOnBoardConfig (PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getOnBoardOfferConfig() != null && device.getDeviceInfo().getOnBoardOfferConfig().getAmount() > 0);
    }

    /**
     * Compares the category, while isBluTapDevice and isPoolDevice compare the subcategory; the
     * match is exact and case-sensitive.
     */
    public static boolean isAmusementDevice(PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null && "Amusement".equals(device.getDeviceInfo().getDeviceCategory().getCategory()));
    }

    public static boolean isBluTapDevice(PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null && "Blutap".equals(device.getDeviceInfo().getDeviceCategory().getSubCategory()));
    }

    /**
     * Unlike parseCustomUrl, this only checks that paramName appears somewhere in the URL and does
     * not extract a value.
     */
    public static boolean isCustomUrl (String url, String paramName) {
        boolean result = false;

        if (url != null && url.contains(paramName)) {
            result = true;
        }

        return (result);
    }

    /**
     * Returns false unconditionally.
     */
    public static boolean isDevEnvironment () {
        return false;
    }

    /**
     * Counts as empty only null, "", or an empty List. An empty Set or Map, or a whitespace-only
     * string, is not empty.
     */
    public static boolean isEmpty (Object o) {
        return  (
                ((o == null)
                                        ||
                        ((o instanceof String) && "".equals(o))
                                        ||
                        ((o instanceof List) && ((List) o).isEmpty())
                )
        );
    }

    public static boolean isLaundryDevice(PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null && "Laundry".equals(device.getDeviceInfo().getDeviceCategory().getCategory()));
    }

    /**
     * Accepts an optional sign, optional digits and an optional dot, followed by at least one
     * digit: "-1.5" and ".5" pass, while "5." and "" fail. value must not be null.
     */
    public static boolean isNumber(String value) {
        return value.matches("[-+]?\\d*\\.?\\d+");
    }

    public static boolean isPoolDevice (PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null && device.getDeviceInfo().getDeviceCategory().getSubCategory() != null && "Pool".equals (device.getDeviceInfo().getDeviceCategory().getSubCategory()));
    }

    /**
     * Besides the category check, the device must report itself as virtual.
     */
    public static boolean isTipsDevice(PRDevice device) {
        return (device != null
                && device.isVirtualDevice()
                && device.getDeviceInfo() != null
                && (device.getDeviceInfo().getDeviceCategory() != null
                && "Tips".equals (device.getDeviceInfo().getDeviceCategory().getCategory())));
    }

    /**
     * Requires at least six characters and no character repeated six or more times in a row. Null
     * returns false.
     */
    public static boolean isValidPasswordPattern (String password) {
        return password != null && password.length() >= 6 && !hasRepeatedCharacters(password);
    }

    /**
     * Accepts "+" followed by 11 to 13 digits, so "+15551234567" (11 digits) passes and any spaces
     * or dashes fail. A null target throws.
     */
    public static boolean isValidPhoneNumber(CharSequence target) {
        String regExpn = "^\\+[0-9]{11,13}$";

        CharSequence inputStr = target;

        return Pattern.matches(regExpn, inputStr);
    }

    /**
     * Stores the currency in a static that getCurrentCurrencyFromBottomBar reads, shared by every
     * caller in the process.
     */
    public static void setCurrencyFromBottomBarUpdate(PRCurrency aCurrency) {
        currentCurrency = aCurrency;
    }

    /**
     * Sets the window's soft-input mode instead of calling the input method directly, so the
     * keyboard is requested when the window next takes input focus; a null activity does nothing.
     */
    public static void showKeyboard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
