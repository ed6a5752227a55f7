package com.calvanor.flurry;

/**
 * Parameter names attached to analytics events. Only the string is recorded, so renaming a
 * constant changes nothing in reports, but changing a value starts a new parameter and splits its
 * history.
 */
public class FlurryDataKeys {
    public static final String METHOD = "method"; // e.g. FlurryDataValues.METHOD_MANUAL, FlurryDataValues.METHOD_SCAN
    public static final String TYPE = "type";
    public static final String CARD_TYPE = "cardtype";
    public static final String USER_ROLE = "userRole";
    public static final String _ID = "_id";
    public static final String AT = "at"; // FlurryDataValues.AT_BAR, AT_ICON, AT_CARD_NUMBER, AT_EXPIRY_DATE, AT_ZIP
    public static final String COUNT = "count"; // int
    public static final String OLD_VALUE = "oldValue"; // Value of the parameter before the event, any object
    public static final String NEW_VALUE = "newValue"; // Value of the parameter after the event, any object
    /**
     * Example: action at index 5 and selected action at index 2 give leftMoveCount 3 and
     * rightMoveCount -3; by these formulas the two are always negatives of each other.
     */
    public static final String LEFT_MOVE_COUNT = "leftMoveCount"; // (index of action) - (index of selected action)
    public static final String RIGHT_MOVE_COUNT = "rightMoveCount"; // (index of selected action) - (index of action)
    public static final String QUICK_PICK = "quickPick"; // {0,1,2,3,other number}
    public static final String IS_FAVORTIE = "isFavorite"; // {1 = True, 0 = False}
    public static final String ACTION = "action";
    public static final String CATEGORY = "category";
    public static final String DEVICE_COUNT = "deviceCount";
    public static final String OS_VERSION = "osVersion";
    public static final String DEVICE_ID = "deviceId";
    /**
     * Units differ by a factor of 1000: 2500 under timeInMillis is the same span as 2.5 seconds.
     */
    public static final String TIME_IN_SECONDS = "timeInSeconds";
    public static final String TIME_IN_MILLIS = "timeInMillis";
    public static final String SOURCE = "source"; // FlurryDataValues.SOURCE_SCAN_AGAIN_LINK, SOURCE_TOP_NAV_ICON
    public static final String STATUS = "status"; // FlurryDataValues.STATUS_*
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String AGREED = "agreed";
    public static final String MOBILE_ID = "mobileId";
    public static final String SCREEN = "screen";
    public static final String LAYOUT = "layout";
    public static final String DEVICE_TYPE = "deviceType";
    /**
     * Unlike the camelCase keys, this one is upper-case and is the same text as
     * FlurryDataValues.METHOD_EMAIL, so "EMAIL" can appear both as a key and as a value.
     */
    public static final String EMAIL = "EMAIL";//FlurryDataValues.METHOD_EMAIL
    public static final String VALID_PHONE = "validPhone";
    public static final String THREAD = "thread";
}
