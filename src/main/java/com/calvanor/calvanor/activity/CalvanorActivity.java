package com.calvanor.calvanor.activity;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.PushNotificationInfoDialog;
import com.calvanor.calvanor.dialogs.ScanDialog;
import com.calvanor.calvanor.dialogs.SearchToSelectDialog;
import com.calvanor.calvanor.dialogs.VendNowPopoverDialog;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.helpers.biometrics.BiometricUtils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.rate.FlurryRateEventsHelper;
import com.calvanor.rate.RateCalvaNor;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen activity. It is the single receiver for navigation, scan-offer, account, tutorial,
 * Google Pay, custom URL, permission, SDK and Tapjoy callbacks, so state set by one callback is
 * read by the others.
 */
public class CalvanorActivity extends AppCompatActivity implements
        CalvaNorLeftView.NavigationActionListener, ScanOfferHelper.ScanOfferListener,
        AccountManager.UserUpdateListener, TutorialView.TutorialListener,
        AccountManager.AuthListener, GooglePayManager.GooglePayListener,
        CustomUrlHelper.CustomUrlResultListener, PermissionHelper.PermissionListener,
        PRListener, TJConnectListener, TJPlacementListener,
        TJSetUserIDListener
{
    /**
     * Forwards favorite changes to the account manager.
     */
    private class FavoritesChangedListener implements FavoritesManager.OnFavoritesChangedListener {
        @Override
        public void onFavoriteAdded(String deviceId) {
            AccountManager.getInstance().onFavoriteAdded(deviceId);
        }

        @Override
        public void onFavoriteRemoved(String deviceId) {
            AccountManager.getInstance().onFavoriteRemoved(deviceId);
        }
    }

    private final String logTag = this.getClass().getSimpleName();

    //region Constants & Enums
    private final int cardLimit;
    private int leftMoveCount = 0, rightMoveCount = 0;

    private enum CardUILayout {
        CLASSIC,
        LIST
    }

    private static final int STATE_IDLE = 0;
    private static final int REQUEST_CODE_BLE_SCAN = 101;
    private static final int REQUEST_CODE_CAMERA = 102;
    private static final int REQUEST_CODE_LOCATION = 103;
    private static final int REQUEST_CODE_CONTACTS = 104;
    private static final int REQUEST_CODE_STORAGE = 105;
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 106;

    private static final int TUTORIAL_STEP_FIRST = 1;
    private static final int TUTORIAL_STEP_SECOND = 2;
    public static final int LOCATION_PERMISSION_FOR_BLE_SCAN = 7;
    // Delay constants
    private static final int SHORT_DELAY_MS = 5000;
    private static final int MEDIUM_DELAY_MS = 30000;
    private static final int LONG_DELAY_MS = 300000;
    private static final int ONE_SECOND_MS = 1000;
    private int cameraMode = 0;
    private int pendingCount = 0;

    private static final int MENU_STATE_ONE = 1;
    private static final int MENU_STATE_TWO = 2;
    private static final int MENU_STATE_THREE = 3;
    private static final int MENU_STATE_FOUR = 4;
    private static final int MENU_STATE_FIVE = 5;
    private static final int MENU_STATE_SIX = 6;

    private static final String USER_COMPLETE_PROFILE_KEY = "user_complete_profile";
    private static final String POS_DECAL_ID_EXTRA= "pos_decal_id";

    private static final String QR_DATA_EXTRA = "qrdata";

    private static final String API_KEY_VALUE="YOUR_API_KEY";

    private static final String USER_TAP_FLAVOR = "UserTap";
    private static final String USER_TAP_DEV_FLAVOR = "UserTapDev";
    private static final String USER_TAP_STAGING_FLAVOR = "UserTapStaging";
    //endregion

    //region Variables and UI Components
    private CardUILayout cardLayout;
    private boolean cardLayoutClassic;
    private boolean initialized;
    private boolean cardsShown;
    private ImageButton fabButton;
    private RelativeLayout bottomOverlayContainer;
    private RecyclerView recyclerView;
    private LaundryViewAdapter laundryAdapter;
    private MainCardFlipper mainCardFlipper;
    private PRViewPager viewPager;
    private PRViewPagerAdapter pagerAdapter;
    private PageIndicator pageIndicator;
    private ScanningView scanningView;
    private MachineStatusView machineStatusView;
    private TutorialView tutorialView;
    private long connectingDeviceId;
    private ScanDialog scanDialog;
    private VendNowPopoverDialog vendNowDialog;
    private SearchToSelectDialog searchToSelectDialog;
    private ImageView leftIcon;
    private TextView titleText;
    private RelativeLayout mainContainer;
    private DrawerLayout drawerLayout;
    private CalvaNorLeftView navigationView;
    private boolean scanRequested, refreshPending, deviceConnected, resumedOnce;
    private Toolbar toolbar;
    private Handler handler;
    private Runnable scanRunnable;
    private Runnable refreshRunnable;
    private static View sharedView;
    private ConfirmDialog confirmDialog;
    private ErrorDialog errorDialog;
    private ErrorDialog secondaryErrorDialog;
    private ProgressDialog progressDialog;
    private CameraHelper cameraHelper;
    private LocationHelper locationHelper;
    private ScanOfferHelper scanOfferHelper;

    private String photoPath;
    BottomBar bottomBar;
    public static String orderNum;
    public static String expIdToLoad;
    public static String hvcCode;
    public static String txnCallback;
    public static boolean isReceiptScanned;
    private PRDevice selectedDevice;
    private boolean bleFallbackMode;
    private boolean clearingDevices;
    private CustomUrlHelper customUrlHelper;
    private RelativeLayout infoMessageContainer;
    private View actionBarMask;
    boolean isTutorialShowing;
    private FloatingActionButton chatFab;

    private String pendingMessage;
    private String pendingTitle;

    public static String registrationData;
    private long connectStartTime;

    private PermissionHelper permissionHelper;
    private PushNotificationInfoDialog pushNotificationDialog;

    private AccountManager accountManager;
    private RelativeLayout bottomContainer;
    private Drawable backgroundDrawable;
    private BiometricManager biometricManager;
    private CardInteractionListener cardInteractionListener;
    private MachineCardFlipper machineCardFlipper;

    private PopupMenu overflowMenu;
    private ImageView overflowButtonView;
    private PRUser currentUser;
    private String lastExperienceKey = "GUEST";
    private Button retryButton;
    private Button actionButton;
    private Comparator<MachineCardFlipper> cardComparator;
    private String offerBlurb;
    private List<PRLocalContent> localContents;
    private Date lastRefreshDate;
    private Set<Long> shownDeviceIds;
    private boolean usersActive;
    private boolean promotionShown;
    /**
     * Actions are matched by exact string. Any action not listed falls through every branch and is
     * ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("FUNDS_UPDATE".equals(intent.getAction())) {
                // The extra defaults to false, so a broadcast without it is treated as a first
                // funding and can lead to the post-signup tutorial.
                final boolean hasUserFundedBefore = intent.getBooleanExtra(
                    "MESSAGE_FUNDS_HAS_USER_FUNDED_BEFORE",
                    false
                );

                // Dismiss the tutorial if it is showing.
                if(isTutorialShowing) {
                    tutorialView.dismissTutorial();
                    isTutorialShowing = false;
                }
                // The two delays stack. Re-auth and the rate dialog run 3 s after the broadcast,
                // and the tutorial check runs 3 s after that, about 6 s in total.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity can be destroyed during the 3 s wait, so the delayed work
                        // is skipped in that case.
                        if (!CalvanorActivity.this.isDestroyed())
                        {
                            resetAndReauthDevices("BroadcastReceiver - Broadcast message for funds udpate recieved", false);
                            RateCalvaNor.getInstance()
                                    .showRateDialog(RateCalvaNor.RateEvents.EVENT_FUNDING, CalvanorActivity.this);
                            // This is read when the runnable runs, not when the broadcast arrived,
                            // so a tutorial started during the delay suppresses this one.
                            if(!isTutorialShowing) {
                                if(!hasUserFundedBefore) {
                                    Boolean hasUserSeenPostSignupTutorial = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_after_signup_2_shown");
                                    Boolean hasUserSeenPostSignUpTutorial = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_swipe_up_after_mobile_verification_shown");
                                    //if tutorial shown is false show the tutorial
                                    if(!hasUserSeenPostSignupTutorial && !hasUserSeenPostSignUpTutorial) {
                                        // new Handler() takes the looper of the thread running
                                        // this runnable, which is the thread `handler` posts to.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Step 5 points at the machine card, so it is shown
                                                // only when a card with a device exists at that
                                                // moment.
                                                if(machineCardFlipper != null && machineCardFlipper.getPRDevice() != null) {
                                                    isTutorialShowing = true;
                                                    showTutorialStep(5);
                                                    showTutorialMachineCard();
                                                }
                                            }
                                        }, 3000);
                                    }
                                }
                            }
                        }
                    }
                }, 3000);

            } else if ("BROADCAST_MESSAGE_PUBLIC_CONFIG_LOADED".equals(intent.getAction())) {
                navigationView.updateDrawerItems();

            } else if ("BROADCAST_CHECK_ALERT_MESSAGE".equals(intent.getAction())) {
                checkUserAlerts();

            } else if("FIRMWARE_VERSION_REFRESH".equals(intent.getAction())) {
                /**
                 * Refresh the full information for the connected device
                 */
                long deviceId = intent.getLongExtra("device_id", -1);
                updateCardView(deviceId);
            } else if ("SIGNOUT".equals(intent.getAction())) {
                signOutUser("user_deactivated");

            } else if ("OPERATOR_SETTINGS_CHANGED".equals(intent.getAction())){
                PRUser user = accountManager.getUser();
                // The chosen operator and role are cleared only for a user with roles. The
                // navigation is redrawn in every case.
                if (user != null && user.getRoles() != null){
                    accountManager.setChosenOperatorAndRole(null, null);
                }
                navigationView.redrawNavigation();

            } else if("BROADCAST_PUSH_NOTIFICATION".equals(intent.getAction())) {
                String lastActivity = AccountManager.getInstance().getCurrentActivity();

                // The notification is shown only when AccountManager records this activity's
                // simple class name as the current one. A null value shows nothing.
                if(lastActivity != null && lastActivity.equals(CalvanorActivity.this.getClass().getSimpleName())) {
                    showPushNotification(intent);
                }

            } else if("DEVICES_INFO_LOADED".equals(intent.getAction())) {
                // This branch can only enable local content, never disable it. The flag is dropped
                // when no user is loaded.
                if(intent.getBooleanExtra("LOCAL_CONTENT_ENABLED", false)) {
                    if(AccountManager.getInstance().getUser() != null)
                        AccountManager.getInstance().getUser().setLocalContentEnabled(true);
                }
                // drawDevices() requires cardsShown, so it is set here before drawing, even in the
                // list layout, where drawing waits for a later call.
                cardsShown = true;
                if(PRLog.ENABLE_LOGS) PRLog.d(logTag, "deviceInfoLoad so lets draw the devices.");
                if (cardLayoutClassic && CalvaNorSDK.INSTANCE.getDeviceManager() != null){
                    drawDevices();
                }
            } else if("BROADCAST_CHECK_TOUCH_ID".equals(intent.getAction())) {
                // Only users without stored biometric credentials are prompted.
                if(!AccountManager.getInstance().hasBioMetricAuthCredentials()) // Only ask for biometric login if the user does not have it enabled
                {
                    // The asked flag is stored before the availability check, so devices without
                    // biometrics are also marked as asked.
                    Utils.setSharedPrefBool(getApplicationContext(), "ENABLE_BIOMETRIC_LOGIN_ASKED", true); // Avoid asking again
                    boolean isBioMetricAvailable = BiometricUtils.isTouchEnabled(getApplicationContext());

                    if(isBioMetricAvailable) {
                        showBiometricLogin(true, new BiometricCallbackImpl.BiometricAuthenticationResult()
                        {
                            @Override
                            public void onSuccess() {
                                AccountManager.getInstance().updateBioMetricAuthTokens();
                                FlurryManager.logEvent("EVENT_BIOMETRIC_SETUP", FlurryManager.getDataMap("at", "home"));
                            }
                            @Override
                            public void onCancelled() {}
                            @Override
                            public void onFailed() {}
                        });
                    }
                }

            } else if("BLUETOOTH_TURNED_ON".equals(intent.getAction())) {
                PRAppBleStatus appBleStatus = CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus();
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "BLUETOOTH_TURNED_ON");
                    PRLog.d(logTag, "App Ble Status "+appBleStatus);
                }
                // A refresh runs only from the DISCONNECTED or IDLE state. Any other BLE state is
                // left untouched when Bluetooth comes on.
                if(PRAppBleStatus.DISCONNECTED.equals(appBleStatus) ||
                        PRAppBleStatus.IDLE.equals(appBleStatus)) {
                    refreshAll2();
                }

            } else if("BLUETOOTH_TURNED_OFF".equals(intent.getAction())) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "BLUETOOTH_TURNED_OFF");
                }

            } else if("BLUETOOTH_TURNING_ON".equals(intent.getAction())) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "BLUETOOTH_TURNING_ON");
                }
            } else if("BLUETOOTH_TURNING_OFF".equals(intent.getAction())) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "BLUETOOTH_TURNING_OFF");
                }
            }
        }
    };
    private FavoritesChangedListener favoritesChangedListener;
    //endregion

    public CalvanorActivity() {
        cardLimit = -1;
    }

    /**
     * Draw devices. If we haven't loaded device infos yet, do nothing.
     */
    private void drawDevices() {
        List<PRDevice> devices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

        // Nothing is drawn until the device list is non-empty and DEVICES_INFO_LOADED has set
        // cardsShown.
        if (devices != null && !devices.isEmpty() && cardsShown) {
            // The mode is read before it is reset to idle, so recentering depends on the state the
            // scan was in, mode 1.
            int scanState = scanningView.getMode();
            scanningView.updateState(STATE_IDLE);
            refreshDeviceCards();
            if (scanState == 1) { centerListView(); }
        }
    }

    /**
     * Show coachmark tutorial step.
     */
    final void showTutorialStep(int tutorialStep)
    {
        // Show the fade
        isTutorialShowing = true;
        // The mask is applied only when the action bar has a custom view. The tutorial itself is
        // shown regardless.
        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null)
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF5C7281));
            getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor
                    (R.color
                            .tutorial_mask));
            getSupportActionBar().getCustomView().setAlpha(.4f);

            actionBarMask.setVisibility(View.VISIBLE);
            actionBarMask.setBackgroundColor(getResources().getColor(R.color.tutorial_mask));
            actionBarMask.setAlpha(0.2f);
        }
        tutorialView.showTutorial(tutorialStep);
        tutorialView.setVisibility(View.VISIBLE);
    }

    /**
     * Will return true if the device has the inputted scan code, else false.
     * @param device
     * @param scanCode
     * @return
     */
    private boolean deviceHasScanCode(PRDevice device, String scanCode) {
        // Null device or info, an empty scanCode, or an empty code list all return false.
        if (device != null && device.getDeviceInfo() != null &&
                !TextUtils.isEmpty(scanCode) && !Utils.isEmpty(device.getDeviceInfo().getScanToPayCodes())) {
            // Both sides are trimmed and compared case-insensitively, and blank codes are skipped.
            // For example, " AB12 " matches "ab12".
            scanCode = scanCode.trim();

            for (String code : device.getDeviceInfo().getScanToPayCodes()) {
                if (!TextUtils.isEmpty(code) && code.trim().equalsIgnoreCase(scanCode)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called after scan when we have 0 devices found.
     *
     */
    private void handleNoDevicesFound() {
        CalvaNorSDK calvaNorSDK = CalvaNorSDK.INSTANCE;
        // The count is checked again at call time, so a scan that found devices after being
        // triggered keeps running.
        if (calvaNorSDK.getDeviceManager().getDevicesCount() == 0) {
            calvaNorSDK.getDeviceManager().stopScan();
            machineStatusView.hide(); // hide status message, replace with no devices message
            updateScanningState(); // re-show the scan prompt.
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click handler for hamburger button. Will toggle the navigation.
     */
    private void toggleNavigationDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                FlurryManager.logEvent("EVENT_LEFT_MENU_OPENED");
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Is this device in the expected operator selected by the user?
     * <p>
     * This only applies if operator nav is enabled.
     *
     * @param deviceId
     * @return
     */
    private boolean isDeviceInChosenOperator(long deviceId) {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        // Calling this also refreshes the accountManager field.
        accountManager = AccountManager.getInstance();

        // All conditions must hold: a device with info, operator nav enabled, a chosen role with a
        // company, and equal operator ids. With operator nav off this is always false.
        return (device != null && device.getDeviceInfo() != null &&
                Utils.isOperatorNavEnabled(this) &&
                accountManager.getChosenRole() != null && accountManager.getChosenRole().getCompany() != null &&
                device.getDeviceInfo().getOperatorId().equals(accountManager.getChosenOperatorId()));
    }

    /**
     * Handle post-purchase.
     *
     * @param deviceId
     */
    private void handlePurchaseComplete(long deviceId) {

        // The purchase count is incremented before any checks, so it counts even when the user or
        // device is null below.
        RateCalvaNor.getInstance().incrementPurchaseCount(this);
        // Fetch the device info from SDK
        CalvaNorSDK calvaNorSDK = CalvaNorSDK.INSTANCE;
        PRDevice device = calvaNorSDK.getDeviceManager().getPRDevice(deviceId);
        PRUser user = accountManager.getUser();
        // If the user started with txn url include the txnCallback as url and trigger the intent
        if (txnCallback!=null) {
            // "exit" ends the process immediately, and nothing after this line runs. Any other
            // value is parsed as a URI and opened in a new task, and the method then continues.
            if (txnCallback.equals("exit")) {
                // Exit when the callback asks for it
                System.exit(0);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(txnCallback));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }

        if (user != null && device != null) {
            boolean isFavorite = false;
            FavoritesManager favoritesManager = accountManager.getFavoritesManager();
            // Favorites are held as strings, so the numeric id is converted before the lookup. For
            // example, 12345 is checked as "12345".
            ArrayList<String> list = new ArrayList<>(
                    Arrays.asList(favoritesManager.getFavorites()));

            updateCurrencyView();

            isFavorite = list.contains(Long.toString(deviceId));

            Map<String, String> params = FlurryManager.getDataMap("isFavorite", isFavorite ? "yes" : "no");
            params.put("EMAIL", user.getEmail());
            params.put("_id", user.getId());
            params.put("deviceId", "" + deviceId);
            FlurryManager.logEvent("User_PurchasedItem", params);

            Map<String, String> purchaseTimeParams = FlurryManager.getDataMap("deviceId", "" + deviceId);
            // The time is measured from the device's connected time.
            purchaseTimeParams.put("timeInSeconds", FlurryManager.getTimeDifference(device.getConnectedTime()));
            FlurryManager.logEvent("EVENT_BK_PURCHASE_TIME", purchaseTimeParams);

            Map<String, String> usageParams = FlurryManager.getDataMap(
                    "layout", cardLayoutClassic ? "laundry" : "classic"
            );
            usageParams.put("_id", user.getId());
            usageParams.put("deviceId", "" + deviceId);
            // The category is added only when the whole info, category and name chain is non-null.
            if (device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null &&
                    device.getDeviceInfo().getDeviceCategory().getCategory() != null) {
                usageParams.put("category", device.getDeviceInfo().getDeviceCategory().getCategory());
            }
            FlurryManager.logEvent("EVENT_LAYOUT_USED", usageParams);

            PROffer offer = null;

            // The offer is resolved from the device's current offer id before
            // clearOfferSelections() below, so this lookup must stay above that call.
            if (device.getDeviceInfo() != null) {
                offer = device.getDeviceInfo().getOfferById(device.getOfferId());
            }

            calvaNorSDK.getDeviceManager().clearOfferSelections();

            // Only the list layout keeps per-device machine cards to refresh. A missing card is
            // skipped.
            if (!cardLayoutClassic) {
                MachineCardFlipper card = getMachineCardForDevice(deviceId);

                if (card != null){
                    card.updateStatus();
                    card.checkToShowRewardSuccess();
                }
            }

            // An offer with a positive UPC count starts the scan-offer flow instead of the rate
            // dialog. The two paths never both run here.
            if (offer != null && offer.getConditions() != null
                    && offer.getConditions().getUpcCount() > 0) {
                startScanOffer(deviceId, offer, true);
            } else{
                // The rate dialog is posted to the UI thread because this method can be reached
                // from SDK callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CalvanorActivity.this != null) {
                            RateCalvaNor.getInstance().
                                    showRateDialog(
                                            RateCalvaNor.RateEvents.EVENT_PURCHASE,
                                            CalvanorActivity.this
                                    );
                        } else {
                            FlurryRateEventsHelper.logRateEvent(
                                    RateCalvaNor.RateEvents.EVENT_DIALOG_FAILED,
                                    RateCalvaNor.RateSubEvents.EVENT_RATE
                            );
                        }
                    }
                });
            }

            // Passing null and 0 clears the offer banner after every completed purchase.
            applyOfferBanner(null, 0);

            showCompleteProfileReminder();

            // The notification permission is requested after each purchase for as long as it is
            // not granted.
            if (!permissionHelper.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                permissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS,
                        REQUEST_CODE_POST_NOTIFICATIONS, true);
            }
        }
    }

}
