/*
 * Finds nearby payment devices over Bluetooth through the CalvaNorSDK singleton and shows them
 * either as swipeable machine cards in a ViewPager or as a sticky-header list in a RecyclerView,
 * then drives connect, purchase, servicing and scan-to-pay flows from those views. onCreate builds
 * the card listener, the comparator and the views. onResume either auto-logs-in through
 * handleLaunchIntent or resumes scanning, and then requests location permission; granting it leads
 * to initSdk, which starts scanning. SDK callbacks such as onScanStopped, onDeviceInfoUpdate and
 * onConnectionNotification, together with local broadcasts caught by broadcastReceiver, redraw the
 * cards. The shared handler carries delayed UI work and the messages 1 and 2 that IncomingHandler
 * turns into no-devices and device-found handling. Fields such as cardLayoutClassic,
 * machineCardFlipper, selectedDevice, deviceId and cameraMode are shared state that many of these
 * paths read and write, so the order of calls matters.
 */
package com.calvanor.calvanor.activity;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.LaundryViewCardItem;
import com.calvanor.calvanor.adapters.LaundryViewItem;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.CustomerSupportDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.InfoDialog2;
import com.calvanor.calvanor.dialogs.InfoDialog2Model;
import com.calvanor.calvanor.dialogs.InfoDialog;
import com.calvanor.calvanor.dialogs.InfoDialogModel;
import com.calvanor.calvanor.dialogs.InfoMessageDialog;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.PinEntryDialog;
import com.calvanor.calvanor.dialogs.PushNotificationInfoDialog;
import com.calvanor.calvanor.dialogs.ScanDialog;
import com.calvanor.calvanor.dialogs.SearchToSelectDialog;
import com.calvanor.calvanor.dialogs.UploadPhotoPinEntryDialog;
import com.calvanor.calvanor.dialogs.VendNowPopoverDialog;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CouponRedemptionHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.DeviceImageUploadHelper;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.PushNotification;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.helpers.biometrics.BiometricUtils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.InfoMessageWithArrow;
import com.calvanor.calvanor.views.MachineBackOperatorLayout;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineFrontLayout;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.navigationdrawer.NavigationDrawerMenuItem;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.core.PRServiceInfo;
import com.calvanor.payrangesdk.core.ble.BrspConnection;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRAlertMessageList;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRPhoneUser;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRSimpleMessageResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.rate.FlurryRateEventsHelper;
import com.calvanor.rate.RateCalvaNor;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * The activity implements the listener interfaces of the navigation drawer, scan-offer helper,
 * account manager, tutorial view, Google Pay manager, custom URL helper, permission helper, device
 * SDK and Tapjoy. Each of those callbacks therefore lands on this one object and works on the same
 * fields as the activity's own code.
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
        /**
         * Mirrors each add and remove from FavoritesManager into the account manager so both hold
         * the same favorites. An instance is registered in registerAccountListeners and removed
         * again in onDestroy.
         */
        @Override
        public void onFavoriteAdded(String deviceId) {
            AccountManager.getInstance().onFavoriteAdded(deviceId);
        }

        @Override
        public void onFavoriteRemoved(String deviceId) {
            AccountManager.getInstance().onFavoriteRemoved(deviceId);
        }
    }

    /**
     * Holds the activity only through a WeakReference. A message still queued after the activity
     * has been collected finds null and is dropped, and the queue does not keep the activity
     * alive.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<CalvanorActivity> activityRef;

        IncomingHandler(CalvanorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CalvanorActivity activity = activityRef.get();
            if (activity == null) return;

            // msg.what 1 is MSG_NO_DEVICES_FOUND and 2 is MSG_DEVICE_FOUND. refreshAllDevices and
            // onResume post them 30 s and 5 s ahead, and onPause removes both.
            switch (msg.what) {
                case MSG_NO_DEVICES_FOUND:
                    activity.handleNoDevicesFound();
                    break;
                case MSG_DEVICE_FOUND:
                    activity.logDeviceFoundEvent();
                    break;
            }
        }
    }

    /**
     * Simple class name, used as the PRLog tag for this activity's debug output.
     */
    private final String logTag = this.getClass().getSimpleName();

    //region Constants & Enums
    private final int cardLimit;
    /**
     * Sent with EVENT_CARD_MOVE_COUNT_BEFORE_SWIPE_UP when a card is swiped up, then set back to
     * zero there and whenever a card slides down.
     */
    private int leftMoveCount = 0, rightMoveCount = 0;

    private enum CardUILayout {
        CLASSIC,
        LIST
    }

    /**
     * Scanning-view state 0, which drawDevices sets once devices are drawn. showScanningState uses
     * 1 for scanning, and updateScanningState uses 2 to 6 for the reasons no scan can run.
     */
    private static final int STATE_IDLE = 0;
    private static final int REQUEST_CODE_BLE_SCAN = 101;
    private static final int REQUEST_CODE_CAMERA = 102;
    private static final int REQUEST_CODE_LOCATION = 103;
    private static final int REQUEST_CODE_CONTACTS = 104;
    private static final int REQUEST_CODE_STORAGE = 105;
    /**
     * Request code for the POST_NOTIFICATIONS request that is made after a completed purchase and
     * after a signed-in user authenticates.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 106;

    private static final int TUTORIAL_STEP_FIRST = 1;
    private static final int TUTORIAL_STEP_SECOND = 2;
    /**
     * Request code for location requests made by requestLocationPermission. When the grant
     * arrives, startLocationUpdates calls initSdk only for this value, so other location grants do
     * not set up the SDK.
     */
    public static final int LOCATION_PERMISSION_FOR_BLE_SCAN = 7;
    // Delay constants
    private static final int SHORT_DELAY_MS = 5000;
    private static final int MEDIUM_DELAY_MS = 30000;
    private static final int LONG_DELAY_MS = 300000;
    private static final int ONE_SECOND_MS = 1000;
    /**
     * Pending camera action set by setPendingAction and read when the permission result or the
     * activity result comes back. 2 is scan-to-select, 3 the SPID scan, 4 the offer UPC scanner, 6
     * the machine card, and any other value takes a photo; 1 picks the "for pictures" denial text.
     * Reset to 0 once the action finishes or is declined.
     */
    private int cameraMode = 0;
    /**
     * Number of the tutorial step last started by showSelectMachineTutorial (1) or
     * showSignupTutorial (4). showSignupTutorial closes an open tutorial only when this is 1.
     */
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
    /**
     * True exactly when cardLayout is LIST, that is when the RecyclerView list is used; false
     * means the ViewPager of machine cards. setCardLayout and resolveCardLayout keep the two
     * fields in step.
     */
    private boolean cardLayoutClassic;
    /**
     * Set by onCreate and cleared by onUserAuthSuccess, onUserAuthError and by handleLaunchIntent
     * showing an error. In onResume a signed-in user with this still true goes through
     * onUserAuthSuccess (welcome screen); once false, resumes take the scan-and-reauthorize path
     * instead.
     */
    private boolean initialized;
    /**
     * Set when the DEVICES_INFO_LOADED broadcast arrives and cleared by refreshAllDevices.
     * drawDevices and showDeviceList draw only while it is true, and showScanningState leaves the
     * scanning view alone while it is true.
     */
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
    /**
     * Device whose connection is held back while the attendant comment is collected.
     * onPreConnectionNotification calls onConnect again for it when it reports READY; 0 means no
     * such device, and both onConnect and onDisconnect reset it.
     */
    private long connectingDeviceId;
    private ScanDialog scanDialog;
    /**
     * Created on CONNECTION_SUCCESS when showVendNowPopover is set, and dismissed and nulled on
     * DISCONNECTED. While it is non-null the select-on-machine info message is not shown.
     */
    private VendNowPopoverDialog vendNowDialog;
    private SearchToSelectDialog searchToSelectDialog;
    private ImageView leftIcon;
    private TextView titleText;
    private RelativeLayout mainContainer;
    private DrawerLayout drawerLayout;
    private CalvaNorLeftView navigationView;
    private boolean scanRequested, refreshPending, deviceConnected, resumedOnce;
    private Toolbar toolbar;
    /**
     * Replaced by a new IncomingHandler in setupToolbarAndListeners, and created by
     * configureBleThread or onResume if still null. It carries posted runnables, the scan-status
     * messages, and may be passed to BrspConnection for BLE callbacks.
     */
    private Handler handler;
    private Runnable scanRunnable;
    private Runnable refreshRunnable;
    private static View sharedView;
    private ConfirmDialog confirmDialog;
    private ErrorDialog errorDialog;
    private ErrorDialog secondaryErrorDialog;
    /**
     * One dialog is reused by showProgressDialog. dismissProgressDialog nulls it so the next call
     * builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private CameraHelper cameraHelper;
    private LocationHelper locationHelper;
    private ScanOfferHelper scanOfferHelper;

    /**
     * File path returned by cameraHelper.takePhoto. When the photo result for request 0 comes
     * back, it is used ahead of the intent's "data" thumbnail extra.
     */
    private String photoPath;
    BottomBar bottomBar;
    /**
     * Static value prefilled into the attendant comment box. When it is empty the SUBMIT button
     * starts out disabled.
     */
    public static String orderNum;
    /**
     * Experience id waiting to be opened. loadExperience stores it when contents are not loaded or
     * the ad SDK is not connected; launchPendingExperience and onConnectSuccess take it back.
     */
    public static String expIdToLoad;
    /**
     * Static code consumed by doHVCNow, which sends it once for a user with stored credentials and
     * then sets it to null.
     */
    public static String hvcCode;
    /**
     * Read by handlePurchaseComplete after every successful purchase. "exit" ends the process, and
     * any other value is opened as a URI in a new task.
     */
    public static String txnCallback;
    public static boolean isReceiptScanned;
    /**
     * Device selected on screen. It is written only by selectDevice(PRDevice) and drives the
     * currency shown, the title and whether the scan FAB is visible.
     */
    private PRDevice selectedDevice;
    /**
     * Marks a rescan the user started from the toolbar or scanning view. The next
     * logDeviceFoundEvent then logs EVENT_DEVICE_FOUND_AFTER_REFRESH_ALL and clears the flag.
     */
    private boolean bleFallbackMode;
    private boolean clearingDevices;
    private CustomUrlHelper customUrlHelper;
    private RelativeLayout infoMessageContainer;
    /**
     * View laid over the toolbar. It is visible while the drawer is locked or a tutorial runs, and
     * its touch listener from createTouchBlocker consumes every touch so toolbar buttons cannot be
     * pressed.
     */
    private View actionBarMask;
    /**
     * True while a coach-mark tutorial is on screen. Several paths read it to dismiss or avoid
     * starting a tutorial, and onTutorialDismiss clears it.
     */
    boolean isTutorialShowing;
    private FloatingActionButton chatFab;

    private String pendingMessage;
    /**
     * Item selection label captured on CONNECTING and used in the now_selecting_item message after
     * a keypad connection succeeds; DISCONNECTED clears it to an empty string.
     */
    private String pendingTitle;
    /**
     * Static registration code consumed once by doRegisterDevice, which clears it before opening
     * the register_device web flow.
     */
    public static String registrationData;
    /**
     * Set by connectDevice and cleared by onDisconnect. logBkConnectionEvent adds the seconds
     * elapsed since it when it is set.
     */
    private Date connectStartTime;

    private PermissionHelper permissionHelper;
    /**
     * Non-null while a push popup is open. handlePendingCustomUrl does nothing during that time;
     * the dialog's onDismiss nulls it.
     */
    private PushNotificationInfoDialog pushNotificationDialog;

    private AccountManager accountManager;
    /**
     * Splash panel holding the retry and sign-out buttons. It is shown at start and on login
     * errors and hidden once authentication succeeds.
     */
    private RelativeLayout bottomContainer;
    /**
     * Offer image shown in the connecting status. It is paired with offerBlurb and deviceId, which
     * applyOfferBanner sets together.
     */
    private Drawable backgroundDrawable;
    /**
     * At most one biometric prompt exists; showBiometricPrompt dismisses the previous one before
     * building a new one.
     */
    private BiometricManager biometricManager;
    /**
     * Created in onCreate before initViews, because MainCardFlipper and every MachineCardFlipper
     * receive it when constructed; creating it later would hand those cards null.
     */
    private CardInteractionListener cardInteractionListener;
    /**
     * Card currently shown in the pager. It is updated on page change, in refreshCardViews and in
     * setCardLayout, and some photo paths fill it lazily from getCurrentMachineCard.
     */
    private MachineCardFlipper machineCardFlipper;

    private PopupMenu overflowMenu;
    private ImageView overflowButtonView;
    /**
     * User seen by the previous onUserUpdated. Null there means the current call is the first with
     * a user, which triggers the full login reset.
     */
    private PRUser currentUser;
    /**
     * Ids of the user's experiences concatenated by onUserUpdated. The list is rebound only when
     * the new key differs, and it starts as "GUEST".
     */
    private String lastExperienceKey = "GUEST";
    private Button retryButton;
    private Button actionButton;
    /**
     * Built in onCreate and used by refreshCardViews to order the pager when it holds more than
     * three cards.
     */
    private Comparator<MachineCardFlipper> cardComparator;
    private String offerBlurb;
    /**
     * Experiences copied from the user in onUserUpdated, or null before that and during an update.
     * loadExperience treats null or empty as "not loaded yet".
     */
    private List<PRLocalContent> localContents;
    private Date lastRefreshDate;
    private Set<Long> shownDeviceIds;
    private boolean usersActive;
    private boolean promotionShown;
    /**
     * Registered with LocalBroadcastManager for the actions listed in setupToolbarAndListeners and
     * unregistered in onDestroy. Each broadcast is dispatched on its action string.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("FUNDS_UPDATE".equals(intent.getAction())) {
                // The sender states whether this is the user's first funding; only a first funding
                // can lead to the post-signup tutorial below.
                final boolean hasUserFundedBefore = intent.getBooleanExtra(
                    "MESSAGE_FUNDS_HAS_USER_FUNDED_BEFORE",
                    false
                );

                // Dismiss the tutorial if it is showing.
                if(isTutorialShowing) {
                    tutorialView.dismissTutorial();
                    isTutorialShowing = false;
                }
                // After 3 s, if the activity still exists: reauthorize all devices for the new
                // balance, show the funding rate dialog, and on a first funding with neither
                // post-signup tutorial seen, wait another 3 s and show tutorial step 5 over a copy
                // of the current card.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!CalvanorActivity.this.isDestroyed())
                        {
                            resetAndReauthDevices("BroadcastReceiver - Broadcast message for funds udpate recieved", false);
                            RateCalvaNor.getInstance()
                                    .showRateDialog(RateCalvaNor.RateEvents.EVENT_FUNDING, CalvanorActivity.this);
                            if(!isTutorialShowing) {
                                if(!hasUserFundedBefore) {
                                    Boolean hasUserSeenPostSignupTutorial = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_after_signup_2_shown");
                                    Boolean hasUserSeenPostSignUpTutorial = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_swipe_up_after_mobile_verification_shown");
                                    //if tutorial shown is false show the tutorial
                                    if(!hasUserSeenPostSignupTutorial && !hasUserSeenPostSignUpTutorial) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Needs a current pager card with a device, because
                                                // showTutorialMachineCard copies that card into the
                                                // tutorial overlay.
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
                // A missing device_id extra gives -1, for which no pager card is found, so nothing
                // is redrawn. The list layout is not touched here.
                updateCardView(deviceId);
            } else if ("SIGNOUT".equals(intent.getAction())) {
                signOutUser("user_deactivated");

            } else if ("OPERATOR_SETTINGS_CHANGED".equals(intent.getAction())){
                // Clears the chosen operator and role only for a user that has roles, then redraws
                // the drawer for the new operator settings.
                PRUser user = accountManager.getUser();
                if (user != null && user.getRoles() != null){
                    accountManager.setChosenOperatorAndRole(null, null);
                }
                navigationView.redrawNavigation();

            } else if("BROADCAST_PUSH_NOTIFICATION".equals(intent.getAction())) {
                String lastActivity = AccountManager.getInstance().getCurrentActivity();

                // Shows the push popup only when onStart recorded this activity as the current
                // one, so a push that arrives while another screen is on top is not shown here.
                if(lastActivity != null && lastActivity.equals(CalvanorActivity.this.getClass().getSimpleName())) {
                    showPushNotification(intent);
                }

            } else if("DEVICES_INFO_LOADED".equals(intent.getAction())) {
                // The sender can turn on local content for the current user before the devices are
                // drawn.
                if(intent.getBooleanExtra("LOCAL_CONTENT_ENABLED", false)) {
                    if(AccountManager.getInstance().getUser() != null)
                        AccountManager.getInstance().getUser().setLocalContentEnabled(true);
                }
                cardsShown = true;
                if(PRLog.ENABLE_LOGS) PRLog.d(logTag, "deviceInfoLoad so lets draw the devices.");
                // Only the list layout is drawn from this broadcast; in card layout, cards are
                // refreshed per device in onDeviceInfoUpdate.
                if (cardLayoutClassic && CalvaNorSDK.INSTANCE.getDeviceManager() != null){
                    drawDevices();
                }
            } else if("BROADCAST_CHECK_TOUCH_ID".equals(intent.getAction())) {
                if(!AccountManager.getInstance().hasBioMetricAuthCredentials()) // Only ask for biometric login if the user does not have it enabled
                {
                    Utils.setSharedPrefBool(getApplicationContext(), "ENABLE_BIOMETRIC_LOGIN_ASKED", true); // Avoid asking again
                    // The asked flag is stored before checking hardware support, so users without
                    // biometrics are not asked again either.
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
                // Rescans only when the SDK reports DISCONNECTED or IDLE, so a scan or connection
                // already running is left as it is.
                if(PRAppBleStatus.DISCONNECTED.equals(appBleStatus) ||
                        PRAppBleStatus.IDLE.equals(appBleStatus)) {
                    refreshAllDevices();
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
    /**
     * Shared device id written by applyOfferBanner and setPendingAction. It is read for the
     * connecting banner, by openScanner, the SPID scan dialog, camera case 6 and the photo result.
     * Each later write replaces the earlier value, so these flows share one slot.
     */
    private long deviceId;
    private Runnable pendingRunnable;
    private boolean refreshStarted;
    private Runnable runnable;
    private static final int MSG_NO_DEVICES_FOUND = 1;
    private static final int MSG_DEVICE_FOUND = 2;
    /**
     * Set on CONNECTING for keypad devices that have no item selected and no TL keys, and read on
     * CONNECTION_SUCCESS to open VendNowPopoverDialog.
     */
    private boolean showVendNowPopover;
    /**
     * Devices for which the "sent a few minutes ago" prompt has already been shown.
     * isRecentlyConnected returns false for them, so that prompt appears at most once per device
     * for this activity instance.
     */
    private Set<Long> favoriteDeviceIds;
    /**
     * Static so the static decideHamburgerBadgeVisibility can reach it; it is null until initViews
     * finds the badge in the toolbar.
     */
    private static View hamburgerBadge;
    /**
     * swipeActiveCard reads it to choose between swiping the main card left and bringing the pager
     * card down.
     */
    private boolean isMainCardMode = false;
    private RelativeLayout mainLayout;
    private boolean userImprovementEnabled;
    private boolean tapjoyInitialized = false;
    /**
     * True while a service-button pulse is queued on handler, so scheduleServiceButtonAnimation
     * queues at most one.
     */
    private boolean serviceButtonAnimationPosted;
    private ErrorDialog pushRationaleDialog;
    /**
     * Pulse runnable created once by scheduleServiceButtonAnimation; onDestroy removes it from
     * handler.
     */
    private Runnable hideTask;
    private Runnable pendingTutorialCheck;
    private static final String ARC_DEVICE_SEEN = "ARC_DEVICE_SEEN";
    private int requestCode;
    /**
     * True from onCreate until the first onResume that requests location permission.
     */
    private boolean freshStart;
    private RelativeLayout rootLayout;
    /**
     * When set, onScanStopped restarts scanning even if the scan found nothing, and then clears
     * it.
     */
    private boolean forceRescan;
    //endregion

    public CalvanorActivity() {
        // cardLimit is final and fixed to -1 at construction.
        cardLimit = -1;
    }

    /**
     * Draw devices. If we haven't loaded device infos yet, do nothing.
     */
    private void drawDevices() {
        // Draws nothing while the SDK list is null or empty or before device infos have arrived
        // (cardsShown false). The scanning mode is read before the view is set to idle, so that a
        // view that was in mode 1 recentres the list on the strongest device after the redraw.
        List<PRDevice> devices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

        if (devices != null && !devices.isEmpty() && cardsShown) {
            int scanState = scanningView.getMode();
            scanningView.updateState(STATE_IDLE);
            updateCardView();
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
        // isTutorialShowing is set even without an action bar. With one, the toolbar is tinted
        // with the mask color at 40% alpha and actionBarMask is shown at 20% alpha, which dims the
        // toolbar and consumes its touches; onTutorialDismiss restores both.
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
        if (device != null && device.getDeviceInfo() != null &&
                !TextUtils.isEmpty(scanCode) && !Utils.isEmpty(device.getDeviceInfo().getScanToPayCodes())) {
            // Both sides are trimmed and compared ignoring case, so " 12ab" matches a stored "12AB
            // ". Empty entries in the list are skipped, and a null device, missing info, empty
            // code or empty list gives false.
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
        // The count is checked again because message 1 was queued 30 s earlier; if a device turned
        // up in the meantime, scanning continues and the view is left as it is.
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
        // Only opening the drawer is logged. Nothing happens before onCreate has found the
        // DrawerLayout.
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
        // True only when operator navigation is on, a role with a company is chosen and the
        // device's operator id equals the chosen operator id; an unknown device or one without
        // info gives false. It also refreshes the shared accountManager field from the singleton.
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        accountManager = AccountManager.getInstance();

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

        // Runs on TRANSACTION_SUCCESSFUL. The purchase is counted for the rate prompt, and
        // txnCallback is handled before the user and device are looked up, so the callback runs
        // even when either is unknown.
        RateCalvaNor.getInstance().incrementPurchaseCount(this);
        // Fetch the device info from SDK
        CalvaNorSDK calvaNorSDK = CalvaNorSDK.INSTANCE;
        PRDevice device = calvaNorSDK.getDeviceManager().getPRDevice(deviceId);
        PRUser user = accountManager.getUser();
        // If the user started with txn url include the txnCallback as url and trigger the intent
        if (txnCallback!=null) {
            if (txnCallback.equals("exit")) {
                // Exit when the callback asks for it
                System.exit(0);
            } else {
                // Any callback other than "exit" is parsed as a URI and opened with ACTION_VIEW in
                // a new task.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(txnCallback));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }

        // Analytics, offer follow-up, the profile reminder and the notification request all need
        // both a known user and a known device.
        if (user != null && device != null) {
            boolean isFavorite = false;
            FavoritesManager favoritesManager = accountManager.getFavoritesManager();
            // Favorites are held as strings, so the device id is compared in decimal text; id 4021
            // is looked up as "4021".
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
            purchaseTimeParams.put("timeInSeconds", FlurryManager.getTimeDifference(device.getConnectedTime()));
            FlurryManager.logEvent("EVENT_BK_PURCHASE_TIME", purchaseTimeParams);

            // Records "laundry" when the list layout is in use and "classic" for the card pager.
            Map<String, String> usageParams = FlurryManager.getDataMap(
                    "layout", cardLayoutClassic ? "laundry" : "classic"
            );
            usageParams.put("_id", user.getId());
            usageParams.put("deviceId", "" + deviceId);
            if (device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null &&
                    device.getDeviceInfo().getDeviceCategory().getCategory() != null) {
                usageParams.put("category", device.getDeviceInfo().getDeviceCategory().getCategory());
            }
            FlurryManager.logEvent("EVENT_LAYOUT_USED", usageParams);

            PROffer offer = null;

            // The offer is read before clearOfferSelections, so the UPC check below uses the offer
            // chosen for this purchase.
            if (device.getDeviceInfo() != null) {
                offer = device.getDeviceInfo().getOfferById(device.getOfferId());
            }

            calvaNorSDK.getDeviceManager().clearOfferSelections();

            // In card layout the device's card refreshes its status and may show the reward
            // success view; the list layout is not touched here.
            if (!cardLayoutClassic) {
                MachineCardFlipper card = getMachineCardForDevice(deviceId);

                if (card != null){
                    card.updateStatus();
                    card.checkToShowRewardSuccess();
                }
            }

            // An offer that needs one or more UPC scans starts the camera flow through
            // startScanOffer instead of the rate prompt; every other purchase shows the purchase
            // rate dialog.
            if (offer != null && offer.getConditions() != null
                    && offer.getConditions().getUpcCount() > 0) {
                startScanOffer(deviceId, offer, true);
            } else{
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

            // Clears the offer banner and blurb and sets the shared deviceId to 0 after each
            // purchase.
            applyOfferBanner(null, 0);

            showCompleteProfileReminder();

            // After a purchase, asks for notification permission with a rationale if it has not
            // been granted.
            if (!permissionHelper.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                permissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS,
                        REQUEST_CODE_POST_NOTIFICATIONS, true);
            }
        }
    }

    /**
     * Runs as message 2 five seconds after a refresh and on every scan stop. A user-started rescan
     * logs its own event and clears bleFallbackMode. Otherwise one device-found event is logged
     * until onStop deletes device_found_flurry_event_thrown; the after-signup variant is used only
     * while user_registered_at is set and its own flag is still unset.
     */
    private void logDeviceFoundEvent() {
        Map<String, String> dataMap = FlurryManager.getDataMap("deviceCount",
                        "" + CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount());

        if (bleFallbackMode) {
            bleFallbackMode = false;
            FlurryManager.logEvent("EVENT_DEVICE_FOUND_AFTER_REFRESH_ALL", dataMap);
        } else if (!Utils.getSharedPrefBool(getApplicationContext(), "device_found_flurry_event_thrown")) {
            if (Utils.getSharedPrefLong(this, "user_registered_at") > 0
                    && !Utils.getSharedPrefBool(getApplicationContext(), "device_found_flurry_event_after_register_thrown")) {
                FlurryManager.logEvent("EVENT_DEVICE_FOUND_AFTER_SIGNUP", dataMap);
                Utils.setSharedPrefBool(getApplicationContext(), "device_found_flurry_event_after_register_thrown", true);
            } else {
                FlurryManager.logEvent("EVENT_DEVICE_FOUND", dataMap);
            }
            Utils.setSharedPrefBool(getApplicationContext(), "device_found_flurry_event_thrown", true);
        }
    }

    /**
     * Drops every device authorization (and, when deviceInfoClear is true, the cached device
     * infos) and then asks the SDK to reauthorize all devices. Callers use it after funding,
     * wallet changes, login, coupon redemption and user updates; reasonTag is only logged.
     */
    private void resetAndReauthDevices(String reasonTag, boolean deviceInfoClear) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "reauthAllDevices for reason " + reasonTag);
            PRLog.d("VolleyRequestHandler", "reauthAllDevices for reason " + reasonTag);
        }
        if (deviceInfoClear) {
            CalvaNorSDK.INSTANCE.getDeviceManager().clearDeviceInfos();
        }
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
        CalvaNorSDK.INSTANCE.getDeviceManager().reauthorizeAllDevices();
    }

    /**
     * Guests get the guest view, with the tips variant when the selected device is a tips device.
     * Otherwise the currency comes from the selected device, then the user's default, then the
     * per-user index USER_SELECTED_CURRENCY_<id> with -1 when nothing is stored. Without a user it
     * stays null and null is passed to the bar.
     */
    private void updateCurrencyView() {
        if (bottomBar != null) {
            PRId user = AccountManager.getInstance().getUser();

            if (AccountManager.getInstance().isGuestSession()) {
                bottomBar.chooseGuestView(Utils.isTipsDevice(selectedDevice));
            } else {
                PRCurrency currency = null;

                if (selectedDevice != null && selectedDevice.getDeviceInfo() != null) {
                    currency = selectedDevice.getDeviceInfo().getCurrency();
                }

                if (currency == null && user != null) {
                    // if not available populate with default currency
                    currency = AccountManager.getInstance().getUser().getDefaultCurrency();
                    if (currency == null) {
                        int currencyIndex = Utils.getSharedPrefInt(getApplicationContext(), "USER_SELECTED_CURRENCY_" + user.getId(), -1);
                        currency = PRCurrency.createWithIndex(currencyIndex);
                    }
                }
                bottomBar.updateCurrency(currency);
            }
        }
    }

    /**
     * The status "started" opens the timed EVENT_BK_CONNECTION event; any other status ends it
     * with that status attached. The device id, and the seconds since connectStartTime when both
     * are available, are added to the data.
     */
    private void logBkConnectionEvent(PRDevice prDevice, String status) {
        Map dataMap = FlurryManager.getDataMap("status", status);

        if (prDevice != null) {
            dataMap.put("deviceId", "" + prDevice.getDeviceId());

            if (connectStartTime != null) {
                String timeInSeconds = FlurryManager.getTimeDifference(connectStartTime);
                if (!TextUtils.isEmpty(timeInSeconds)) {
                    dataMap.put("timeInSeconds", timeInSeconds);
                }
            }
        }

        if ("started".equals(status)) {
            FlurryManager.logEvent("EVENT_BK_CONNECTION", dataMap, true);
        } else {
            FlurryManager.endTimedEvent("EVENT_BK_CONNECTION", dataMap);
        }
    }

    private void startScanOnRecovery() {
        // Called after login; a scan that fails to start is logged but not retried from here.
        if (startDeviceScan()) {
            if (PRLog.ENABLE_LOGS)
                PRLog.d(logTag, "scan started on recovery");
        }
    }

    /**
     * The old value of cardLayoutClassic is kept to detect a real change, and the new choice is
     * saved to CARD_LAYOUT_LAST_USED. The list path hides the main card, unselects all devices and
     * reattaches the adapter only on a change. The card path re-reads the current pager card and
     * selects its device. updateCardView then redraws for the new layout.
     */
    private void setCardLayout(CardUILayout cardUILayout) {
        boolean flag = cardLayoutClassic;
        cardLayout = cardUILayout;
        cardLayoutClassic = CardUILayout.LIST.equals(cardLayout);

        Utils.setSharedPrefString(this.getApplicationContext(), "CARD_LAYOUT_LAST_USED", cardLayout.name());

        boolean listLayoutChanged = flag != cardLayoutClassic;

        if (cardLayoutClassic) {
            mainCardFlipper.setVisibility(View.GONE);
            laundryAdapter.unSelectDevice(CalvaNorSDK.INSTANCE.getDeviceManager()
                    .getDeviceList());
            selectDevice(null);

            if (listLayoutChanged) {
                recyclerView.setAdapter(laundryAdapter);
                if (laundryAdapter != null) {
                    laundryAdapter.resetList();
                }
            }
            if (laundryAdapter != null) {
                laundryAdapter.syncUI(null);
            }
        } else {
            machineCardFlipper = getCurrentMachineCard();
            if (machineCardFlipper != null) {
                machineCardFlipper.updateView();
            }
            PRDevice prDevice = machineCardFlipper != null ? machineCardFlipper.getPRDevice() : null;
            selectDevice(prDevice);
        }

        updateCardView();
    }

    /**
     * Returns false without doing anything while the SDK is connecting or connected. Servicing
     * goes straight to connectForServicing. A transaction in the list locks the drawer and
     * connects, while in card layout it goes through onCardSwipeUp, which also sets the offer
     * banner. Every started case records connectStartTime and returns true, even when no pager
     * card exists.
     */
    private boolean connectDevice(long deviceId, PRServiceType serviceType, PRServiceConfig config) {
        if (!isBleBusy()) {
            PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager()
                    .getPRDevice(deviceId);
            connectStartTime = new Date();
            if (serviceType != null) {
                CalvaNorSDK.INSTANCE.getDeviceManager()
                        .connectForServicing(deviceId, serviceType, config);
            } else {
                if (cardLayoutClassic) {
                    setDrawerLocked(true);
                    CalvaNorSDK.INSTANCE.getDeviceManager()
                            .connectForTransaction(deviceId);
                } else {
                    MachineCardFlipper machineCard = getMachineCardForDevice(deviceId);
                    onCardSwipeUp(machineCard);
                }
            }
            return true;
        }
        return false;
    }

    private void syncDeviceList() {
        // Only the list layout is synced; the pager is rebuilt separately by refreshCardViews.
        if (cardLayoutClassic && laundryAdapter != null) {
            laundryAdapter.syncUI(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList());
        }
    }

    /**
     * Loads the offer image into an off-screen ImageView. The drawable read right after load() is
     * the placeholder until Picasso finishes, and onSuccess swaps in the image only if deviceId
     * still equals offerDeviceId, so a late image for an earlier device is dropped. A null offer
     * clears banner and blurb and records offerDeviceId, which is 0 in the clearing calls.
     */
    private void applyOfferBanner(PROffer offer, long offerDeviceId) {
        if (offer != null) {
            final ImageView imageView = new ImageView(this);

            Picasso.with(getApplicationContext())
                    .load(offer.getImage())
                    .placeholder(R.drawable.calvanor_logo_only)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (CalvanorActivity.this.deviceId == offerDeviceId) {
                                backgroundDrawable = imageView.getDrawable();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });

            backgroundDrawable = imageView.getDrawable();
            offerBlurb = offer.getBlurb();
            this.deviceId = offerDeviceId;
        } else {
            this.offerBlurb = null;
            this.backgroundDrawable = null;
            this.deviceId = offerDeviceId;
        }
    }

    /**
     * Any stored name other than LIST, including CLASSIC, maps to CLASSIC. getCardLayoutPreference
     * may first choose and save a layout when none is stored.
     */
    private CardUILayout loadCardLayout() {
        String layoutNameKey = getCardLayoutPreference();
        if (CardUILayout.LIST.name().equals(layoutNameKey)) {
            return CardUILayout.LIST;
        } else {
            return CardUILayout.CLASSIC;
        }
    }

    /**
     * Full rescan. With GPS off it only shows the location dialog, and while the SDK is already
     * refreshing it does nothing but show the FAB. Otherwise it restarts the 30 s and 5 s scan
     * messages, reloads the account, resets pager, list, banner and title to the scanning state,
     * and calls the SDK refresh 200 ms later.
     */
    private void refreshAllDevices() {
        connectingDeviceId = 0;

        if (!Utils.isGPSEnabled(this)) {
            showLocationPermissionDialog(R.string.error_sorry, R.string.location_permission_denied_gps_off);
        } else if (!CalvaNorSDK.INSTANCE.getDeviceManager().isRefreshing()) {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "refreshAll clicked");

            // Removing before sending keeps at most one pending message of each kind when
            // refreshes come quickly.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 30 * 1000); // 30 seconds

            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 5 * 1000); // 5 seconds

            setDrawerLocked(false);
            refreshAccount("refreshAll");
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "clearing devices in list");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalvaNorSDK.INSTANCE.getDeviceManager().refresh(true);
                    clearingDevices = false;
                }
            }, 200L);
            refreshStarted = true;
            // Runs 200 ms after the refresh call, so saved machines are checked against the
            // refreshed list and added back as offline devices if absent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preserveSavedDevices();
                }
            }, 400L);


            // Drops the pager pages and hides the main card; cardsShown false keeps drawDevices
            // from drawing until DEVICES_INFO_LOADED arrives again.
            pagerAdapter.resetPages(viewPager);
            cardsShown = false;
            mainCardFlipper.setVisibility(View.GONE);

            laundryAdapter.resetList();
            applyOfferBanner(null, 0);
            showScanningState();

            titleText.setText(getResources().getString(R.string.app_name));
            pageIndicator.setVisibility(View.INVISIBLE);
            // 0 tells the SDK that no device is selected.
            CalvaNorSDK.INSTANCE.getDeviceManager().setCurrentDeviceId(0);
        } else {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "refreshAll() REFRESH_IN_PROGRESS");
        }
        setFabVisible(true);
    }

    /**
     * Pager only; called for FIRMWARE_VERSION_REFRESH. A device without a card is ignored.
     */
    private void updateCardView(long deviceId) {
        MachineCardFlipper machineCard = pagerAdapter.getCardOfDeviceId(deviceId);
        if (machineCard != null) {
            machineCard.updateView();
        }
    }

    /**
     * Collects the keys of Utils.getMyMachinesList as device ids; the stored values are not used.
     */
    private List<Long> getMyMachineIds() {
        LongSparseArray<Long> myMachinesList = Utils.getMyMachinesList(this, 4.0d);
        List<Long> deviceIds = new ArrayList<>();
        for (int i = 0; i < myMachinesList.size(); i++) {
            deviceIds.add(myMachinesList.keyAt(i));
        }
        return deviceIds;
    }

    /**
     * In consumer mode the layout becomes LIST when unset or CLASSIC. Outside consumer mode an
     * unset layout becomes CLASSIC and a set one is kept. Since showScanningState, updateCardView
     * and the adapter's getScanningView call this on each draw, consumer mode turns CLASSIC back
     * into LIST every time.
     */
    private void resolveCardLayout() {
        if (cardLayout == null || (cardLayout == CardUILayout.CLASSIC && AccountManager.getInstance().isConsumerMode())) {
            cardLayout = AccountManager.getInstance().isConsumerMode() ? CardUILayout.LIST : CardUILayout.CLASSIC;
        }
        cardLayoutClassic = CardUILayout.LIST.equals(cardLayout);
    }

    private MachineCardFlipper getCurrentMachineCard() {
        // Null before initViews has built the pager.
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getMachineCardAt(viewPager.getCurrentItem());
        }
        return null;
    }

    private void clearTutorialCards() {
        // Removes the card copies that showTutorialMachineCard put into the tutorial overlay.
        LinearLayout machineCardView = tutorialView.findViewById(R.id.tutorial_machine_card);
        machineCardView.removeAllViews();
    }

    private void showScanningState() {
        // The layout is resolved before the early return, so it is updated even when cards are
        // already shown and nothing else changes.
        resolveCardLayout();
        if (cardsShown) {
            return;
        }
        // Mode 1 shows the scanning animation; the null sync then draws the list without devices.
        if (scanningView != null) {
            scanningView.updateState(1);
        }

        if (laundryAdapter != null) {
            laundryAdapter.syncUI(null);
        }
    }

    /**
     * notAdminCheck true suppresses the not-found and duplicate dialogs, which onScanToPay relies
     * on for silent selection.
     */
    private void selectDeviceBySpid(String spsid, boolean notAdminCheck) {
        if (TextUtils.isEmpty(spsid)) {
            return;
        }
        // Codes containing "calvanor" in any letter case are rejected outright with their own
        // error dialog.
        if (!spsid.toLowerCase().contains("calvanor")) {
            // Codes are matched against every device in the SDK list; at most one may match.
            List<PRDevice> devices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
            Long deviceId = null;
            boolean isDuplicate = false;

            // A device matches if it lists the code as a scan-to-pay code, or if the code is all
            // digits and equals its machine position directly or after subtracting 10000. Example:
            // "10012" matches position 12 or 10012; "7" matches position 7 only, since -9993 fails
            // the positive-position check.
            for (int i = 0; i < devices.size(); i++) {
                PRDevice prDevice = devices.get(i);

                int machineNumber = 0;
                try {
                    // The code is parsed again for every device. Digit strings too long for an int
                    // throw and keep 0, which matchesMachinePosition rejects.
                    if (TextUtils.isDigitsOnly(spsid)) {
                        machineNumber = Integer.parseInt(spsid);
                    }
                } catch (NumberFormatException e) {
                    // not a machine number, keep 0
                }

                if (prDevice != null) {
                    if (deviceHasScanCode(prDevice, spsid)
                            || matchesMachinePosition(prDevice, machineNumber)
                            || matchesMachinePosition(prDevice, machineNumber - 10000)
                            ) {
                        // A second match stops the search, and an ambiguous code selects nothing.
                        if (null != deviceId) {
                            isDuplicate = true;
                            break;
                        } else {
                            deviceId = prDevice.getDeviceId();
                        }
                    }
                }
            }

            if (isDuplicate) {
                if (!notAdminCheck) {
                    showCustomerSupportDialog(R.string.mulitple_matching_spid, AccountManager.getInstance().getSessionId());
                }
                return;
            }

            // A single match selects the device by id and clears any stored custom URL.
            if (deviceId != null) {
                selectDevice(deviceId);
                CustomUrlHelper.clearCustomUrlPref();
            } else {
                if (!notAdminCheck) {
                    new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.spid_machine_not_found), null)
                            .show();
                }
            }
        } else {
            new ErrorDialog(this, getString(R.string.dialog_title_error), getString(R.string.calvanor_logo_scanned_instead), null)
                    .show();
        }
    }

    /**
     * Looks up the device's pager card only when no current card is tracked, brings a raised card
     * down, and unlocks the drawer in every case.
     */
    private void collapseMachineCard(PRDevice prDevice) {
        if (machineCardFlipper == null && prDevice != null) {
            machineCardFlipper = getMachineCardForDevice(prDevice.getDeviceId());
        }
        if (machineCardFlipper != null && machineCardFlipper.isCardUp()) {
            machineCardFlipper.onSwipeDown();
        }
        setDrawerLocked(false);
    }

    private void collapseDeviceCard(PRDevice prDevice) {
        // With no device given, the current card's device is used.
        if (prDevice == null && machineCardFlipper != null) {
            prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(machineCardFlipper.getDeviceId());
        }
        collapseMachineCard(prDevice);
    }

    /**
     * Records action 4 for scanDeviceId, optionally saves the offer as pending for this user, then
     * asks for the camera. The grant reaches handlePermissionResult case 4, which opens
     * ScannerActivity. Without a user nothing happens.
     */
    private void startScanOffer(long scanDeviceId, PROffer offer, boolean saveOffer) {
        PRId user = AccountManager.getInstance().getUser();
        if (user != null) {
            setPendingAction(4, scanDeviceId);
            if (saveOffer) {
                scanOfferHelper.setPendingScanOffer(scanDeviceId, user.getId(), offer);
            }
            requestCameraPermission(4, true);
        }
    }

    /**
     * Uses the current pager card first: if that card has no on-board offer, the result is null
     * without looking elsewhere. In the list with the main card open, that card's device is used;
     * otherwise the device with the lowest positive on-board amount wins. Example: amounts 500,
     * 200 and 0 pick 200, since 0 fails hasOnBoardOffer.
     */
    private PRDeviceInfo getDisplayedDeviceInfo() {
        PRDeviceInfo deviceInfo = null;
        MachineCardFlipper machineCard = getCurrentMachineCard();
        if (machineCard != null) {
            PRDevice prDevice = machineCard.getPRDevice();
            if (hasOnBoardOffer(prDevice)) {
                deviceInfo = prDevice.getDeviceInfo();
            }
        } else {
            PRDevice prDevice;
            if (CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() > 0) {
                if (cardLayoutClassic && mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE) {
                    prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(mainCardFlipper.getDeviceId());
                    if (hasOnBoardOffer(prDevice)) {
                        deviceInfo = prDevice.getDeviceInfo();
                    }
                } else {
                    List<PRDevice> prDevices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
                    for (PRDevice prDeviceV : prDevices) {
                        // keep the device with the lowest on-board offer amount
                        if (hasOnBoardOffer(prDeviceV) && (null == deviceInfo || deviceInfo.getOnBoardOfferConfig().getAmount() > prDeviceV.getDeviceInfo().getOnBoardOfferConfig().getAmount())) {
                            deviceInfo = prDeviceV.getDeviceInfo();
                        }
                    }
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Scrolls the pager with animation to the device's card and returns it, or returns null when
     * the device has no card.
     */
    private MachineCardFlipper selectCardByDeviceId(long deviceId) {
        if (pagerAdapter != null && viewPager != null) {
            MachineCardFlipper machineCard = pagerAdapter.getCardOfDeviceId(deviceId);
            if (machineCard != null) {
                viewPager.setCurrentItem(pagerAdapter.getCardIndexOfDeviceId(deviceId), true);
                return machineCard;
            }
        }
        return null;
    }

    private MachineCardFlipper getMachineCardAt(int pageIndex) {
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getMachineCardAt(pageIndex);
        }
        return null;
    }

    /**
     * This overload only moves the UI; selectedDevice and the SDK's current device change when the
     * pager's page listener or the list calls selectDevice(PRDevice).
     */
    private void selectDevice(long deviceId) {
        if (cardLayoutClassic) {
            laundryAdapter.selectDevice(deviceId);
        } else {
            selectCardByDeviceId(deviceId);
        }
    }

    private MachineCardFlipper getMachineCardForDevice(long deviceId) {
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getCardOfDeviceId(deviceId);
        }
        return null;
    }

    /**
     * Called when the list comes to rest. Rows of view type 2 are read as LaundryViewCardItem, and
     * each experience tile is logged as seen once thanks to its tracked flag. When only one row is
     * visible, first and last are equal and nothing is logged.
     */
    private void trackVisibleOfferTiles(StickyHeadersLinearLayoutManager gridLayoutManager) {
        int firstItemPos = gridLayoutManager.findFirstVisibleItemPosition();
        int lastItemPos = gridLayoutManager.findLastVisibleItemPosition();
        if (firstItemPos < lastItemPos) {
            for (int i = firstItemPos; i <= lastItemPos; i++) {
                if (laundryAdapter.getItemViewType(i) == 2) {
                    LaundryViewCardItem vItem = ((LaundryViewCardItem) laundryAdapter.getItemAtIndex(i));
                    if (vItem != null && !vItem.tracked && vItem.getExperience() != null) {
                        vItem.tracked = true;
                        FlurryManager.logEventWithScreen("EVENT_TILE_SEEN", vItem.getExperience().getId(), vItem.getExperience().getCampaign());
                    }
                }
            }
        }
    }

    private int getCardCount() {
        // Zero before initViews has created the adapter.
        if (pagerAdapter != null) {
            return pagerAdapter.getCount();
        }
        return 0;
    }

    /* BLE callbacks run on the UI thread when the preference says so;
     by default that is the case above API 23, otherwise a background thread is used */
    private void configureBleThread() {
        boolean useUIThread = Utils.getSharedPrefBool(getApplicationContext(), "USE_UI_THREAD_FOR_BLE"
                , Build.VERSION.SDK_INT > Build.VERSION_CODES.M);

        if (useUIThread) {
            PRLog.d("BLEThread", "UI Thread");
            // The handler is created here if missing, so BrspConnection never gets a null UI
            // handler when the UI-thread option is chosen. onResume calls this again at its end,
            // so a changed preference takes effect on the next resume.
            if (handler == null) {
                handler = new IncomingHandler(this);
            }
            BrspConnection.setUIHandler(handler);
        } else {
            PRLog.d("BLEThread", "Background Thread");
            BrspConnection.setUIHandler(null);
        }
    }

    private void openLocationSettings() {
        // Request code 104 marks the return from location settings. Without a settings screen, the
        // GPS-off error is shown instead.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 104);
        } else {
            new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.location_permission_denied_gps_off), null)
                    .show();
        }
    }

    private void setPendingAction(int action, long deviceId) {
        // Writes cameraMode and the shared deviceId together; the permission and activity results
        // read both back.
        cameraMode = action;
        this.deviceId = deviceId;
    }

    /**
     * Opens the app's details screen for the result code given; if no activity handles it, falls
     * back to the list of all applications without a result.
     */
    private void startAppSettings(int requestCode){
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * With a selected device the title is its machine name, or the app name when it has none. With
     * no selection it is "select a machine" in the list when devices exist, "welcome" when a
     * virtual device is attached, and the app name otherwise.
     */
    private void refreshTitle() {
        if (selectedDevice != null) {
            if (selectedDevice.getDeviceInfo() != null && !TextUtils.isEmpty(selectedDevice.getDeviceInfo().getMachineName())) {
                titleText.setText(selectedDevice.getDeviceInfo().getMachineName());
            } else {
                titleText.setText(getResources().getString(R.string.app_name));
            }
        } else {
            int devicesCount = CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount();
            boolean hasDevices = devicesCount > 0;

            if (cardLayoutClassic && hasDevices) {
                titleText.setText(R.string.select_a_machine);

            } else {
                if (hasVirtualDeviceAttached()) {
                    titleText.setText(R.string.welcome);
                } else {
                    titleText.setText(R.string.app_name);
                }
            }
        }
    }

    /**
     * Runs only for a non-guest user without a stored push_id. It fetches the Firebase instance-id
     * token asynchronously and registers it; an unsuccessful task is ignored, and an exception
     * while starting the request is only logged.
     */
    private void registerPushToken() {

        String pushId = Utils.getSharedPrefString(getApplicationContext(), "push_id");
        accountManager = AccountManager.getInstance();
        PRUser user = accountManager.getUser();

        if(PRLog.ENABLE_LOGS) {
            PRLog.d("REGISTER_PUSH", "@googlePlayServiceVerification");
        }

        if(user!= null&& TextUtils.isEmpty(pushId) && !accountManager.isGuestSession()) {
            if(PRLog.ENABLE_LOGS) {
                PRLog.d("REGISTER_PUSH", "Triggering intent service to get pushId");
            }
            try {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (task.isSuccessful()) {
                                    String pgpsPushId = task.getResult().getToken();
                                    AccountManager.getInstance().registerPushId(pgpsPushId);
                                }
                            }
                        });
            } catch (Exception ex) {
                if(PRLog.ENABLE_LOGS) {
                    PRLog.d("REGISTER_PUSH", "Push Id fetching exception - "+ex.getLocalizedMessage());
                }

            }
        }

    }

    /**
     * The flag is set locally before the server call; onError sets it back to the opposite of
     * pEnabled, and a successful response changes nothing more.
     */
    private void setExperienceLEnabled(final boolean pEnabled){
        PRUser user = AccountManager.getInstance().getUser();

        user.setEnableExperienceL(pEnabled);

        AccountManager.getInstance().updateUserWithNotification(user,
                new PRApiResultCallback<PRUser>() {

                    @Override
                    public void onError(PRBaseResponse pBaseResponse) {
                        // roll back the local change when the update fails
                        user.setEnableExperienceL(!pEnabled);
                    }

                    @Override
                    public void onResponse(PRUser pUser) {
                    }
                });
    }

    /**
     * Only in a guest session. Success of the suspension check continues as guest through
     * onUserAuthSuccess(null), and failure goes to onUserAuthError with an empty message.
     */
    private void checkGuestSession() {
        if(accountManager.isGuestSession()){
            AccountManager.getInstance().checkUserSuspension(CalvanorActivity.this, new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser pUser) {
                    onUserAuthSuccess(null);
                }

                @Override
                public void onError(PRBaseResponse pBaseResponse) {
                    onUserAuthError(pBaseResponse, "");
                }
            });
        }
    }

    /**
     * Reached from startLocationUpdates when the location grant (code 7) arrives with GPS on. The
     * activity becomes the SDK listener, existing devices are reauthorized, saved machines are
     * kept, and scanning starts.
     */
    private void initSdk() {
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        sdk.setListener(this);

        updateCurrencyView();

        if(sdk.getDeviceManager().getDevicesCount() > 0) {
            resetAndReauthDevices("setUpBluKey - while setting up blukeyHandler.", false);
        }
        preserveSavedDevices();
        startBluKeySearch();
    }

    /**
     * Every failure path calls refreshTapToScan with true, and success calls it with false. An
     * empty code finishes as failed without calling the server.
     */
    private void redeemScanOffer(final String code, final long amount) {
        if (TextUtils.isEmpty(code)) {
            refreshTapToScan(amount, true);
            return;
        }
        // A txn upload that already failed for the selected offer is reported as a network error
        // and ends the deferred state without calling the server.
        if (scanOfferHelper.didTxnUploadFailed() && scanOfferHelper.getSelectedOffer() != null) {
            showUpcScanFailDialog(amount, code, R.string.network_error);
            scanOfferHelper.setTxnBecameDeferred(null);
            refreshTapToScan(amount, true);
            return;
        }
        // amount carries the device id passed by onActivityResult, and it is passed on unchanged
        // to refreshTapToScan, showUpcScanFailDialog and clearPendingScanOffer.
        CalvaNorSDK.INSTANCE.getApiManager().redeemUPCCodeOffer(code, null, new PRApiResultCallback<PRUser>() {
            @Override
            public void onError(PRBaseResponse pBaseResponse) {
                // The product scan count is reset before the destroyed check, so it is reset even
                // when no dialog can be shown.
                RateCalvaNor.getInstance().resetProductScanCount(CalvanorActivity.this);
                if (CalvanorActivity.this.isDestroyed()) {
                    return;
                }
                // Example: status 505 shows the deferred-scan dialog with the "sorry" title, while
                // 422 shows the server's reason and re-enables tap-to-scan.
                int statusCode = pBaseResponse.getStatusCode();
                String reason = pBaseResponse.getReason();
                // these status codes mean the request did not reach the server
                if (statusCode == -101 || statusCode == -103 || statusCode == -1) {
                    showUpcScanFailDialog(amount, code, R.string.network_error);
                } else if (statusCode == 505) {
                    showUpcScanFailDialog(amount, code, R.string.error_sorry);
                } else {
                    new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error), reason, null).show();
                    refreshTapToScan(amount, true);
                }
            }

            @Override
            public void onResponse(PRUser pUser) {
                FlurryManager.logEvent("PRODUCT_SCAN_REDEEDMED");
                // Clears the pending offer for this device and user and ends the deferred state
                // before the approval dialog is shown.
                scanOfferHelper.clearPendingScanOffer(amount, pUser.getId());
                scanOfferHelper.setTxnBecameDeferred(null);
                refreshTapToScan(amount, false);
                if (!CalvanorActivity.this.isDestroyed()) {
                    new AlertDialog(CalvanorActivity.this, pUser.getReason(), "PROffer Approved").show();
                    AccountManager.getInstance().setUser(pUser);
                    onUserUpdated(pUser);
                }
                RateCalvaNor.getInstance().incrementProductScanCount(getApplicationContext());
            }
        });
    }

    /**
     * Wires the toolbar, bottom bar, FABs and the local broadcast receiver. Toolbar listeners are
     * attached only when an action bar exists. It ends by creating a new IncomingHandler and
     * configuring the BLE thread, so handler is set for everything that runs after initViews.
     */
    private void setupToolbarAndListeners() {
        if(getSupportActionBar() != null) {

            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> map = FlurryManager.getDataMap("source", "TOP_NAV_ICON");
                    map.put("userRole",AccountManager.getInstance().getCurrentRoleName());
                    FlurryManager.logEvent("EVENT_DEVICE_FULL_REFRESH",map);
                    // Marks this rescan as user-started so the next device-found log uses the
                    // refresh-all event, then goes through the location check before refreshing.
                    bleFallbackMode = true;

                    checkLocationPermission();
                }
            });

            overflowButtonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Map<String,String> map = FlurryManager.getDataMap("userRole", AccountManager.getInstance().getCurrentRoleName());
                    FlurryManager.logEvent("EVENT_THREE_DOTS_MENU_TAPPED",map);

                    // The menu is rebuilt on each tap. The layout toggle is added only for
                    // operator roles, and its title and icon name the layout it switches to.
                    overflowMenu.getMenu().clear();
                    overflowMenu.getMenu().add(R.id.action_scan_to_select, R.id.action_scan_to_select, 0, R.string.action_show_scan_to_select).setIcon(R.drawable.qr_code_icon);
                    overflowMenu.getMenu().add(R.id.action_type_to_select, R.id.action_type_to_select, 1, R.string.action_show_type_to_select);

                    if(AccountManager.getInstance().isOperatorRole()) {
                        MenuItem item = overflowMenu.getMenu().add(R.id.action_layout, R.id.action_layout, 2, R.string.action_show_list_view);
                        if (cardLayoutClassic) {
                            item.setTitle(R.string.action_show_classic_view);
                            item.setIcon(R.drawable.ic_column);
                        } else {
                            item.setIcon(R.drawable.ic_list);
                        }
                    }
                    overflowMenu.show();
                }
            });

            overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_scan_to_select:
                            FlurryManager.logEventWithSource("EVENT_THREE_DOTS_MENU_ITEM_TAPPED", "1");
                            getCameraPermissionFor(0L, 2);
                            return true;
                        case R.id.action_type_to_select:
                            FlurryManager.logEventWithSource("EVENT_THREE_DOTS_MENU_ITEM_TAPPED", "2");
                            showSearchToSelectDialog();
                            return true;
                        case R.id.action_layout:
                            FlurryManager.logEventWithSource("EVENT_THREE_DOTS_MENU_ITEM_TAPPED", "3");
                            // Switches list to CLASSIC and cards to LIST.
                            setCardLayout(cardLayoutClassic ? CardUILayout.CLASSIC: CardUILayout.LIST);
                            return true;
                        default:
                            return true;
                    }
                }
            });

            toolbar.findViewById(R.id.home_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleNavigationDrawer();
                    decideHamburgerBadgeVisibility();
                }
            });


        }

        // A wallet already chosen in the bottom bar becomes the session wallet before the bar's
        // listener is attached.
        String walletId = bottomBar.getWalletId();
        if (walletId != null) {
            AccountManager.getInstance().setWalletForSession(walletId);
        }

        // An open bottom bar locks the drawer; closing it unlocks the drawer and refreshes the
        // currency shown.
        bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {
            @Override
            public void onBottomBarOpenStatusChange(boolean pIsOpen) {

                if (pIsOpen){
                    setDrawerLocked(true);
                } else {
                    setDrawerLocked(false);
                    updateCurrencyView();
                }
            }

            @Override
            public void onNewUserButtonClicked() {

                String userType = Utils.getSharedPrefString(getApplicationContext(), "last_logged_in_type");
                if(hasVirtualDeviceAttached()){
                    FlurryManager.logEvent("EVENT_POS_USER_SIGNUP_CLICKED");
                }

                // With no last login type the signup sheet opens. Otherwise a welcome-back dialog
                // opens the sign-in sheet on DONE and the signup sheet on any other result.
                if(TextUtils.isEmpty(userType)) {
                    FlurryManager.logEventWithType("EVENT_BB_GUEST_NEWUSER", "none");
                    showSignInDialog(true);
                } else {
                    FlurryManager.logEventWithType("EVENT_BB_GUEST_NEWUSER", userType);
                    new ConfirmDialog(CalvanorActivity.this, R.string.welcome_back, R.string.use_signup_alert_text, R.string.dialog_yes, R.string.no, new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog pDialog, CalvaNorDialog.Result pResult, String pMessage) {
                            if (pResult.equals(CalvaNorDialog.Result.DONE)) {
                                showSignInDialog(false);
                            } else {
                                showSignInDialog(true);
                            }
                        }
                    }).show();
                }

            }

            @Override
            public void onWalletChange(String pWalletId) {
                String wallet = AccountManager.getInstance().getWalletForSession();
                if(wallet == null || !wallet.equals(pWalletId)) {
                    AccountManager.getInstance().setWalletForSession(pWalletId);
                    resetAndReauthDevices("Wallet Changed", true);
                }
            }

            @Override
                public void onSignInButtonClicked() {
                    showSignInDialog(false);
                }
            });

        // setupPager shows the scanning state and binds the page indicator; it needs the pager
        // created earlier in initViews.
        registerAccountListeners();
        setupPager();

        chatFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryManager.logEvent("EVENT_CHAT_FAB");

                Intent chatFabIntent = new Intent(CalvanorActivity.this,LaunchUrlActivity.class);
                chatFabIntent.putExtra("LAUNCH_TYPE","chatbot");
                startActivity(chatFabIntent);
            }
        });


        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryManager.logEvent("EVENT_POS_FAB_CLICKED");
                getCameraPermissionFor(0L, 2);
            }
        });

        // Cards are drawn later; the current card, if any, decides the first title.
        pageIndicator.setVisibility(View.VISIBLE);

        machineCardFlipper = getCurrentMachineCard();
        refreshTitle();

        // USER_UPDATE is included in this filter; the other actions here match branches of
        // broadcastReceiver.
        IntentFilter filter = new IntentFilter("FUNDS_UPDATE");

        filter.addAction("BROADCAST_MESSAGE_PUBLIC_CONFIG_LOADED");
        filter.addAction("BROADCAST_CHECK_ALERT_MESSAGE");
        filter.addAction("FIRMWARE_VERSION_REFRESH");
        filter.addAction("USER_UPDATE");
        filter.addAction("SIGNOUT");
        filter.addAction("OPERATOR_SETTINGS_CHANGED");
        filter.addAction("BROADCAST_PUSH_NOTIFICATION");
        filter.addAction("BLUETOOTH_TURNED_ON");
        filter.addAction("BLUETOOTH_TURNED_OFF");
        filter.addAction("BLUETOOTH_TURNING_ON");
        filter.addAction("BLUETOOTH_TURNING_OFF");
        filter.addAction("DEVICES_INFO_LOADED");
        filter.addAction("BROADCAST_CHECK_TOUCH_ID");

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                filter);

        tutorialView.setTutorialListener(this);

        // A new handler replaces any earlier one; configureBleThread then gives it to
        // BrspConnection when the UI-thread option is on.
        handler = new IncomingHandler(this);

        configureBleThread();
    }

    /**
     * Settings opens the app details screen (code 105). Any other result in scan-to-select mode
     * (2) falls back to the text-only scan dialog. In both cases a pending camera action is
     * cleared and a raised card is brought down.
     */
    private void showConfirmDialog(int title, int message) {
        dismissCurrentDialog();
        confirmDialog = new ConfirmDialog(
                this, title, message, R.string.settings,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog pDialog, CalvaNorDialog.Result pResult, String pMessage) {
                        if (pResult.equals(CalvaNorDialog.Result.DONE)) {
                            startAppSettings(105);
                        } else if (cameraMode == 2) {
                            showScanDialog(false);
                        }
                        // reset the pending camera request
                        if (cameraMode > 0) {
                            cameraMode = 0;
                            collapseDeviceCard(null);
                        }
                    }
                });


        confirmDialog.show();
    }

    private void initCameraHelper() {
        // Creates the helper once and clears photoPath only at that time, so a path from an
        // earlier takePhoto survives later calls.
        if(cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
            photoPath = null;
        }
    }

    /**
     * Rebuilds pager cards from the SDK list, reusing a card when its device id is already shown
     * and creating one for each new device. Cards whose devices are gone trigger resetPages. The
     * pager returns to the previously current device, or page 0 if it vanished, and a scan
     * restarts 100 ms later.
     */
    private void refreshCardViews() {
        List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

        mainCardFlipper.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        machineStatusView.hide();

        // The shared scanningView may have been placed in the list by getScanningView; it is moved
        // into the overlay container for the card layout.
        RelativeLayout view = (RelativeLayout) scanningView.getParent();
        if (view != bottomOverlayContainer) {
            if (view != null) {
                view.removeView(scanningView);
            }
            bottomOverlayContainer.addView(scanningView);
            bottomOverlayContainer.setVisibility(View.VISIBLE);
        }

        LongSparseArray<MachineCardFlipper> oldCards = new LongSparseArray<>();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            MachineCardFlipper existingCard = pagerAdapter.getMachineCardAt(i);
            if (existingCard != null) {
                oldCards.put(existingCard.getDeviceId(), existingCard);
            }
        }

        List<MachineCardFlipper> newCards = new ArrayList<>();

        // Device shown before the rebuild, used to keep the same card on screen after reordering.
        long selectedDeviceId = pagerAdapter.getCurrentDeviceId();

        boolean deleteCache = false;

        for (int i = 0; i < deviceList.size(); i++) {
            PRDevice device = deviceList.get(i);
            MachineCardFlipper card = oldCards.get(device.getDeviceId());
            if (card == null) {
                card = createMachineCard(device, false);
            } else {
                oldCards.remove(device.getDeviceId());
            }
            newCards.add(card);
        }

        // Any leftover old card means a device disappeared, so the adapter's cached pages are
        // reset before the update.
        if (oldCards.size() > 0) {
            oldCards.clear();
            deleteCache = true;
        }

        // Reorder cards only if > 3
        if (newCards.size() > 3) {
            // With three or fewer cards the SDK's order is kept; more are sorted by
            // cardComparator.
            Collections.sort(newCards, cardComparator);
        }

        if (!newCards.isEmpty()) {
            int pos = 0;
            for (int i = 0; i < newCards.size(); i++) {
                MachineCardFlipper newCard = newCards.get(i);
                // Indices are rewritten after sorting, and the comparator orders seen cards by
                // index, so seen cards keep their current order in the next rebuild.
                newCard.setCardIndex(i);
                if (newCards.get(i).getDeviceId() == selectedDeviceId) {
                    pos = i;
                }
            }

            if (deleteCache) {
                pagerAdapter.resetPages(viewPager);
            }
            viewPager.setCurrentItem(pos);
            pagerAdapter.updateViews(newCards);
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.updatePageCount();
            machineCardFlipper = getMachineCardAt(pos);
            if (machineCardFlipper != null) {
                selectDevice(machineCardFlipper.getPRDevice());
            }
        }

        if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() < 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
        }

        // Kick off device scan after updating UI
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDeviceScan();
            }
        }, 100L);

        scheduleServiceButtonAnimation();
    }

    /**
     * Runs only when the list layout is active or was last saved. A saved machine missing from the
     * SDK list is added through addOfflineDevice, and every saved machine found or added is
     * flagged setDontDelete(true).
     */
    private void preserveSavedDevices() {
        String lastUsedLayout = Utils.getSharedPrefString(getApplicationContext(), "CARD_LAYOUT_LAST_USED");
        if (CardUILayout.LIST.equals(cardLayout) || CardUILayout.LIST.name().equals(lastUsedLayout)) {
            // Keep saved machines in the device list
            List<Long> myDevices = getMyMachineIds();
            if (myDevices != null && !myDevices.isEmpty()) {
                for (Long savedId  : myDevices) {
                    PRDevice myDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(savedId);
                    if (myDevice == null) {
                        myDevice = CalvaNorSDK.INSTANCE.getDeviceManager().addOfflineDevice(-70, savedId);
                    }

                    if (myDevice != null) {
                        myDevice.setDontDelete(true);
                    }
                }
            }
        }
    }

    /**
     * True when the machine's last start by this user, with getStartTime seconds times 1000, or
     * its connected time lies within the last five minutes. Example: started 3 minutes ago gives
     * true, 6 minutes ago false. Ids already in favoriteDeviceIds give false.
     */
    private boolean isRecentlyConnected(long deviceId) {
        if (favoriteDeviceIds.contains(deviceId)) {
            return false;
        }

        PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        long recentLimit = System.currentTimeMillis() - (5 * DateUtils.MINUTE_IN_MILLIS);

        if (machine != null) {
            PRDeviceInfo prDeviceInfo = machine.getDeviceInfo();
            long connectedTime = machine.getConnectedTime() != null ? machine.getConnectedTime().getTime() : 0L;

            long lastUsedTime = (prDeviceInfo != null && prDeviceInfo.getMachineLastUse() != null
                    && prDeviceInfo.getMachineLastUse().isStartedByMe())
                    ? 1000L * prDeviceInfo.getMachineLastUse().getStartTime() : connectedTime;

            return lastUsedTime > recentLimit;
        }
        return false;
    }

    /**
     * Process connection events returning from the SDK
     *
     * @param deviceId ID of the device
     * @param event    State of the current event
     */
    private void onConnectionEvent(long deviceId, PRConnectionEvent event) {
        int keypadType;

        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "ConnectionState " + deviceId + " : " + event.name());
        }
        PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        switch (event) {
            case CONNECTING:
                // The vend-now popover is shown later only for devices with a keypad type above
                // -1, no item selection id and no TL keys.
                keypadType = prDevice.getKeypadType();
                showVendNowPopover = (keypadType > -1 && prDevice.getItemSelectionId() == null && prDevice.getTLKeys() == null);
                String message = prDevice.getItemSelectionLabel();
                pendingTitle = message;

                // Log event
                logBkConnectionEvent(prDevice, "started");

                // The connecting status appears only in card layout and not for servicing; the
                // offer banner is used only for the device applyOfferBanner last recorded.
                if (!cardLayoutClassic && !CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
                    if (deviceId == this.deviceId) {
                        machineStatusView.setStatus(R.string.status_connecting, backgroundDrawable, offerBlurb);
                    } else {
                        machineStatusView.setStatus(R.string.status_connecting, null, null);
                    }
                }
                break;

            case CONNECTION_SUCCESS:
                logBkConnectionEvent(prDevice, "success");

                if (!cardLayoutClassic && !CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
                    if (deviceId == this.deviceId) {
                        machineStatusView.setStatus(R.string.status_complete_transaction_on_machine, backgroundDrawable, offerBlurb);
                    } else {
                        machineStatusView.setStatus(R.string.status_complete_transaction_on_machine, null, null);
                    }
                }

                // The select-on-machine prompt uses a per-user don't-show-again key and is skipped
                // for servicing.
                if (!CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
                    // Show prompt if applicable
                    String showOnMachinePrompt = "INFO_MESSAGE_ID_SELECT_ON_MACHINE_PROMPT_" + AccountManager.getInstance().getUser().getId();
                    if (showVendNowPopover) {
                        vendNowDialog = new VendNowPopoverDialog(CalvanorActivity.this, null, prDevice, false);
                        vendNowDialog.show();
                    }
                    if (!Utils.getSharedPrefBool(this, showOnMachinePrompt, false)) {
                        // A pool device returns from the whole handler here, which also skips the
                        // signup-to-first-connection log below.
                        if (Utils.isPoolDevice(prDevice)) {
                            return;
                        }
                        if (vendNowDialog == null) {
                            int imageId;
                            String statusMessage;
                            if (Utils.isBluTapDevice(prDevice)) {
                                imageId = R.drawable.info_start_blutap;
                                statusMessage = getString(R.string.make_a_selection_blutap);
                            } else if (Utils.isLaundryDevice(prDevice)) {
                                imageId = R.drawable.img_start_laundry;
                                statusMessage = getString(R.string.select_your_laundry_cycle_options_on_machine);
                            } else {
                                imageId = R.drawable.img_start_vending;
                                statusMessage = getString(R.string.make_a_selection_on_machine);
                            }
                            if (prDevice.getKeypadType() > -1) {
                                 statusMessage = getString(R.string.now_selecting_item, pendingTitle);
                            }
                            InfoMessageModel infoMessage = new InfoMessageModel(imageId,
                                    statusMessage,
                                    null);
                            infoMessage.setDontShowAgain(true);
                            infoMessage.setDimissOnTimeout(true);
                            infoMessage.setInfoId(showOnMachinePrompt);
                            new InfoMessageDialog(this, infoMessage, null).show();
                        }
                    }
                }

                // Track user signup to first connection
                long timeInt = Utils.getSharedPrefLong(this, "user_registered_at");
                // The signup-to-first-connection time is logged once; deleting user_registered_at
                // stops later connections from logging it.
                if (timeInt > 0) {
                    Map<String, String> params = FlurryManager.getDataMap("deviceId", deviceId + "");
                    params.put("timeInSeconds", FlurryManager.getTimeDifference(new Date(timeInt)));
                    FlurryManager.logEvent("EVENT_DEVICE_CONNECT_AFTER_SIGNUP_TIME", params);
                    Utils.deleteSharedPreferenceforKey(this, "user_registered_at");
                }
                break;

            case CONNECTION_CANCELLED:
                // Log event
                logBkConnectionEvent(prDevice, "canceled");
                break;

            // Both failure kinds log "failure" and then fall through to TRANSACTION_ERROR, which
            // resets the purchase count for the rate prompt.
            case CONNECTION_ERROR:
            case CONNECTION_FAILED_INVALID_AUTHORIZATION:
                // Log event
                logBkConnectionEvent(prDevice, "failure");

            case TRANSACTION_ERROR:
                RateCalvaNor.getInstance().resetPurchaseCount(this);
                break;

            case TRANSACTION_SUCCESSFUL:
                handlePurchaseComplete(deviceId);
                break;

            case TRANSACTION_UPLOAD_FAILURE:
                FlurryManager.logEvent("EVENT_UPLOAD_TXNS_FAILED");
                break;

            // Ends the vend-now state. While the activity is alive, it clears authorizations,
            // closes the main card and starts a new scan; in the list layout the card is also slid
            // down.
            case DISCONNECTED:
                showVendNowPopover = false;
                pendingTitle = "";
                if (vendNowDialog != null) {
                    vendNowDialog.dismiss();
                    vendNowDialog = null;
                }

                if (!isDestroyed() && !isFinishing()) {
                    logOut();
                    startDeviceScan();
                }
                if (cardLayoutClassic) {
                    onCardSlidDown(deviceId);
                }
                break;

            // A failed transaction resets the purchase count and then falls through to the
            // cancelled case, which reloads the account.
            case TRANSACTION_FAILED:
                RateCalvaNor.getInstance().resetPurchaseCount(CalvanorActivity.this);
            case TRANSACTION_CANCELLED:
                refreshAccount("Txn Cancelled");
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing while a push popup is open. A custom URL that arrived by push is discarded, and
     * any other stored one is handled.
     */
    private void handlePendingCustomUrl() {
        if (pushNotificationDialog == null) {
            if (customUrlHelper.isCustomUrlFromPush()) {
                CustomUrlHelper.clearCustomUrlPref();
            } else {
                customUrlHelper.handleCustomUrl();
            }
        }
    }

    /**
     * Check if user should be prompted to add offer comments
     * @param deviceId ID of Device to check
     * @param offerId ID of Offer that should prompt for comment
     */
    private boolean promptOfferComment(final long deviceId, final String offerId) {

        // Get local machine
        PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (machine != null && machine.getDeviceInfo() != null) {

            // Find associated offer and prompt if necessary
            final PROffer offer = machine.getDeviceInfo().getOfferById(offerId);
            // Only for offers that ask for a comment and have none yet. SUBMIT stores the comment
            // and calls setOfferId, which enters this method again; the comment now exists, so it
            // returns false and the offer id is set on the device.
            if (offer != null && offer.shouldAskForComment() && offer.getUserComment() == null) {

                // Show comment dialog
                final EditText commentEditText = new EditText(CalvanorActivity.this);
                if (!TextUtils.isEmpty(orderNum)) {
                    commentEditText.setText(orderNum);
                }

                final android.app.AlertDialog commentDialog = new android.app.AlertDialog.Builder(CalvanorActivity.this, R.style.CalvaNorAppCompatDialog)
                        .setTitle("Attendant")
                        .setMessage("Enter a receipt or tracking number")
                        .setView(commentEditText)
                        .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set user comment
                                String comment = commentEditText.getText().toString();
                                // Text left empty is stored as "<Not Supplied>"; the button's
                                // enabled state follows the text length.
                                if (comment != null && comment.length() > 0) {
                                    offer.setUserComment(comment);
                                } else {
                                    offer.setUserComment("<Not Supplied>");
                                }

                                cardInteractionListener.setOfferId(deviceId, offerId);
                            }
                        })
                        .create();
                commentDialog.show();

                commentEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Enable/Disable submit button accordingly
                        commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
                        if (s.length() > 0) {
                            commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
                        } else {
                            commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Disable submit button when there is no order number
                if (TextUtils.isEmpty(orderNum)) {
                    commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);
                }

                // Show the keyboard after a short delay
                commentEditText.requestFocus();
                // Focus is requested first; the keyboard is shown 250 ms later through the
                // InputMethodManager.
                commentEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(commentEditText, 0);
                    }
                }, 250L);

                return true;
            }
        }

        return false;
    }

    /**
     * Guests see the not-logged-in message first, then a low balance, then a wallet the device
     * does not accept. Other states show nothing.
     */
    private void showPreConnectionMessage(PRDevice device) {

        // Show message
        PRPreConnectionState preConnectionState = device.getPreConnectionState();
        InfoMessageModel infoMessageModel = null;
        if (AccountManager.getInstance().isGuestSession()){
            infoMessageModel = new InfoMessageModel(
                    R.drawable.img_not_logged_in,
                    getString(R.string.info_message_guest),
                    null);

        } else if (PRPreConnectionState.LOW_BALANCE.equals(preConnectionState)){
            infoMessageModel = new InfoMessageModel(
                    R.drawable.img_not_funded,
                    getString(R.string.info_message_low_balance),
                    getString(R.string.info_message_fund_account));

        } else if (PRPreConnectionState.DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY.equals(preConnectionState)) {
            infoMessageModel = new InfoMessageModel(
                    R.drawable.img_not_funded,
                    getString(R.string.info_message_invalid_wallet),
                    null);
        }

        if (infoMessageModel != null){
            showInfoMessage(infoMessageModel);
        }
    }

    /**
     * Opened from onUserAuthSuccess when the user is deactivated.
     */
    private void openActivateAccount() {
        Intent intent = new Intent(getApplicationContext(), ActivateAccountActivity.class);
        startActivity(intent);
    }

    private void setupPager() {
        showScanningState();
        pageIndicator.setPager(viewPager);
    }

    /**
     * List layout redraw. If the main card is open, its device is removed from the list returned
     * by getDeviceList and selected again; if the device is gone, the card is closed. The adapter
     * receives items only after device infos have loaded.
     */
    private void showDeviceList() {
        List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

        recyclerView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.GONE);
        bottomOverlayContainer.setVisibility(View.GONE);
        boolean found = false;
        if (mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE) {

            long currId = mainCardFlipper.getDeviceId();
            int i = 0;
            for (PRDevice prDevice : deviceList) {
                if (prDevice.getDeviceId() == currId) {
                    deviceList.remove(i);
                    selectDevice(prDevice);
                    found = true;
                    break;
                }

                i++;
            }

            if (!found) {
                hideDeviceList(false);
            }
        }

        refreshTitle();
        if (cardsShown) {
            machineStatusView.hide();
            laundryAdapter.updateItems(deviceList, false);
        }
    }

    /**
     * @param title       Subtitle shown in the prompt
     * @param description Description of the prompt
     */
    private void showBiometricPrompt(String title, String description,
                                     BiometricCallbackImpl.BiometricAuthenticationResult listener) {
        // Any open prompt is dismissed first, so only one biometric prompt exists.
        if (biometricManager != null) {
            biometricManager.dismissDialog();
            biometricManager = null;
        }

        Utils.getSharedPrefString(getApplicationContext(), "payr_last_logged_email");
        biometricManager = new BiometricManager.BiometricBuilder(CalvanorActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(title)
                .setDescription(description)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        biometricManager.authenticate(new BiometricCallbackImpl(listener));
    }

    /**
     * Settings opens location settings when the message is the GPS-off one, or the app details
     * screen (104) otherwise. In every case the no-devices check then runs, so the scan prompt
     * comes back.
     */
    private void showLocationPermissionDialog(int title, final int message) {
        dismissCurrentDialog();
        confirmDialog = new ConfirmDialog(this, title, message, R.string.settings, new CalvaNorDialogListenerImpl() {

            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String sourceId) {
                if (result.equals(CalvaNorDialog.Result.DONE)) {
                    if (message == R.string.location_permission_denied_gps_off) {
                        openLocationSettings();
                    } else {
                        startAppSettings(104);
                    }
                }
                handleNoDevicesFound();
            }
        });
        confirmDialog.show();
    }

    /**
     * @param resetFingerPrint True to show the setup description instead of the verification one
     * @param listener         Callback payload to pass back to the listener
     */
    private void showBiometricLogin(boolean resetFingerPrint,
                                    BiometricCallbackImpl.BiometricAuthenticationResult listener) {
        // The last signed-in email is formatted into the description; resetFingerPrint chooses the
        // setup text over the verification text.
        String email = Utils.getSharedPrefString(getApplicationContext(), "payr_last_logged_email");
        showBiometricPrompt(getString(R.string.biometric_subtitle),
                getString(resetFingerPrint
                        ? R.string.biometric_setup_description
                        : R.string.biometric_verification_description, email), listener);
    }

    /**
     * Shows the no-devices state when the list is empty and no scan is running; it does not start
     * a scan.
     */
    private void checkDevicesAndScan() {
        if (CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() == 0 &&
                !PRAppBleStatus.SCANNING.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
            handleNoDevicesFound();
        }
    }

    /**
     * Only for headless users, once per user id. The dialog appears 2 s later if the activity
     * still exists, and the shown flag is stored whichever button is pressed.
     */
    private void showCompleteProfileReminder() {
        final PRUser user = AccountManager.getInstance().getUser();

        if (user != null && AccountManager.getInstance().isHeadlessUser()) {
            final String lastShownPrefKey = "user_complete_profile_" + user.getId();
            boolean showedMessageForUserOnce =  Boolean.valueOf(Utils.getSharedPrefBool(getApplicationContext(), lastShownPrefKey));
            if (!showedMessageForUserOnce) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (CalvanorActivity.this.isDestroyed()) {
                            return;
                        }
                        new ConfirmDialog(CalvanorActivity.this, R.string.complete_profile_dlg_title, getString(R.string.complete_profile_dlg_message),
                                R.string.not_now, R.string.finish, new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String screen) {
                                if (result == CalvaNorDialog.Result.DONE) {
                                    Intent intent = new Intent(CalvanorActivity.this, ProfileActivity.class);
                                    startActivity(intent);
                                }
                                Utils.setSharedPrefBool(CalvanorActivity.this, lastShownPrefKey, true);
                            }
                        }).show();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Runs after login, sign-out and the first user update. With a user it hides onboarding for
     * non-guest roles, registers push, handles a pending custom URL, refreshes operator
     * navigation, and 2 s later opens ARC setup if a guest had scanned an ARC code and is now
     * signed in. The list sync, device check and currency update follow in every case.
     */
    private void onUserReady() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            if (bottomBar != null && !accountManager.getCurrentRoleName().equals("guest"))
                bottomBar.hideOnboardingSheet();
            registerPushToken();
            handlePendingCustomUrl();
            refreshOperatorNavigation();
            if (Utils.getSharedPrefBool(getApplicationContext(), "ARC_SETUP_PENDING", false) && !AccountManager.getInstance().isGuestSession()) {
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), "ARC_SETUP_PENDING");
                CalvanorActivity activity = this;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent handlerIntent = new Intent(activity, ArcSetupActivity.class);
                        handlerIntent.putExtra("autoStartSetup", false);
                        activity.startActivity(handlerIntent);
                    }
                }, 2000);
            }
        }
        syncDeviceList();
        checkDevicesAndScan();
        updateCurrencyView();
    }

    /**
     * Routing order: CalvaNor URLs go to the custom URL handler; other valid URLs are checked for
     * a coupon, then a POS decal id, then the PAYR_ARC marker; anything that is not a URL is
     * treated as an SPID.
     */
    private void handleScanResult(String scanToPayQRCode) {
        if (customUrlHelper.isCalvaNorUrl(scanToPayQRCode)) {
            customUrlHelper.parseCustomUrl(scanToPayQRCode, false);
            customUrlHelper.handleCustomUrl();
        } else if (URLUtil.isValidUrl(scanToPayQRCode)) {
            // Query parameters decide the handling: a coupon is redeemed first, then a POS decal
            // id, then the PAYR_ARC marker.
            Map<String, String> map = Utils.getQueryParams(scanToPayQRCode);
            if (map != null) {
                String couponCode = map.get("coupon");
                if (!TextUtils.isEmpty(couponCode)) {
                    FlurryManager.logEvent("EVENT_POS_COUPON_SCANNED");
                    CouponRedemptionHelper couponRedemptionHelper = new CouponRedemptionHelper(this, new CouponRedemptionHelper.CouponRedemptionListener() {
                        @Override
                        public void onRedemption(boolean success) {
                            updateCurrencyView();
                        }
                    });
                    couponRedemptionHelper.redeemCoupon(couponCode);
                } else {
                    String decalId = map.get("pos_decal_id");
                    String posMIDQRCodeData = map.get("qrdata");
                    // A tips device found for the decal id is selected in the app; any other id,
                    // known or not, opens ScanToPayActivity with the qrdata value.
                    if (!TextUtils.isEmpty(decalId)) {
                        // The decal id must parse as a long; a non-numeric value shows the
                        // invalid-code message.
                        long devId;
                        try {
                            devId = Long.parseLong(decalId);
                        } catch (NumberFormatException e) {
                            new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.invalid_scan_to_pay_qrcode), null).show();
                            return;
                        }
                        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(devId);
                        if (Utils.isTipsDevice(device)) {
                            selectDevice(devId);
                        } else {
                            openScanToPayActivity(devId, posMIDQRCodeData);
                        }
                    }else if (scanToPayQRCode.indexOf("PAYR_ARC") > 0) {
                        // indexOf greater than 0 needs the marker after the first character, so a
                        // string beginning with PAYR_ARC is reported as invalid. A guest only
                        // stores ARC_SETUP_PENDING, and onUserReady opens setup after sign-in.
                        Utils.setSharedPrefBool(getApplicationContext(), "ARC_DEVICE_SEEN", true);
                        if (!AccountManager.getInstance().isGuestSession()) {
                            Intent handlerIntent = new Intent(this, ArcSetupActivity.class);
                            handlerIntent.putExtra("autoStartSetup", false);
                            startActivity(handlerIntent);
                        }
                        else {
                            Utils.setSharedPrefBool(getApplicationContext(), "ARC_SETUP_PENDING", true);
                        }

                    }else {
                        new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.invalid_scan_to_pay_qrcode), null).show();
                    }
                }
            } else if (scanToPayQRCode.indexOf("PAYR_ARC") > 0) {
                // Same ARC handling for a valid URL without query parameters.
                Utils.setSharedPrefBool(getApplicationContext(), "ARC_DEVICE_SEEN", true);

                if (!AccountManager.getInstance().isGuestSession()) {
                    Intent handlerIntent = new Intent(this, ArcSetupActivity.class);
                    handlerIntent.putExtra("autoStartSetup", false);
                    startActivity(handlerIntent);
                }
                else {
                    Utils.setSharedPrefBool(getApplicationContext(), "ARC_SETUP_PENDING", true);
                }
            } else {
                new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.invalid_scan_to_pay_qrcode), null).show();
            }
        } else {
            // Text that is not a URL is treated as an SPID, with dialogs enabled.
            selectDeviceBySpid(scanToPayQRCode, false);
        }
    }

    /**
     * Shows the unread-messages badge on the hamburger menu only when the logged-in user
     * has unread messages and user messages are enabled.
     */
    public static void decideHamburgerBadgeVisibility() {
        // Does nothing before initViews has found the badge.
        if (hamburgerBadge != null) {
            PRUser user = AccountManager.getInstance().getUser();
            PRPublicConfig config = AccountManager.getInstance().getPublicConfig();
            if (AccountManager.getInstance().isUserLoggedIn() && user != null && user.getUnreadMessagesCount() > 0 && config != null && config.isEnabled("userMessagesEnabled")) {
                hamburgerBadge.setVisibility(View.VISIBLE);
            } else {
                hamburgerBadge.setVisibility(View.GONE);
            }
        }
    }

    private void initAfterLogin() {
        // The account manager is read again before onUserReady, which needs it to check the role
        // name.
        accountManager = AccountManager.getInstance();
        onUserReady();
        startScanOnRecovery();
        decideHamburgerBadgeVisibility();
    }

    /**
     * Resumes a paused servicing connection: flips the machine card and reconnects for servicing.
     */
    private void resumePausedService() {
        // onPause marks a servicing connection as paused when it disconnects. On the next resume
        // this selects that device's card after 1 s, flips it to the back if the back is hidden,
        // and 3 s later reconnects for the same service type, keeping the collection flag. Without
        // a paused service, any leftover service info is cleared.
        if (CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection() &&
                CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo() != null &&
                CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().isPaused()) {

            if (PRLog.ENABLE_LOGS) {
                PRLog.d("BluKey", "service was in progress and was Paused");
            }

            CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().setPaused(false);
            final PRServiceInfo serviceInfo = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo();
            final long deviceId = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().getDeviceId();
            final PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MachineCardFlipper machineCard = selectCardByDeviceId(deviceId);
                    if (machineCard != null) {
                        MachineFrontLayout machineFrontLayout = machineCard.getMachineLayout();
                        MachineBackOperatorLayout machineBackLayout = (MachineBackOperatorLayout) machineCard.getMachineBackLayout();

                        if (machineFrontLayout != null && machineBackLayout.getVisibility() != View.VISIBLE) {
                            machineFrontLayout.flipToBackOfCard();
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                PRServiceConfig config = new PRServiceConfig();
                                config.setDoCollection(serviceInfo.isCollectionService());
                                CalvaNorSDK.INSTANCE.getDeviceManager().connectForServicing(device.getDeviceId(), serviceInfo.getServiceType(), config);
                            }
                        }, 3000);
                    }
                }
            }, 1000);
        } else {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("BluKey", "There was no service running or it was not paused.");
            }
            CalvaNorSDK.INSTANCE.getDeviceManager().clearServiceInfo();
        }
    }

    /**
     * Shows a generic error dialog with no listener.
     */
    private void showErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(this,
                getString(R.string.dialog_title_error), errorMessage, null);
        errorDialog.show();
    }

    /**
     * True if any device has info. onScanStopped uses it to tell "offline but cached devices are
     * usable" apart from "nothing to show".
     */
    private boolean hasDeviceInfo(List<PRDevice> devices) {
        if (devices != null && !devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDeviceInfo() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void applyUserImprovementSetting() {
        // The program is on by default when the preference has never been stored.
        userImprovementEnabled = Utils.getSharedPrefBool(this, "isUserImprovementProgramEnabled", true);
        if (userImprovementEnabled) {
            FlurryManager.setUserImprovementEnabled(true);
        } else {
            FlurryManager.setUserImprovementEnabled(false);
        }
    }

    /**
     * USER_SIGNUP-prefixed ids open the signup sheet without needing contents. IS_OFFERWALL
     * requests the Tapjoy placement for staging, development or else the production flavor when
     * connected, showing progress until onContentShow. RAF opens referrals. Other ids open every
     * matching content, custom URLs in-app; without contents the id is kept in expIdToLoad.
     */
    private void loadExperience(String experienceId, String screen) {
        if (experienceId.startsWith("USER_SIGNUP")) {
            FlurryManager.logEventWithScreen("EVENT_EXPERIENCE_LOADED", experienceId);
            bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP);
            return;
        }
        List<PRLocalContent> contents = this.localContents;
        if (contents != null && contents.size() != 0) {
            FlurryManager.logEventWithScreen("EVENT_EXPERIENCE_LOADED", experienceId, screen);
            if (experienceId.equals("IS_OFFERWALL")) {
                if (Tapjoy.isConnected()) {
                    Tapjoy.getPlacement(Utils.getEnvironmentToUse() == PRConfig.PREnvironment.STAGING ? "UserTapStaging" :
                            (Utils.getEnvironmentToUse() == PRConfig.PREnvironment.DEVELOPMENT ? "UserTapDev" :
                                    "UserTap"), this).requestContent();
                    showProgressDialog(R.string.fetching_details, R.string.progress_please_wait);
                    return;
                }
                // not connected yet: remember the experience to load it later
                expIdToLoad = experienceId;
                return;
            }
            if (experienceId.equals("RAF")) {
                Intent intent = new Intent(this, LaunchUrlActivity.class);
                intent.putExtra("LAUNCH_TYPE", "referrals");
                startActivity(intent);
                return;
            }
            // Every entry with this id is handled; a custom-URL match returns at once.
            for (int i = 0; i < this.localContents.size(); i++) {
                if (this.localContents.get(i).getId().equals(experienceId)) {
                    PRLocalContent content = this.localContents.get(i);
                    if (content != null) {
                        String url = content.getUrl();
                        if (customUrlHelper.isCalvaNorUrl(url)) {
                            customUrlHelper.parseCustomUrl(url, false);
                            customUrlHelper.handleCustomUrl();
                            return;
                        }
                        Intent intent = new Intent(this, LaunchUrlActivity.class);
                        intent.putExtra("EXPERIENCE_ID", experienceId);
                        intent.putExtra("EXPERIENCE_SHOW_BB", content.getShowBB());
                        startActivity(intent);
                    }
                }
            }
            return;
        }
        // contents not loaded yet: remember the experience to load it later
        expIdToLoad = experienceId;
    }

    /**
     * When autoLogin returns false in a guest session, stored biometric credentials lead to a
     * biometric login; cancel, failure or no credentials continue as guest. When autoLogin returns
     * true, or the session is not a guest one, nothing more happens here.
     */
    private void tryAutoLogin() {
        accountManager = AccountManager.getInstance();
        if (!accountManager.autoLogin(this) && accountManager.isGuestSession()) {
            if (AccountManager.getInstance().hasBioMetricAuthCredentials()) {
                showBiometricLogin(false, new BiometricCallbackImpl.BiometricAuthenticationResult() {
                    @Override
                    public void onCancelled() {
                        onAutoLoginUnavailable();
                    }

                    @Override
                    public void onFailed() {
                        onAutoLoginUnavailable();
                    }

                    @Override
                    public void onSuccess() {
                        AccountManager.getInstance().biometricLogin(CalvanorActivity.this);
                    }
                });
            } else {
                onAutoLoginUnavailable();
            }
        }
    }

    /**
     * Neither auto-login nor biometric login can sign the user in: the screen goes on as a guest.
     */
    private void onAutoLoginUnavailable() {
        // A null user means "continue as guest" to onUserAuthSuccess.
        onUserAuthSuccess(null);
    }

    private void showInfoMessage(InfoMessageModel model) {
        // Only one message is shown; dismissing it or tapping the container hides it.
        infoMessageContainer.removeAllViews();
        InfoMessageWithArrow messageView = new InfoMessageWithArrow(this, null);
        messageView.updateUI(model, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String callingScreen) {
                infoMessageContainer.setVisibility(View.GONE);
                infoMessageContainer.removeAllViews();
            }
        });
        infoMessageContainer.addView(messageView);
        infoMessageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * With isMainCardMode false, the pager card is brought down and, when redraw is set, updated;
     * used when the user declines a connect confirmation.
     */
    private void swipeActiveCard(boolean redraw) {
        if (isMainCardMode) {
            MainCardFlipper flipper = this.mainCardFlipper;
            if (flipper != null) {
                flipper.swipeLeft();
                if (redraw) {
                    this.mainCardFlipper.redrawView();
                }
            }
        } else {
            MachineCardFlipper flipper = this.machineCardFlipper;
            if (flipper != null) {
                flipper.onSwipeDown();
                if (redraw) {
                    this.machineCardFlipper.updateView();
                }
            }
        }
    }

    /**
     * Only hideable contents. A CANCEL result from the dialog logs the hide and rebuilds the list
     * from the user already in memory.
     */
    private void confirmHideExperience(final PRLocalContent content) {
        if (content != null && content.getCanHide()) {
            String message = getString(R.string.hide_experience_text, content.getName());
            new ConfirmDialog(this, R.string.hide_experience, message,
                    R.string.no, R.string.yes, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String callingScreen) {
                    if (result.equals(CalvaNorDialog.Result.CANCEL)) {
                        FlurryManager.logEventWithScreen("EVENT_EXPERIENCE_HIDDEN", content.getId());
                        refreshExperiences(false);
                    }
                }
            }).show();
        }
    }

    /**
     * The experience tiles of the list are read from the user. With reloadUser the user is fetched
     * again and onUserUpdated redraws the list when its experiences changed; otherwise the list is
     * rebuilt from the user in memory.
     */
    private void refreshExperiences(boolean reloadUser) {
        if (reloadUser) {
            AccountManager.getInstance().reloadUserAndNotify(null);
        } else if (laundryAdapter != null) {
            laundryAdapter.updateItems(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList(), true);
        }
    }

    /**
     * Internet is checked first, so offline shows state 6 even with Bluetooth off. Example:
     * online, Bluetooth on, API 31 without BLUETOOTH_SCAN gives 3; with scan and location both
     * granted it gives 5.
     */
    private void updateScanningState() {
        // 2: bluetooth off, 3: no bluetooth scan permission, 4: no location permission, 5: ready, 6: no internet
        int state = Helper.isInternetAvailable(this)
                ? !BluetoothStateHandler.isBleEnabled() ? 2
                : Build.VERSION.SDK_INT >= 31 && !permissionHelper.checkSelfPermission("android.permission.BLUETOOTH_SCAN") ? 3
                : !permissionHelper.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") ? 4 : 5 : 6;
        showScanningState();
        ScanningView view = scanningView;
        if (view != null) {
            view.updateState(state);
        }
    }

    /**
     * The device PIN entered is passed with the SPID to associateScanToPay; any other result than
     * DONE drops the association.
     */
    private void showDevicePinDialog(final long deviceId, final String deviceSpid) {
        new PinEntryDialog(this, R.string.device_pin_prompt,
                R.string.device_pin, false, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String pin) {
                if (result == CalvaNorDialog.Result.DONE) {
                    associateScanToPay(deviceId, deviceSpid, pin);
                }
            }
        }).show();
    }

    /**
     * 112 shows account_locked, signs out and hides the splash. Every other code shows the splash
     * with retry and hides the action bar; 600 and 110 also show the sign-out button, 10 hides
     * retry, and -104 asks to update Play services. Other codes only show the splash.
     */
    private void handleErrorCode(int errcode, String message) {
        if (errcode == 112) {
            showCustomerSupportDialog(R.string.account_locked, message);
            AccountManager.getInstance().signOut("user_locked");
            bottomContainer.setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        } else {
            bottomContainer.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (errcode == 600) {
                actionButton.setVisibility(View.VISIBLE);
                showCustomerSupportDialog(R.string.suspended_device_used, message);
            } else if (errcode == 110) {
                actionButton.setVisibility(View.VISIBLE);
                showCustomerSupportDialog(R.string.user_suspended, message);
            } else if (errcode == 10) {
                showCustomerSupportDialog(R.string.something_wrong_with_app, message);
                retryButton.setVisibility(View.GONE);
            } else if (errcode == -104) {
                showCustomerSupportDialog(R.string.update_google_play_services, message);
            }
        }
    }

    /**
     * Only for play-enabled non-guest users. Connect and privacy settings run once per activity
     * thanks to tapjoyInitialized, while setUserID runs on every call; debug logging is on outside
     * production.
     */
    private void initTapjoy() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            if (user.isPlayEnabled()) {
                if (!AccountManager.getInstance().isGuestSession()) {
                    if (!tapjoyInitialized) {
                        tapjoyInitialized = true;

                        Tapjoy.optOutAdvertisingID(this, false);

                        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
                        privacyPolicy.setSubjectToGDPR(false);
                        privacyPolicy.setUserConsent("1");
                        privacyPolicy.setBelowConsentAge(false);
                        privacyPolicy.setUSPrivacy("1YYY");

                        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

                        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, this);
                        if(Utils.getEnvironmentToUse() != PRConfig.PREnvironment.PRODUCTION) {
                            Tapjoy.setDebugEnabled(true);
                        }
                    }
                    Tapjoy.setUserID(user.getId(), this);
                }
            }
        }
    }

    /**
     * The offer comes from the helper's selected offer or the device's pending one. DONE sends a
     * failure email with offer id, amount formatted in its currency, user id and code when both
     * user and offer are known.
     */
    private void showUpcScanFailDialog(final long deviceId, final String upcCode, int messageResId) {
        PROffer selectedOffer = scanOfferHelper.getSelectedOffer() != null ? scanOfferHelper.getSelectedOffer() : scanOfferHelper.getPendingScanOffer(deviceId);
        final PROffer offer = selectedOffer;
        ErrorDialog dialog = new ErrorDialog(CalvanorActivity.this,
                getString(messageResId),
                getString(R.string.deferred_upc_scan),
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String callingScreen) {
                        if (result == CalvaNorDialog.Result.DONE) {
                            PRId userId = AccountManager.getInstance().getUser();
                            if (userId != null && offer != null) {
                                EmailHelper.sendUPCScanUploadFailEmail(CalvanorActivity.this, offer.getId(),
                                        Utils.formatValueToDollars(offer.getOfferAmount(), offer.getCurrency()),
                                        userId.getId(), upcCode);
                            }
                        }
                    }
                });
        dialog.show();
    }

    // Re-render the slide-out menu, reloading the chosen operator first when there is one.
    private void refreshOperatorNavigation() {
        final String operatorId = AccountManager.getInstance().getChosenOperatorId();
        if (!TextUtils.isEmpty(operatorId)) {
            // The drawer is redrawn only after the operator loads; on error it keeps its current
            // items.
            AccountManager.getInstance().fetchOperator(operatorId, new PRApiResultCallback<PROperator>() {
                @Override
                public void onResponse(final PROperator response) {
                    showOperatorModeInfo();
                    navigationView.redrawNavigation();
                }

                @Override
                public void onError(final PRBaseResponse response) {
                }
            });
        } else {
            navigationView.redrawNavigation();
        }
    }

    /**
     * Builds the views in order: the pager adapter before the page listener, mainCardFlipper with
     * the cardInteractionListener from onCreate, and setupToolbarAndListeners last, because it
     * uses the toolbar views, overflowMenu and pager built here. The action bar stays hidden until
     * login completes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        fetchPublicConfigIfNeeded();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            this.actionBarMask = toolbar.findViewById(R.id.action_bar_mask_view);
            // The mask consumes touches so toolbar buttons cannot be pressed while it is visible.
            actionBarMask.setOnTouchListener(createTouchBlocker());

            pageIndicator = toolbar.findViewById(R.id.indicator);
            hamburgerBadge = toolbar.findViewById(R.id.badge);
            titleText = toolbar.findViewById(R.id.tvMachineName);

            leftIcon = toolbar.findViewById(R.id.action_refresh);
            overflowButtonView = toolbar.findViewById(R.id.action_overflow_menu);
            overflowMenu = new PopupMenu(this, overflowButtonView);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }

        scanOfferHelper = new ScanOfferHelper(this);
        scanOfferHelper.setScanOfferListener(this);
        bottomBar = findViewById(R.id.bottom_bar);
        tutorialView = findViewById(R.id.tutorial);
        drawerLayout = findViewById(R.id.drawer_layout);
        mainContainer = findViewById(R.id.welcome_screen_view);
        machineStatusView = findViewById(R.id.machine_status_view);
        bottomOverlayContainer = findViewById(R.id.scanning_overlay);

        scanningView = findViewById(R.id.card_scanning_view);
        scanningView.setListener(this);

        pagerAdapter = new PRViewPagerAdapter();

        viewPager = findViewById(R.id.viewPager);

        // A new page becomes the current card: its device is selected, surprise rewards are
        // checked, the seen time is recorded and the card is redrawn.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                machineCardFlipper = getMachineCardAt(position);
                if (machineCardFlipper != null) {
                    pagerAdapter.setCurrentDeviceId(machineCardFlipper.getDeviceId());
                    selectDevice(machineCardFlipper.getPRDevice());
                    checkSurpriseRewardOnCard();
                    machineCardFlipper.recordCardSeen();
                    machineCardFlipper.updateView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


        viewPager.setClipToPadding(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Extra side padding on screens with a fractional density
        float paddingDip = (float) (displayMetrics.density % 1.0f > 0.0f ? 14.0 : 0.0) + 20.0f;
        // Side padding is 20 dip, plus 14 dip when the density has a fraction. Example: density
        // 2.0 gives 20 dip; 2.625 gives 34 dip.
        int padding = Utils.convertDipToPixel(getApplicationContext(), (int) paddingDip);
        viewPager.setPadding(padding, 0, padding, 0);
        viewPager.setAdapter(pagerAdapter);

        LinearLayout cardContainer = findViewById(R.id.main_card_container);
        mainCardFlipper = new MainCardFlipper(this, null, cardInteractionListener, scanOfferHelper);
        mainCardFlipper.setVisibility(View.GONE);
        cardContainer.addView(mainCardFlipper);

        final StickyHeadersLinearLayoutManager layoutManager = new StickyHeadersLinearLayoutManager<>(this, StickyHeadersLinearLayoutManager.VERTICAL, false);
        recyclerView = findViewById(R.id.laundry_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackVisibleOfferTiles(layoutManager);
                }
            }
        });

        laundryAdapter = new LaundryViewAdapter(this, new LaundryViewAdapter.ActionListener() {
            @Override
            public boolean onItemSelect(LaundryViewItem laundryViewItem) {
                // Returning false while BLE is busy refuses the tap. Virtual non-tips devices open
                // scan-to-pay, the "Power Tools" and "Secure Cabinet" categories open
                // DeviceTxnActivity, and every other device opens the main card.
                if (!isBleBusy()) {
                    if (laundryViewItem.getPrDevice() != null && laundryViewItem.getPrDevice().isVirtualDevice() && !Utils.isTipsDevice(laundryViewItem.getPrDevice())) {
                        // user selected Scan to Pay
                        openScanToPayActivity(laundryViewItem.getPrDevice().getDeviceId(), null);
                    } else {
                        if (laundryViewItem.getPrDevice() != null && laundryViewItem.getPrDevice().getTopLevelCategory() != null
                                && (laundryViewItem.getPrDevice().getTopLevelCategory().equals("Power Tools")
                                || laundryViewItem.getPrDevice().getTopLevelCategory().equals("Secure Cabinet"))) {

                            openDeviceTxnActivity(laundryViewItem.getPrDevice().getDeviceId());
                        } else {
                            showLaundryCard(laundryViewItem);
                        }
                    }

                    return true;
                }
                return false;
            }

            @Override
            public RecyclerView.ViewHolder getViewHolderForPosition(int position) {
                return recyclerView.findViewHolderForAdapterPosition(position);
            }

            @Override
            public void onFreshDraw() {
                centerListView();
            }

            @Override
            public ScanningView getScanningView() {
                // Pick the card layout for this draw, then detach the shared scan view
                // from its current parent.
                resolveCardLayout();
                RelativeLayout oldParent = (RelativeLayout) scanningView.getParent();
                if (oldParent != null) {
                    oldParent.removeView(scanningView);
                }
                // The card layout gets null, so the list draws no scanning row; the detached view
                // is later placed in the overlay by refreshCardViews.
                return cardLayoutClassic ? scanningView : null;
            }

            @Override
            public void onCardTapped(LaundryViewCardItem item) {
                if (item == null || item.getExperience() == null) {
                    return;
                }
                loadExperience(item.getExperience().getId(), item.getExperience().getCampaign());
            }

            @Override
            public void onCardSwipeLeft(LaundryViewCardItem item) {
                if (item != null && item.getExperience() != null) {
                    confirmHideExperience(item.getExperience());
                }
            }

            @Override
            public void onItemRemovedFromStartedByMeSection(long deviceId) {
                // Instead of waiting for the next refresh, update the adapter immediately on the UI
                CalvaNorSDK.INSTANCE.getDeviceManager().removeOfflineDevice(deviceId);
                laundryAdapter.syncUI(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList());
            }


        });

        recyclerView.setAdapter(laundryAdapter);

        retryButton = findViewById(R.id.try_again);
        retryButton.setVisibility(View.GONE);
        // Fetches the public config if missing and tries login again; onOutageClosed presses this
        // button programmatically.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchPublicConfigIfNeeded();
                tryAutoLogin();
            }
        });

        actionButton = findViewById(R.id.splash_log_out);
        actionButton.setVisibility(View.GONE);
        // Signs out and continues straight to the guest screen.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> options = new HashMap<>();
                options.put("action", "SIGN_OUT");
                FlurryManager.logEvent("EVENT_SPLASH_LOGOUT", options);

                signOutUser("splash_logout");
                onUserAuthSuccess(null);
            }
        });

        fabButton = findViewById(R.id.qrscan_fab);
        chatFab = findViewById(R.id.chatbot_fab);
        chatFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.calvanor_blue)));

        infoMessageContainer = findViewById(R.id.mask_layout);
        // Tapping outside the info message hides it without removing its view.
        infoMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoMessageContainer.setVisibility(View.GONE);
            }
        });
        setupToolbarAndListeners();

    }

    /**
     * Does nothing while finishing. One dialog is reused and its title and message are replaced on
     * later calls.
     */
    private void showProgressDialog(int title, int message) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = Utils.showProgressDialog(this, title, message);
        }
        else {
            progressDialog.setTitle(title);
            String messageText = getResources().getString(message);
            progressDialog.setMessage(messageText);
        }
        progressDialog.show();
    }

    /**
     * Extract information from push notifications launching this activity to show push
     * notifications if needed.
     */
    private void handlePushIntent(Intent intent) {
        // A launch from the push service shows the popup only when this activity is current; any
        // other launch handles a pending custom URL.
        if (intent.getBooleanExtra("PUSH_NOTIFICATION_SERVICE", false)) {
            String currentActivity = AccountManager.getInstance().getCurrentActivity();
            if (currentActivity != null && currentActivity.equals(getClass().getSimpleName())) {
                // Current activity is at the top, showing the push notification
                showPushNotification(intent);
            }
        } else {
            handlePendingCustomUrl();
        }
    }

    /**
     * onDestroy removes both listeners added here.
     */
    private void registerAccountListeners() {
        // Listen on user login changes to update the activity display
        accountManager = AccountManager.getInstance();
        accountManager.addUserUpdateListener(this);

        // Listen on favorites changes
        favoritesChangedListener = new FavoritesChangedListener();

        FavoritesManager favManager = accountManager.getFavoritesManager();
        favManager.addOnFavoritesChangedListener(favoritesChangedListener);
    }

    /**
     * Show any push notifications that may be launching this activity through the push notification service.
     */
    private void showPushNotification(Intent intent) {

        String pushMessage = intent.getStringExtra("push_notification_message");
        boolean hidePopup = intent.getBooleanExtra("push_notification_hidepopup", false);
        // Only show a popup if there is a message provided and the hide flag has not been set
        if (!TextUtils.isEmpty(pushMessage) && !hidePopup) {

            // The dialog field is nulled on dismiss, which lets handlePendingCustomUrl run again.
            String pushURL = intent.getStringExtra("push_notification_url");
            String pushLinkText = intent.getStringExtra("push_notification_urlLinkText");

            PushNotification pushNotification = new PushNotification(pushMessage, Utils.parseCampaignFromPushJSON(intent.getStringExtra("push_notification_data")), pushURL, pushLinkText);
            pushNotificationDialog = new PushNotificationInfoDialog(this, pushNotification, CalvanorActivity.this, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                    super.onDismiss(dialog, result, matchedValue);
                    pushNotificationDialog = null;
                }
            });

            pushNotificationDialog.show();
        }
        // Clear the push notification extras from the intent
        intent.removeExtra("BROADCAST_PUSH_NOTIFICATION");
        intent.removeExtra("PUSH_NOTIFICATION_SERVICE");
        intent.removeExtra("push_notification_message");
        intent.removeExtra("push_notification_data");
        intent.removeExtra("push_notification_hidepopup");
        intent.removeExtra("push_notification_url");
        intent.removeExtra("push_notification_urlLinkText");

    }

    // Check for location permission first
    private void checkLocationPermission() {
        // If the location permission has not been granted, ask for it.
        // Otherwise continue with the normal flow
        if (permissionHelper.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")) {
            refreshAllDevices();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * A missing device manager counts as not busy. CONNECTING and CONNECTED both block new
     * connections and list taps.
     */
    private boolean isBleBusy(){
        PRAppBleStatus bleStatus = null;
        if(CalvaNorSDK.INSTANCE.getDeviceManager() != null) {
           bleStatus = CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus();
        }
        return PRAppBleStatus.CONNECTING.equals(bleStatus) || PRAppBleStatus.CONNECTED.equals(bleStatus);
    }

    // Show the scan dialog
    private void showScanDialog(boolean scanMode) {
        // One scan dialog is reused. scanMode false opens it text-only, and only SCAN or TEXT
        // results with a value go to handleScanResult.
        if (scanDialog != null && scanDialog.isShowing()) {
            return;
        }
        if (scanDialog == null) {
            scanDialog = new ScanDialog(this,
                                        false,
                                        !scanMode,
            new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                    if (result != null && !TextUtils.isEmpty(matchedValue) && (result.equals(CalvaNorDialog.Result.SCAN) ||
                                                                               result.equals(CalvaNorDialog.Result.TEXT))) {
                        // Process the scan result
                        handleScanResult(matchedValue);
                    }
                }
            });
        } else {
            scanDialog.setIsTextOnlyView(!scanMode);
        }
        scanDialog.show();
    }

    /**
     * Only for logged-in users; only the first alert returned is shown, and errors are ignored.
     */
    private void checkUserAlerts() {
        if (AccountManager.getInstance().isUserLoggedIn()) {
            // Check for user alert messages
            final CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
            sdk.getApiManager().fetchUserAlertMessages(0, new PRApiResultCallback<PRAlertMessageList>() {
                @Override
                public void onResponse(final PRAlertMessageList response) {
                    if (response != null && response.getAlerts() != null && response.getAlerts().size() > 0) {
                        CalvanorActivity.showUserAlertMessageDialog(CalvanorActivity.this, (PRAlertMessage) response.getAlerts().get(0));
                    }
                }

                @Override
                public void onError(final PRBaseResponse errorResponse) {
                    // Do nothing
                }
            });
        }
    }

    // Show SPID scan dialog.
    private void showSpidScanDialog() {
        // Uses the shared deviceId set by setPendingAction for action 3. A code containing
        // "calvanor" is refused; devices of the chosen operator are associated without a PIN, and
        // others ask for the device PIN first.
        new ScanDialog(this, R.string.associate_spid_scan_dialog_title, false, false, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                if (result != null && result.equals(CalvaNorDialog.Result.SCAN) && !TextUtils.isEmpty(matchedValue)) {
                    if (!TextUtils.isEmpty(matchedValue)) {
                        // A code containing "calvanor" in any letter case is taken as a scan of
                        // the logo, not a device code.
                        if (matchedValue.toLowerCase().contains("calvanor")) {
                            new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error),
                                            getString(R.string.calvanor_logo_scanned_instead), null).show();
                        } else {
                            if (isDeviceInChosenOperator(deviceId)) {
                                associateScanToPay(deviceId, matchedValue, null);
                            } else {
                                showDevicePinDialog(deviceId, matchedValue);
                            }
                        }
                    } else {
                        new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error),
                                        getString(R.string.spid_association_invalid_qr), null).show();
                    }
                }
            }
        }).show(Boolean.FALSE);
    }

    // Clear the device authorizations and hide the device list
    private void logOut() {
        // Called on DISCONNECTED: device authorizations are dropped and the main card closes with
        // the list unselected.
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
        hideDeviceList(true);
    }

    /**
     * Request 103 returns to onActivityResult, which passes the scanned code to redeemScanOffer.
     */
    private void openScanner() {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        scannerIntent.putExtra("ScannerActivity.deviceId", deviceId);
        startActivityForResult(scannerIntent, 103);
    }

    private void cancelPendingRunnable() {
        // Only pendingRunnable is removed; other posted work stays queued.
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * With nothing saved, LIST is chosen when any device is in the "laundry" category or more than
     * four devices exist, and CLASSIC otherwise, and the choice is applied and saved through
     * setCardLayout. Example: five vending devices give LIST, four give CLASSIC.
     */
    private String getCardLayoutPreference() {
        String cardLayout = Utils.getSharedPrefString(getApplicationContext(), "CARD_LAYOUT_LAST_USED");
        if (TextUtils.isEmpty(cardLayout)) {
            boolean hasLaundry = false;
            for (PRDevice d : CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList()) {
                if (d != null && d.getDeviceInfo() != null && d.getDeviceInfo().getDeviceCategory() != null) {
                    if ("laundry".equalsIgnoreCase(d.getDeviceInfo().getDeviceCategory().getCategory())) {
                        hasLaundry = true;
                        break;
                    }
                }
            }
            if (hasLaundry || CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() > 4) {
                cardLayout = CardUILayout.LIST.name();
                setCardLayout(CardUILayout.LIST);
            } else {
                cardLayout = CardUILayout.CLASSIC.name();
                setCardLayout(CardUILayout.CLASSIC);
            }
        }
        return cardLayout;
    }

    /**
     * One dialog is reused; each opening clears the previous text. A TEXT result with text is
     * matched as an SPID.
     */
    private void showSearchToSelectDialog() {
        if (searchToSelectDialog != null && searchToSelectDialog.isShowing())
            return;

        if (searchToSelectDialog == null) {
            searchToSelectDialog = new SearchToSelectDialog(this,
                    R.string.action_show_type_to_select, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String data) {
                    if (result != null) {
                        if (!TextUtils.isEmpty(data) && result.equals(CalvaNorDialog.Result.TEXT)) {
                            selectDeviceBySpid(data, false);
                        }
                    }
                }
            });
        }
        searchToSelectDialog.show(false);
        searchToSelectDialog.clear();
    }

    private void closeNavigationDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Fetches the public config only while none is loaded.
     */
    private void fetchPublicConfigIfNeeded() {
        if (AccountManager.getInstance().getPublicConfig() == null)
            AccountManager.getInstance().getPublicConfigJSON();
    }

    /**
     * The list redraws the main card. In card layout the device's front layout toggles
     * tap-to-scan, and a device without a card is ignored.
     */
    private void refreshTapToScan(long deviceId, boolean offerAvailable) {
        if (cardLayoutClassic) {
            mainCardFlipper.redrawView();
        } else {
            MachineCardFlipper cardFlipper = getMachineCardForDevice(deviceId);
            if (cardFlipper != null) {
                MachineFrontLayout machineFrontLayout = cardFlipper.getMachineLayout();
                if (machineFrontLayout != null) {
                    machineFrontLayout.showTapToScan(offerAvailable);
                }
            }
        }
    }

    /**
     * Does nothing without a current card or front layout.
     */
    private void checkSurpriseRewardOnCard() {
        if (machineCardFlipper != null && machineCardFlipper.getMachineLayout() != null)
            machineCardFlipper.getMachineLayout().checkToShowSurpriseReward();
    }

    /**
     * Marks the alert read on the server and lowers the unread count only on success; a read event
     * is tracked for a valid campaign.
     */
    private static void markAlertMessageRead(final PRAlertMessage message) {
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        sdk.getApiManager().updateMessageStatus(message.getId(), PRMessageStatus.READ, new PRApiResultCallback<PRBaseResponse>() {
            @Override
            public void onResponse(PRBaseResponse PRBaseResponse) {
                AccountManager.getInstance().decrementUnreadMessagesCount();
            }

            @Override
            public void onError(PRBaseResponse PRBaseResponse) {
                // Do nothing
            }
        });
        if (message.getData() != null && message.getData().getCampaign() != null && message.getData().getCampaign().isValid()) {
            sdk.getApiManager().trackEvents(Collections.singletonList(new PREventTrackingData("Alert Message", "Alert Message Read", message.getData().getCampaign())), null);
        }
    }

    /**
     * The real current card is hidden and a copy with the coach mark is put into the tutorial
     * overlay; onTutorialDismiss for steps 2 and 5 shows the real card again and removes the copy.
     */
    private void showTutorialMachineCard() {
        if (viewPager == null || pagerAdapter == null)
            return;
        MachineCardFlipper cardFlipper = getCurrentMachineCard();
        if (cardFlipper != null) {
            cardFlipper.setVisibility(View.GONE);
            MachineCardFlipper cardFlipper1 = createMachineCard(cardFlipper.getPRDevice(), true);
            LinearLayout machineCardContainer = tutorialView.findViewById(R.id.tutorial_machine_card);
            machineCardContainer.addView(cardFlipper1);
        }
    }

    /**
     * Shown once per install, to level-2 users of an operator with the mobile dashboard.
     */
    private void showOperatorModeInfo() {
        PROperator operator = AccountManager.getInstance().getOperator();
        if (operator != null && operator.isMobileDashboardEnabled() &&
                AccountManager.getInstance().isLevel2UserForOperator()) {
            boolean operatorInfoShown = Utils.getSharedPrefBool(this, "operator_mode_info_shown", false);
            if (!operatorInfoShown) {
                InfoDialogModel infoDialogModel = new InfoDialogModel();
                infoDialogModel.setInfoImage(getResources().getDrawable(R.drawable.dashboard_popover));
                infoDialogModel.setDescription(getResources().getString(R.string.operator_mode_description));
                new InfoDialog(this, infoDialogModel).show();
                Utils.setSharedPrefBool(this, "operator_mode_info_shown", true);
            }
        }
    }

    private void openDeviceTxnActivity(long deviceId) {
        Intent intent = new Intent(this, DeviceTxnActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        startActivity(intent);
    }

    /**
     * Closes an open select-machine tutorial (pendingCount 1). For users who have not funded,
     * shows step 4 after 3 s unless it was already seen.
     */
    private void showSignupTutorial() {
        if (isTutorialShowing && pendingCount == 1) {
            tutorialView.dismissTutorial();
            isTutorialShowing = false;
        }

        if (AccountManager.getInstance().getUser() != null && !AccountManager.getInstance().getUser().hasFunded()) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Boolean isShown = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_after_signup_1_shown");
                    if (!isShown) {
                        showTutorialStep(4);
                        pendingCount = 4;
                    }
                }
            };
            handler.postDelayed(r, 3000);
        }
    }

    /**
     * Tracks "received" for a valid campaign and marks the alert read as soon as it is shown; a
     * tap on the link tracks "link tapped". Static so other screens can show alerts.
     */
    public static void showUserAlertMessageDialog(Activity act, final PRAlertMessage alert) {
        InfoDialog2Model infoDialog2Model = new InfoDialog2Model();
        infoDialog2Model.setHeading(alert.getAlertHeading());
        infoDialog2Model.setMessage(alert.getAlertMessage());
        infoDialog2Model.setSubText(alert.getAlertSubText());
        infoDialog2Model.setImageUrl(alert.getAlertImageUrl());
        infoDialog2Model.setUrl(alert.getUrl());
        infoDialog2Model.setUrlLabel(alert.getUrlLinkText());
        infoDialog2Model.setIsFullScreenUrl(alert.isFullScreenUrl());
        new InfoDialog2(act, infoDialog2Model, new CalvaNorDialogListenerImpl() {
            @Override
            public void onEvent(CalvaNorDialog dialog, String data) {
                if ("action_tapped".equals(data)) {
                    if (alert.getData() != null && alert.getData().getCampaign() != null && alert.getData().getCampaign().isValid()) {
                        CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(new PREventTrackingData("Alert Message", "Alert Message Link Tapped", alert.getData().getCampaign())), null);
                    }
                }
            }
        }).show();
        if (alert.getData() != null && alert.getData().getCampaign() != null && alert.getData().getCampaign().isValid())
            CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(new PREventTrackingData("Alert Message", "Alert Message Received", alert.getData().getCampaign())), null);
        markAlertMessageRead(alert);
    }

    /**
     * Only for guests with more than one card and no tutorial open. The select-machine step is
     * shown 2 s later unless it has been seen before.
     */
    private void showSelectMachineTutorial() {
        if (AccountManager.getInstance() != null && AccountManager.getInstance().isGuestSession()) {
            if (!isTutorialShowing && getCardCount() > 1 && !isTutorialShowing) {
                isTutorialShowing = true;
                Boolean isShown = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_select_machine_shown");
                if (!isShown) {
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showTutorialStep(1);
                            pendingCount = 1;
                        }
                    };
                    handler.postDelayed(r, 2000);
                }
            }
        }
    }

    /**
     * The qrcode may be null when opened from the list; ScanToPayActivity receives it as QRDATA.
     */
    private void openScanToPayActivity(long deviceId, String qrcode) {
        Intent intent = new Intent(this, ScanToPayActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("QRDATA", qrcode);
        startActivity(intent);
    }

    /**
     * Resolves the layout first so consumer mode applies, then redraws the list or rebuilds the
     * pager.
     */
    private void updateCardView() {
        resolveCardLayout();

        if (cardLayoutClassic) {
            showDeviceList();
        } else {
            refreshCardViews();
            scheduleServiceButtonAnimation();
        }
    }

    /**
     * Clears the shared confirm dialog so a new permission dialog replaces the old one instead of
     * stacking.
     */
    private void dismissCurrentDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * A change of selection is detected by reference. The SDK gets the id, or 0 for none. A newly
     * selected device without auth is forced to authorize, except for guests and servicing. The
     * scan FAB shows only with nothing selected.
     */
    private void selectDevice(PRDevice device) {
        int newDevice = selectedDevice != device ? 1 : 0;
        selectedDevice = device;
        updateCurrencyView();
        refreshTitle();
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        sdk.getDeviceManager().setCurrentDeviceId(device != null ? device.getDeviceId() : 0);

        if (newDevice != 0 && selectedDevice != null && !selectedDevice.hasAuth() && !AccountManager.getInstance().isGuestSession() && !sdk.getDeviceManager().isServiceConnection())
            sdk.getDeviceManager().forceAuthNow(selectedDevice);

        setFabVisible(device == null);
    }

    /**
     * Greets with the user's name or one taken from the email; guests and a missing user keep the
     * layout's text. The welcome panel shows for 3 s, then the action bar returns and the launch
     * intent's push is handled.
     */
    private void showWelcomeScreen() {
        accountManager = AccountManager.getInstance();
        PRUser user = accountManager.getUser();
        String name = null;
        if (user != null) {
            if (accountManager.isGuestSession())
                name = null;
            else if (user.getName() != null)
                name = user.getName();
            else if (user.getEmail() != null)
                name = Utils.getNamefromEmail(user.getEmail());
            TextView tv = findViewById(R.id.welcome_username);
            if (name != null)
                tv.setText(name);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        bottomContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainContainer.setVisibility(View.GONE);
                if (getSupportActionBar() != null)
                    getSupportActionBar().show();
                handlePushIntent(getIntent());
            }
        }, 3000);
    }

    /**
     * Returns true while the stored version matches. Otherwise the first call stores an end time
     * 30 days ahead (one minute outside production) and returns false; later calls return false
     * until that time passes, then store the version and return true. Example: first call on day 0
     * false, day 10 false, day 31 true.
     */
    private boolean shouldShowDiscoverBadge(String version) {
        String userId = AccountManager.getInstance().getUser().getId();
        String sharedVer = Utils.getSharedPrefString(getApplicationContext(), "DISCOVER_TAB_VERSION_" + userId);
        if (!sharedVer.equals(version)) {
            long endTime = Utils.getSharedPrefLong(getApplicationContext(), "SHOW_BADGE_TILL_V2_" + userId);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            long startTime = calendar.getTimeInMillis();

            if (endTime == 0) {
                // Badge end time is now plus 30 days in production, one minute elsewhere
                calendar.setTime(new Date());

                if (Utils.getEnvironmentToUse() == PRConfig.PREnvironment.PRODUCTION)
                    calendar.add(Calendar.DATE, 30);
                else
                    calendar.add(Calendar.MINUTE, 1);

                endTime = calendar.getTimeInMillis();
                String key = "SHOW_BADGE_TILL_V2_" + userId;
                Utils.setSharedPrefLong(getApplicationContext(), key, endTime);
            } else {
                if (startTime > endTime) {
                    String key = "DISCOVER_TAB_VERSION_" + userId;
                    Utils.setSharedPrefString(getApplicationContext(), key, version); // Update shared pref version for respective user
                    return true;
                } else
                    return false;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Runs when the camera is granted, with the request code equal to the pending action.
     */
    private void handlePermissionResult(int requestCode) {
        try {
            switch (requestCode) {
                case 2:
                    showScanDialog(true);
                    break;
                case 3:
                    showSpidScanDialog();
                    break;
                case 4:
                    openScanner();
                    break;
                // Codes other than 2, 3, 4 and 6 take a photo. The photo result comes back on
                // request 0, and app-state events are ignored while the camera app is open.
                default:
                    ((CalvaNorApp) getApplication()).ignoreAppStateEvents();
                    initCameraHelper();
                    photoPath = cameraHelper.takePhoto(0);
                    break;
                // Case 6 is reached for code 6 even though default comes earlier in the switch.
                case 6:
                    MachineCardFlipper machineCardFlipper = selectCardByDeviceId(deviceId);
                    if (machineCardFlipper != null) {
                        machineCardFlipper.onCameraPermissionGranted();
                    }
            }
        } catch (SecurityException e) {
            // A SecurityException from opening the camera is handled like a denial.
            OnPermissionDenied(Manifest.permission.CAMERA, requestCode);
        }
    }

    /**
     * Locks paging and the drawer, dismisses an open tutorial, sets the offer banner for this
     * device, starts the transaction connection, logs the time since the card was seen and the
     * move counts, then zeroes them. The status view appears 500 ms later.
     */
    private void onCardSwipeUp(MachineCardFlipper cardView) {
        if (cardView == null)
            return;
        viewPager.setPagingEnabled(false);
        setDrawerLocked(true);
        if (tutorialView != null && isTutorialShowing) {
            if (machineCardFlipper != null)
                machineCardFlipper.onSwipeUp();
            tutorialView.dismissTutorial();
            isTutorialShowing = false;
        }
        final long cardDeviceId = cardView.getDeviceId();
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        final PRDevice device = sdk.getDeviceManager().getPRDevice(cardDeviceId);
        if (device != null) {
            final Map<String, String> eventMap = FlurryManager.getDataMap("deviceId", "" + device.getDeviceId());
            eventMap.put("timeInSeconds", FlurryManager.getTimeDifference(cardView.getCardSeenTime()));
            FlurryManager.logEvent("EVENT_TIME_TAKEN_TO_SWIPE_UP", eventMap);
            applyOfferBanner(device.getDeviceInfo() != null
                    ? device.getDeviceInfo().getOfferById(device.getOfferId()) : null, cardDeviceId);
            sdk.getDeviceManager().connectForTransaction(device.getDeviceId());
            Map<String, String> eventMap1 = FlurryManager.getDataMap("deviceId", "" + device.getDeviceId());
            eventMap1.put("leftMoveCount", "" + leftMoveCount);
            eventMap1.put("rightMoveCount", "" + rightMoveCount);
            eventMap1.put("userRole", AccountManager.getInstance().getCurrentRoleName());
            FlurryManager.logEvent("EVENT_CARD_MOVE_COUNT_BEFORE_SWIPE_UP", eventMap1);
            leftMoveCount = 0;
            rightMoveCount = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                machineStatusView.setAlpha(1f);
                machineStatusView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Locking also shows the toolbar mask and masks the bottom bar, so no navigation is possible
     * during a connection.
     */
    private void setDrawerLocked(boolean lock) {
        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBarMask.setVisibility(View.VISIBLE);
            bottomBar.maskBottomBar(true);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBarMask.setVisibility(View.GONE);
            bottomBar.maskBottomBar(false);
        }
    }

    /**
     * Reverses onCardSwipeUp: the status is hidden, drawer and paging unlocked. The main card
     * restarts in the list, while the pager card records a new seen time and slides down. The
     * account is reloaded in both cases.
     */
    private void onCardSlidDown(final long cardDeviceId) {
        machineStatusView.hide();
        setDrawerLocked(false);
        viewPager.setPagingEnabled(true);
        if (cardLayoutClassic) {
            if (mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE) {
                CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
                final PRDevice device = sdk.getDeviceManager().getPRDevice(cardDeviceId);
                mainCardFlipper.restartView(device);
            }
        } else {
            MachineCardFlipper cardView = getMachineCardForDevice(cardDeviceId);
            if (cardView != null) {
                cardView.recordCardSeen();
                cardView.cardSlidingDown();
                leftMoveCount = 0;
                rightMoveCount = 0;
                final long deviceId = cardView.getDeviceId();
                CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
                final PRDevice device = sdk.getDeviceManager().getPRDevice(deviceId);
                if (device != null && cardView.isCardUp())
                    cardView.updateStatus();
            }
        }
        refreshAccount("card Came Down");
    }

    /**
     * On API 31 and above without BLUETOOTH_SCAN, or with the app in the background, returns false
     * without scanning. Otherwise it returns the SDK's result, showing the scanning state when the
     * scan started.
     */
    private boolean startDeviceScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)
                return false;
        }
        if (Helper.isAppInForeground(this)) {
            CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
            boolean scanActive = sdk.getDeviceManager().startScan();
            if (scanActive)
                showScanningState();
            return scanActive;
        }
        return false;
    }

    /**
     * Nulls the dialog so the next showProgressDialog builds a fresh one; skipped after destroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && !isDestroyed()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Restarts the main card for this device, slides it up, calls cardSelectionComplete 400 ms
     * later and selects the device at once.
     */
    private void showLaundryCard(LaundryViewItem laundryViewItem) {
        if (laundryViewItem == null || mainCardFlipper == null)
            return;

        mainCardFlipper.restartView(laundryViewItem.getPrDevice());
        final PRDevice prDevice = laundryViewItem.getPrDevice();
        final Animation slideUpMachineLayoutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        mainCardFlipper.startAnimation(slideUpMachineLayoutAnim);
        mainCardFlipper.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainCardFlipper.cardSelectionComplete();
            }
        }, 400);
        selectDevice(prDevice);
    }

    // Maps a pending launch type passed in the intent to the matching error handling
    private boolean handleLaunchIntent(Intent intent) {
        // The extras are removed at once so a later resume does not repeat the error. Types 1 to 5
        // map to codes 600, 110, 112, 10 and -104; any positive type returns true, which makes
        // onResume skip the location request.
        byte type = intent.getByteExtra("type", (byte) 0);
        String token = intent.getStringExtra("user");
        intent.removeExtra("type");
        intent.removeExtra("user");

        if (type > 0) {
            if (type == 1) {
                handleErrorCode(600, token);
            } else if (type == 2) {
                handleErrorCode(110, token);
            } else  if (type == 3) {
                handleErrorCode(112, token);
            } else if (type == 4) {
                handleErrorCode(10, token);
            } else if (type == 5) {
                handleErrorCode(-104, token);
            }
            return true;
        }

        // Auto-login runs when no credentials are stored, or while initialized is still set after
        // onCreate.
        if (!AccountManager.getInstance().hasAuthCredentials() || initialized) {
            tryAutoLogin();
        }
        return false;
    }

    /**
     * On failure it tries once more after 1 s, then shows the scan FAB in either case.
     */
    private void startBluKeySearch() {
        if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "startSearchingForBluKey "+CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus());

        if (startDeviceScan()) {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "startSearchingForBluKey Started Scan successfully");
        } else {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "startSearchingForBluKey - Started Scan FAILED");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDeviceScan();
                }
            }, 1000);
        }
        setFabVisible(true);
    }

    /**
     * Selection is cleared at once. The card slides down and after 400 ms is hidden, the list is
     * unselected when asked, and the list slides up.
     */
    private void hideDeviceList (final boolean unselect) {
        mainCardFlipper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
        hasLocalContentOrPlay();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainCardFlipper.setVisibility(View.GONE);
                if (unselect) {
                    laundryAdapter.unSelectDevice(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList());
                }
                recyclerView.startAnimation(AnimationUtils.loadAnimation(CalvanorActivity.this, R.anim.slide_up));
            }
        }, 400);
        selectDevice(null);
    }

    private void scheduleServiceButtonAnimation() {
        // The handler also carries Bluetooth's work, so on destroy only the pulse is removed and
        // a pulse already on its way stops here.
        if (isDestroyed()) {
            return;
        }
        // Until the user has used the service button, the current card's button pulses 10 s after
        // scheduling and the next pulse is queued 2 s after each pulse. Example: a call at 0 s
        // pulses at 10 s, schedules again at 12 s and pulses at 22 s. With no card at pulse time
        // the cycle stops.
        boolean tutorialShown = Utils.getSharedPrefBool(getApplicationContext(), "user_interacted_with_service_button", false);
        if (!tutorialShown) {
            if (hideTask == null) {
                hideTask = new Runnable() {
                    @Override
                    public void run() {
                        serviceButtonAnimationPosted = false;
                        boolean isServiceButtonUsed = Utils.getSharedPrefBool(getApplicationContext(), "user_interacted_with_service_button", false);
                        if (!isServiceButtonUsed) {
                            if (machineCardFlipper != null && machineCardFlipper.getMachineLayout() != null) {
                                machineCardFlipper.getMachineLayout().animateServiceRequestButton();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scheduleServiceButtonAnimation();
                                    }
                                }, 2000);
                            }
                        } else {
                            handler.removeCallbacks(hideTask);
                        }
                    }
                };
            }
            if (!serviceButtonAnimationPosted) {
                serviceButtonAnimationPosted = handler.postDelayed(hideTask, 10000L);
            }
        }
    }

    /**
     * Signs out through the account manager and drops device authorizations, so the next
     * connection needs new ones.
     */
    private void signOutUser(String message) {
        accountManager.signOut(message);
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
    }

    /***
     * LAUNCHERS
     ***/

    public void launchPendingExperience () {
        // The field is cleared before loading because loadExperience may store the id again if
        // contents are still missing.
        if (expIdToLoad != null) {
            String expId = expIdToLoad;
            expIdToLoad = null;
            loadExperience(expId, null);
        }


    }

    /**
     * Every 500 ms checks the current card; once its device is READY, step 2 with the card copy is
     * shown unless already seen. Without a card or a ready device, it schedules itself again.
     */
    private void waitForDeviceReady() {

        if (handler != null) {

            pendingTutorialCheck = new Runnable() {
                @Override
                public void run() {

                    cancelPendingRunnable();
                    MachineCardFlipper flipper = getCurrentMachineCard();
                    if (flipper != null) {
                        PRPreConnectionState preConnectionState = flipper.getPRDevice().getPreConnectionState();
                        if (PRPreConnectionState.READY.equals(preConnectionState)) {
                            cancelPendingRunnable();
                            if (isTutorialShowing){
                                tutorialView.dismissTutorial();
                            }
                            isTutorialShowing = true;
                            Boolean swipeUpTutorialShown = Utils.getSharedPrefBool(getApplicationContext(), "tutorial_swipe_up_after_mobile_verification_shown");
                            if (!swipeUpTutorialShown) {
                                showTutorialStep(2);
                                showTutorialMachineCard();
                            }
                        }else {
                            waitForDeviceReady();
                        }
                    }else {
                        waitForDeviceReady();
                    }
                }
            };
            handler.postDelayed(pendingTutorialCheck, 500);
        }
    }

    /**
     * Permanent denial: location shows the settings dialog, which also shows the no-devices state;
     * camera shows the app-settings confirm dialog.
     */
    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationPermissionDialog(R.string.permission_needed, R.string.location_permission_denied_permanently);

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            showConfirmDialog(R.string.permission_needed, R.string.camera_permission_denied_permanently);
        }
    }

    /**
     * Location denial shows the app-specific message. Camera denial uses the pictures text when
     * cameraMode is 1 and the scanning text otherwise.
     */
    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationPermissionDialog(R.string.error_sorry, R.string.location_permission_denied_for_app);

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            showConfirmDialog(R.string.error_sorry, cameraMode == 1 ?
                    R.string.camera_permission_denied_for_pictures
                    : R.string.camera_permission_denied_for_scanning);
        }
    }

    /**
     * A location grant starts location updates and, for code 7, sets up the SDK. A camera grant
     * runs the pending action, and a BLUETOOTH_SCAN grant chains on to the location request.
     */
    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            startLocationUpdates(requestCode);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            handlePermissionResult(requestCode);
        } else if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            requestLocationPermission();
        }
    }

    /**
     * The location rationale dialog is built once and reused; declining shows the no-devices
     * state. Declining the camera rationale falls back to the text-only scan dialog in mode 2 and
     * clears the pending action. The push rationale dialog is also built once.
     */
    @Override
    public void OnShowRationale(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (errorDialog == null) {
                errorDialog = new ErrorDialog(this, getString(R.string.location_permission_rationale_title),
                        getString(R.string.location_permission_rationale), new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String message) {
                        if (result == CalvaNorDialog.Result.DONE) {
                            permissionHelper.requestPermission(permission, requestCode, false);
                        } else {
                            handleNoDevicesFound();
                        }
                    }
                });
            }
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            new ErrorDialog(this, getString(R.string.camera_permission_rationale_title),
                    getString(R.string.camera_permission_rationale),
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String message) {
                            if (result == CalvaNorDialog.Result.DONE) {
                                requestCameraPermission(requestCode, false);
                            } else {
                                if (cameraMode == 2) {
                                    showScanDialog(false);
                                }

                                if (cameraMode > 0) {
                                    cameraMode = 0;
                                }
                            }
                        }
                    }).show();
        } else if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            if (pushRationaleDialog == null) {
                pushRationaleDialog = new ErrorDialog(this, getString(R.string.push_permission_rationale_title),
                        getString(R.string.push_permission_rationale), new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String message) {
                        if (result == CalvaNorDialog.Result.DONE) {
                            permissionHelper.requestPermission(permission, requestCode, false);
                        }
                    }
                });
            }
            if (!pushRationaleDialog.isShowing()) {
                pushRationaleDialog.show();
            }
        }
    }

    /**
     * Request 103 is the offer scanner, 101 coupon entry, 0 a taken photo; 64206, 61453 and 61454
     * go to the bottom bar; Google Pay's code goes to GooglePayManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103) {
            cameraMode = 0;
            String scannedData = null;
            // The shared deviceId is the fallback when the scanner returns no data;
            // redeemScanOffer then handles the null code as a failed scan.
            long deviceId = this.deviceId;
            if (data != null) {
                scannedData = data.getStringExtra("ScannerActivity.scannedData");
                deviceId = data.getLongExtra("ScannerActivity.deviceId", 0L);
            }
            redeemScanOffer(scannedData, deviceId);
        }else if (requestCode == 101){
            // After coupon entry returns OK with coupon_added "YES", devices are reauthorized for
            // the new balance.
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("coupon_added").equals("YES")) {
                resetAndReauthDevices("onActivityResult - Coupon added.",false);
            }
        }else if (requestCode == 48879 &&  resultCode != Activity.RESULT_OK){
                // A result for request code 48879 other than OK finishes the activity.
                finish();
        }else if (requestCode == 0){
            if (PRLog.ENABLE_LOGS) PRLog.d("Camera Callback", "Pic saved");
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = null;
                if (!TextUtils.isEmpty(photoPath)) {
                    imageBitmap = cameraHelper.buildBitMap(photoPath);
                } else if (data != null && data.getExtras() != null) {
                    imageBitmap = (Bitmap) data.getExtras().get("data");
                }
                if (imageBitmap != null) {

                    final Bitmap photo = imageBitmap;
                    PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
                    // Without a chosen operator matching the device's operator, the photo goes
                    // through the PIN upload dialog; the operator's own devices upload directly
                    // with a progress dialog.
                    if (device == null || device.getDeviceInfo() == null || accountManager.getChosenRole() == null ||
                            accountManager.getChosenOperatorId() == null ||
                            !accountManager.getChosenOperatorId().equals(device.getDeviceInfo().getOperatorId())) {
                        new UploadPhotoPinEntryDialog(this, deviceId, imageBitmap, new CalvaNorDialogListenerImpl(),
                                new UploadPhotoPinEntryDialog.UploadPhotoPinEntryListener() {
                            @Override
                            public void onPhotoUploadSuccess(int origin) {
                                // Origin 5 updates the image on the current card, reading that
                                // card first if none is tracked.
                                if (origin == 5) {
                                    if (machineCardFlipper == null) machineCardFlipper = getCurrentMachineCard();
                                    if (machineCardFlipper != null) {
                                        machineCardFlipper.getMachineBackLayout().setMachineImage(photo);
                                    }
                                }
                            }
                        }, cameraMode).show();
                    } else {
                        showProgressDialog(R.string.dialog_upload_photo_uploading, R.string.progress_please_wait);
                        new DeviceImageUploadHelper(deviceId, null, cameraMode).upload(photo,
                                new DeviceImageUploadHelper.DeviceImageUploadListener() {
                            @Override
                            public void onError(int errorStringRes, String errorString) {
                                dismissProgressDialog();
                                String error = TextUtils.isEmpty(errorString)? getString(errorStringRes): errorString;
                                new AlertDialog(CalvanorActivity.this, error, getString
                                        (R.string.dialog_title_error)).show();
                            }

                            @Override
                            public void onPhotoUploadSuccess(int origin) {
                                dismissProgressDialog();
                                if (origin == 5) {
                                    if (machineCardFlipper == null) machineCardFlipper = getCurrentMachineCard();
                                    if (machineCardFlipper != null) {
                                        machineCardFlipper.getMachineBackLayout().setMachineImage(photo);
                                        machineCardFlipper.getMachineLayout().setMachineImageFromBitmap(photo);
                                    }
                                }
                                new AlertDialog(CalvanorActivity.this, R.string.dialog_upload_photo_success,
                                        R.string.success).show();
                            }
                        });
                    }
                } else {
                    new ErrorDialog(this, getString(R.string.dev_reg_image_upload_failed), null).show();
                }
            }
            // The pending camera action is cleared after every photo result, whatever it was.
            cameraMode = 0;
        } else if (requestCode == 64206 ||
                requestCode == 61453 ||
                requestCode == 61454) {
            // The bottom bar handles its own results for these request codes.
            if (bottomBar != null) bottomBar.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE) {

            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }

    /**
     * With GPS off, only the GPS dialog is shown. Otherwise one location update is requested and
     * stored in the account manager, and for code 7 the SDK is set up without waiting for the
     * location.
     */
    private void startLocationUpdates(int pendingAction) {
        boolean isEnabled = Utils.isGPSEnabled(this);
        if (!isEnabled) {
            showLocationPermissionDialog(R.string.error_sorry, R.string.location_permission_denied_gps_off);
            return;
        }

        if (locationHelper == null) {
            locationHelper = new LocationHelper(this);
        }
        locationHelper.requestLocationUpdate(new LocationHelper.LocationHelperListener() {
            @Override
            public void onLocationIdentified(Location location) {
                if (location != null){
                    AccountManager.getInstance().setIdentifiedLocation(location);
                }
            }
        });

        if (pendingAction == 7) {
            initSdk();
        }
    }

    /**
     * Stores the action and device, then asks for the camera with a rationale; the grant calls
     * handlePermissionResult with the same action.
     */
    public void getCameraPermissionFor (long deviceId, int action) {
        setPendingAction(action, deviceId);
        requestCameraPermission(action, true);
    }

    /**
     * In the list only, after 1 s, finds the highest RSSI among virtual devices and devices with
     * info, starting from -200. The scroll goes to the row before that device, or to it when it is
     * first, and an id with no row is ignored.
     */
    public void centerListView() {
        if (CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList() == null) {
            return;
        }
        if (cardLayoutClassic) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
                    if (deviceList == null) {
                        return;
                    }

                    double strongestSignal = -200;
                    long strongestDevice = 0;
                    for (PRDevice item : deviceList) {
                        if (item.isVirtualDevice() || item.getDeviceInfo() != null) {
                            if (item.getRssi() > strongestSignal) {
                                strongestDevice = item.getDeviceId();
                                strongestSignal = item.getRssi();
                            }
                        }
                    }

                    // scroll the strongest signal device into view
                    int position = laundryAdapter.findAdapterPositionForDevice(strongestDevice);
                    if (-1 != position) {
                        recyclerView.smoothScrollToPosition(position > 0 ? position - 1 : position);
                    }
                }
            }, 1000);
        }
    }

    /**
     * An open drawer is closed; otherwise the activity finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        // close nav menu
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // else close activity
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Tapjoy connected: an offerwall that waited for the connection is loaded now.
     */
    @Override
    public void onConnectSuccess() {
        if (expIdToLoad != null && expIdToLoad.equals("IS_OFFERWALL"))
        {
            expIdToLoad = null;
            loadExperience("IS_OFFERWALL", null);
        }
    }

    /**
     * Collapses the bottom bar's balance view when asked through CustomUrlHelper.
     */
    @Override
    public void hideFundingBar() {
        if (bottomBar != null) {
            bottomBar.onBalanceViewToggle(false, false);
        }
    }

    /**
     * Needs stored credentials. The code is cleared right after the request is sent, and a
     * successful setup stores the user and opens the profile.
     */
    public void doHVCNow()
    {
        // Only do this for a logged in session
        if (!AccountManager.getInstance().hasAuthCredentials()) {
            return;
        }

        if (hvcCode != null) {
            CalvaNorSDK.INSTANCE.getApiManager().setupHVCForUser(hvcCode, new PRApiResultCallback<PRUser>() {
               @Override
               public void onResponse(PRUser user) {
                   AccountManager.getInstance().setUser(user);
                   Intent profileIntent = new Intent(CalvanorActivity.this, ProfileActivity.class);
                   startActivity(profileIntent);
               }

               @Override
               public void onError(PRBaseResponse prError) {
               }
           });

           // Discard the code once it has been used
           hvcCode = null;
        }
    }

    /**
     * The code is cleared before the web flow opens, so it is used once.
     */
    public void doRegisterDevice() {
        String deviceRegistrationCode = registrationData;
        if (deviceRegistrationCode != null) {
            registrationData = null;
            Intent intent = new Intent(this, LaunchUrlActivity.class);
            intent.putExtra("LAUNCH_TYPE", "register_device");
            intent.putExtra("SCAN_DATA", deviceRegistrationCode);
            startActivity(intent);
        }
    }

    /**
     * Updates the card showing the device. In card layout, a state that is not a card connection
     * brings the card down, except during servicing; then onConnectionEvent handles the rest.
     */
    @Override
    public void onConnectionNotification(final long deviceId, final PRConnectionEvent status) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "onConnectionNotification for deviceId " + deviceId + " connection status reported is " + status.name());
            PRLog.d("BrspConnection", "onConnectionNotification for deviceId " + deviceId + " connection status reported is " + status.name());
            PRLog.d("BluKey", "onConnectionNotification for deviceId " + deviceId + " connection status reported is " + status.name());
        }

        if (cardLayoutClassic) {
            if (isFlipperShowingDevice(deviceId)) {
                mainCardFlipper.updateStatus();
            }
        } else {
            MachineCardFlipper machineCardFlipper = pagerAdapter.getCardOfDeviceId(deviceId);
            if (machineCardFlipper != null) {
                machineCardFlipper.updateStatus();

                if (!CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection() && !Helper.isCardConnected(status)) {
                    machineCardFlipper.onSwipeDown();
                }
            }
        }

        onConnectionEvent(deviceId, status);
    }

    /**
     * Shows the offerwall as soon as its content is ready.
     */
    @Override
    public void onContentReady(TJPlacement placement) {
        if (placement.isContentReady()) {
            placement.showContent();
        }
    }

    /**
     * With BLE idle, the location request leads through initSdk to a new scan; otherwise the
     * devices are reauthorized for the new balance.
     */
    @Override
    public void onCouponRedemption(boolean success) {
        CustomUrlHelper.clearCustomUrlPref();
        updateCurrencyView();
        if (PRAppBleStatus.IDLE.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
            requestLocationPermission();
        } else {
            resetAndReauthDevices("onCouponRedemption - coupon redemed", false);
        }
    }

    /**
     * On API 31 and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested at once if scan is
     * denied. The comparator, layout, toolbar, drawer, navigation, custom URL helper and card
     * listener are built before initViews, which uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomUrlHelper.fetchReferralCode(this, getIntent());

        // Check if this activity is into the back stack
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        permissionHelper = new PermissionHelper(this, this);

        if (android.os.Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2);
            }
        }

        CalvaNorSDK.INSTANCE.setListener(this);

        if (Utils.getEnvironmentToUse() != PRConfig.PREnvironment.PRODUCTION) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        initialized = true;
        freshStart = true;

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        GooglePayManager.getInstance().init(getApplicationContext());

        // Seen cards come first in stored index order, then favorites, then stronger RSSI.
        // Example: an unseen favorite at -80 sorts before an unseen non-favorite at -50, and two
        // unseen non-favorites at -50 and -70 keep -50 first.
        cardComparator = new Comparator<MachineCardFlipper>() {
            @Override
            public int compare(MachineCardFlipper o1, MachineCardFlipper o2) {
                if (o1.isCardSeen() && o2.isCardSeen()) {
                    if (o1.getCardIndex() < o2.getCardIndex()) {
                        return -1;
                    } else if (o1.getCardIndex() > o2.getCardIndex()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                if (o1.isCardSeen()) {
                    return -1;
                }
                if (o2.isCardSeen()) {
                    return 1;
                }

                if (o1.isMachineFaved() && !o2.isMachineFaved()) {
                    return -1;
                }
                if (o2.isMachineFaved() && !o1.isMachineFaved()) {
                    return 1;
                }

                if (o1.getPRDevice().getRssi() > o2.getPRDevice().getRssi()) {
                    return -1;
                } else if (o1.getPRDevice().getRssi() < o2.getPRDevice().getRssi()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };

        setContentView(R.layout.activity_calvanor);
        bottomContainer = findViewById(R.id.splash_view);
        bottomContainer.setVisibility(View.VISIBLE);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(null);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView view = findViewById(R.id.nav_view);
        navigationView = new CalvaNorLeftView(this, this);
        view.addView(navigationView);


        this.customUrlHelper = new CustomUrlHelper(this, this);

        // Receives all card actions from MainCardFlipper and MachineCardFlipper.
        cardInteractionListener = new CardInteractionListener() {
            @Override
            public void getCameraPermission(long deviceId) {
            }

            @Override
            public void setCreditHash(long deviceId, String hashCode) {
                CalvaNorSDK.INSTANCE.getDeviceManager().setCreditHash(deviceId, hashCode);
            }

            @Override
            public void handleOnScanClicked(long deviceId) {
                // Starts the UPC scan for the device's pending offer, saving it again as pending.
                PROffer offer = scanOfferHelper.getPendingScanOffer(deviceId);
                startScanOffer(deviceId, offer, true);
            }

            @Override
            public void setOfferId(long deviceId, String offerId) {
                // Asks for an attendant comment first when the offer needs one; the dialog's
                // SUBMIT calls back in here once the comment is stored.
                if (promptOfferComment(deviceId, offerId)) {
                    return;
                }
                CalvaNorSDK.INSTANCE.getDeviceManager().setOfferId(deviceId, offerId);
                if (mainCardFlipper != null) {
                    mainCardFlipper.redrawView();
                }
            }

            @Override
            public void onCloseSelectedCard() {
                // Closing is refused while a connection is running.
                if (mainCardFlipper == null || isBleBusy()) {
                    return;
                }
                hideDeviceList(true);
            }

            @Override
            public void onEBTBadgeTap(PRDevice prDevice) {
                String line2 = AccountManager.getInstance().isGuestSession() ? "" : getString(R.string.info_message_ebt_badge_line2);
                boolean barColorOn = !AccountManager.getInstance().isGuestSession();
                int ebtCarResId = prDevice != null && prDevice.getDeviceInfo() != null && prDevice.getDeviceInfo().isSupportsSNAP() ? R.drawable.info_snap_info : R.drawable.info_ebt_info;
                InfoMessageModel messageModel = new InfoMessageModel(ebtCarResId, getString(R.string.info_message_ebt_badge), line2, barColorOn, false);
                showInfoMessage(messageModel);
            }

            @Override
            public void onCampusBadgeTap() {
                String line2 = AccountManager.getInstance().isGuestSession() ? "" : getString(R.string.info_message_campus_badge_line2);
                boolean barColorOn = !AccountManager.getInstance().isGuestSession();
                InfoMessageModel messageModel = new InfoMessageModel(R.drawable.info_campus_info, getString(R.string.info_message_campus_badge), line2, barColorOn, true);
                showInfoMessage(messageModel);
            }

            @Override
            public void onCardTap(PRDevice device) {
                // A virtual device opens scan-to-pay for logged-in users; other taps explain why
                // the device cannot connect yet.
                if (mainCardFlipper != null && device.isVirtualDevice() && AccountManager.getInstance().isUserLoggedIn()) {
                    openScanToPayActivity(device.getDeviceId(), null);
                    return;
                }
                showPreConnectionMessage(device);
            }

            @Override
            public boolean onDisconnect(long deviceId) {
                // Returns true when it handled the disconnect: a busy BLE link is dropped and the
                // card brought down, and a tips device only brings the card down.
                connectStartTime = null;
                connectingDeviceId = 0;
                if (isBleBusy()) {
                    CalvaNorSDK.INSTANCE.getDeviceManager().disconnect(deviceId);
                    onCardSlidDown(deviceId);
                    return true;
                }
                if (Utils.isTipsDevice(CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId))) {
                    onCardSlidDown(deviceId);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onConnect(final long deviceId, final PRServiceType service, final PRServiceConfig config) {
                // Checks run in order: servicing connects directly, then ARC biometrics,
                // select-before-payment confirmation, the recent-payment confirmation and the
                // attendant comment; only when none applies does it connect. Each dialog path
                // returns true and connects later from its callback.
                connectingDeviceId = 0;
                if (service != null) {
                    return connectDevice(deviceId, service, config);
                }

                CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
                final PRDevice device = sdk.getDeviceManager().getPRDevice(deviceId);
                // Age-restricted devices need a biometric pass; a cancel, a failure or missing
                // biometrics bring the card down.
                if (device != null && PRPreConnectionState.ARC_BIOMETRICS_NEEDED.equals(device.getPreConnectionState())) {
                    if (BiometricUtils.isTouchEnabled(getApplicationContext())) {
                        showBiometricPrompt("Age Restricted Purchase", "Please present your biometrics to authorize this transaction.", new BiometricCallbackImpl.BiometricAuthenticationResult() {
                            @Override
                            public void onSuccess() {
                                device.setBiometricsVerified(true);
                                connectDevice(deviceId, service, config);
                            }

                            @Override
                            public void onCancelled() {
                                onCardSlidDown(deviceId);
                            }

                            @Override
                            public void onFailed() {
                                onCardSlidDown(deviceId);
                            }
                        });
                    } else {
                        onCardSlidDown(deviceId);
                        AlertDialog alertDialog = new AlertDialog(CalvanorActivity.this, "Biometrics are required to complete this transaction. Please check permissions and try again.", "Biometric Verification");
                        alertDialog.show();
                    }
                    return true;
                }

                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().needsSelectionOnMachineBeforePayment()) {
                    InfoMessageModel messageModel = new InfoMessageModel(R.drawable.img_start_again, getString(R.string.select_before_payment_line1), getString(R.string.select_before_payment_line2));
                    messageModel.setPositiveButtonText(getString(R.string.dialog_yes));
                    messageModel.setNegativeButtonText(getString(R.string.no));
                    InfoMessageDialog dialog = new InfoMessageDialog(CalvanorActivity.this, messageModel, new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String comment) {
                            super.onDismiss(dialog, result, comment);
                            if (CalvaNorDialog.Result.OK.equals(result)) {
                                connectDevice(deviceId, service, config);
                            } else {
                                swipeActiveCard(true);
                            }
                        }
                    });

                    dialog.show();
                    return true;
                }

                // The resend prompt is shown once per device, because the id is added to
                // favoriteDeviceIds, which isRecentlyConnected checks.
                if (isRecentlyConnected(deviceId)) {
                    InfoMessageModel messageModel = new InfoMessageModel(R.drawable.img_start_again, getString(R.string.payment_sent_few_mins_ago), getString(R.string.do_you_want_to_send_again));
                    messageModel.setPositiveButtonText(getString(R.string.dialog_yes));
                    messageModel.setNegativeButtonText(getString(R.string.no));
                    InfoMessageDialog dialog = new InfoMessageDialog(CalvanorActivity.this, messageModel, new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String comment) {
                            super.onDismiss(dialog, result, comment);
                            if (CalvaNorDialog.Result.OK.equals(result)) {
                                connectDevice(deviceId, service, config);
                            } else {
                                swipeActiveCard(true);
                            }
                        }
                    });
                    dialog.show();
                    favoriteDeviceIds.add(deviceId);
                    return true;
                }

                PRDevice pdev = sdk.getDeviceManager().getPRDevice(deviceId);
                if (pdev != null && pdev.getDeviceInfo() != null) {
                    PROffer offer = pdev.getDeviceInfo().getAttendatnOffer();
                    if (offer != null && offer.shouldAskForComment()) {
                        PROffer currentOffer = pdev.getOfferId() == null ? null : pdev.getDeviceInfo().getOfferById(pdev.getOfferId());
                        if (currentOffer == null || TextUtils.isEmpty(currentOffer.getUserComment())) {
                            // The connection waits for the comment; onPreConnectionNotification
                            // calls onConnect again when this device reports READY.
                            connectingDeviceId = deviceId;
                            if (!promptOfferComment(deviceId, offer.getId())) {
                                pdev.setOfferId(offer.getId());
                            }
                            return true;
                        }
                    }
                }
                return connectDevice(deviceId, service, config);
            }
        };
        // Created before initViews so the card listener can use it from the first card.
        favoriteDeviceIds = new HashSet<Long>();
        initViews();
        applyUserImprovementSetting();

    }

    /**
     * Hides and disables the toolbar buttons while the drawer is open. Returning false keeps the
     * system options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (leftIcon != null) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                leftIcon.setVisibility(View.INVISIBLE);
                leftIcon .setClickable(false);
                overflowButtonView.setVisibility(View.INVISIBLE);
                overflowButtonView.setClickable(false);
            } else {
                leftIcon.setVisibility(View.VISIBLE);
                leftIcon.setClickable(true);
                overflowButtonView.setVisibility(View.VISIBLE);
                overflowButtonView.setClickable(true);
            }
        }
        return false;
    }

    /**
     * Removes the pulse, stops the list timer, unregisters receivers and listeners and closes the
     * database. A running scan is stopped, and a CONNECTED or DISCONNECTED link is cleared fully.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(hideTask);
        }
        if (laundryAdapter != null) {
            laundryAdapter.stopRefreshTimer();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        accountManager = AccountManager.getInstance();
        accountManager.removeUserUpdateListener(this);
        accountManager.getFavoritesManager().removeOnFavoritesChangedListener(favoritesChangedListener);
        accountManager.closeCalvanorDB();

        CalvaNorSDK.INSTANCE.setListener(null);
        PRAppBleStatus status = CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus();
        if (PRAppBleStatus.SCANNING.equals(status)) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "onDestroy: Stopping Scanning" + status);
            }
            CalvaNorSDK.INSTANCE.getDeviceManager().stopScan();
        }
        if (PRAppBleStatus.CONNECTED.equals(status) || PRAppBleStatus.DISCONNECTED.equals(status)) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "onDestroy: disconnecting in state:" + status);
            }
            CalvaNorSDK.INSTANCE.getDeviceManager().clearEverything();
        } else {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "onDestroy: Connection Status = " + status);
            }
        }
    }

    /**
     * Redraws the card or list row for the device and refreshes the title if it is the one shown.
     * An ARC-enabled device sets ARC_DEVICE_SEEN, and Firebase default parameters get the device
     * count and overall category.
     */
    @Override
    public void onDeviceInfoUpdate(long deviceId) {
        PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (cardLayoutClassic) {
            laundryAdapter.updateDeviceInfo(deviceId);
            if (isFlipperShowingDevice(deviceId)) {
                refreshTitle();
                mainCardFlipper.restartView(prDevice);
            }
        } else {
            MachineCardFlipper machineCardFlipper = pagerAdapter.getCardOfDeviceId(deviceId);
            if (this.machineCardFlipper != null && this.machineCardFlipper.getDeviceId() == deviceId) {
                checkSurpriseRewardOnCard();
                refreshTitle();
            }
            if (machineCardFlipper != null) {
                machineCardFlipper.updateView();
            }
            showSelectMachineTutorial();
        }
        if (prDevice != null && prDevice.getDeviceInfo() != null && prDevice.getDeviceInfo().isARCEnabled()) {
            Utils.setSharedPrefBool(this, ARC_DEVICE_SEEN, true);
        }

        Bundle params = new Bundle();
        params.putLong("dvcCount", CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount());
        params.putString("dvcCategory", CalvaNorSDK.INSTANCE.getDeviceManager().getOverallDeviceCategory());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(CalvaNorApp.getAppContext());
        mFirebaseAnalytics.setDefaultEventParameters(params);
    }

    /**
     * Codes 10 and -104 show their dialog with the user id, or an empty id without a user; other
     * codes are ignored.
     */
    @Override
    public void onError(PRBaseResponse result) {
        switch (result.getStatusCode()) {
            case 10: {

                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, TextUtils.isEmpty(result.getReason()) ? getString(com.calvanor.calvanor.R.string.unverified_app) : result.getReason());
                }
                Utils.decideDialogToShowforReasonCode(10, AccountManager.getInstance().getUser() != null ? AccountManager.getInstance().getUser().getId() : "", this);
                break;
            }
            case -104:
            {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, TextUtils.isEmpty(result.getReason()) ? getString(com.calvanor.calvanor.R.string.update_google_play_services) : result.getReason());
                }
                Utils.decideDialogToShowforReasonCode(-104, AccountManager.getInstance().getUser() != null ? AccountManager.getInstance().getUser().getId() : "", this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Funds the account only when the bottom bar has a currency.
     */
    @Override
    public void onGooglePayTokenRecieved(String token, int responseCode, int errorText, JSONObject jsonObject) {
        dismissProgressDialog();
        if (bottomBar.getCurrency() != null) {
            bottomBar.fundUsingGooglePlay(token, responseCode, jsonObject);
        }
    }

    /**
     * Back is turned into a jump to the home screen when an ACTION_MAIN activity resolves,
     * returning true so onBackPressed is not reached.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent eventActivity = new Intent(Intent.ACTION_MAIN);
            if (eventActivity.resolveActivity(getPackageManager()) != null) {
                eventActivity.addCategory(Intent.CATEGORY_HOME);
                eventActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(eventActivity);
                return true;
            }
        }
        super.onKeyDown(keyCode, event);
        return false;
    }

    /**
     * Cases that start their own activity set eventActivity to null so it is not started twice;
     * the others are started once after the switch. RoleChange starts a full device refresh.
     */
    @Override
    public void onNavItemSelected(NavigationDrawerMenuItem menuItem) {
        this.accountManager = AccountManager.getInstance();
        closeNavigationDrawer();
        Map<String, String> params = new HashMap<>();
        params.put("userRole", AccountManager.getInstance().getCurrentRoleName());
        Intent eventActivity = null;
        switch (menuItem.id) {
            case UserAccount:
                params.put("action", "USER");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, ProfileActivity.class);
                break;
            case RegisterDevice:
                params.put("action", "REGISTER_DEVICE");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "register_device");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case EditDevice:
                params.put("action", "EDIT_DEVICE");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "edit_device");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case MessageCenter:
                params.put("action", "MESSAGE_CENTER");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, MessageCenterActivity.class);
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case EnterCoupon:
                params.put("action", "COUPON");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, EnterCouponActivity.class);
                startActivityForResult(eventActivity, 101);
                eventActivity = null;
                break;
            case RAFSCreen:
                params.put("action", "RAF_Screen");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "referrals");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case MyRoomsScreen:
                params.put("action", "My_Rooms");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "view_rooms");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case ReloadAccount:
                params.put("action", "FUND_ACCOUNT");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_FUNDING);
                break;
            case ViewTransactions:
                params.put("action", "VIEW_TRANSACTION");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, ViewTransactionsActivity.class);
                break;
            case Settings:
                params.put("action", "SETTINGS");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, SettingsActivity.class);
                break;
            case Help:
                params.put("action", "HELP");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, ContactUsActivity.class);
                break;
            case SignOut:
                params.put("action", "SIGN_OUT");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                signOutUser("sidebar_menu");
                break;
            case Questions:
                params.put("action", "SUPPORT_QUESTIONS");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, ContactUsActivity.class);
                break;
            case PTCHome:
                params.put("action", "PTC_HOME");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, PTCHomeActivity.class);
                break;
            case SalesDashboard:
                params.put("action", "DASHBOARD_ACTIVITY");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, SalesDashboardActivity.class);
                break;
            case SalesSummary:
                params.put("action", "DASHBOARD_SUMMARY");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "sales_dashboard");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case InsightsScreen:
                params.put("action", "INSIGHTS_AI");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "insights");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case RemotePayScreen:
                params.put("action", "REMOTE_PAY");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "remote_pay");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case HVCScreen:
                params.put("action", "HVC");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "host_immi");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case PRCircleScreen:
                params.put("action", "PR_CIRCLE");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, LaunchUrlActivity.class);
                eventActivity.putExtra("LAUNCH_TYPE", "pr_circle");
                startActivity(eventActivity);
                eventActivity = null;
                break;
            case RefundCode:
                params.put("action", "REFUND_CODE");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, RefundCodeActivity.class);
                break;
            case Maintenance:
                params.put("action", "MAINTENANCE");
                FlurryManager.logEvent("EVENT_MENU_ACTION", params);
                eventActivity = new Intent(this, MaintenanceActivity.class);
                break;
            case RoleChange:
                refreshAllDevices();
                break;
            default:
                break;
        }
        if (eventActivity != null) {
            startActivity(eventActivity);
        }
    }

    /**
     * Makes getIntent in onResume return the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Repeats the retry button's action: fetch config and try login.
     */
    @Override
    public void onOutageClosed() {
        if (retryButton != null) {
            retryButton.callOnClick();
        }
    }

    /**
     * If a device is connected, its connection is dropped (a servicing connection marked paused
     * for resumePausedService), the card is brought down, scanning stops and the banner is
     * cleared. The pending scan messages are removed in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getIntent().setData(null); //clear the custom launch values

        // track when user goes inactive
        FlurryManager.trackUserStatus("User_InActive", AccountManager.getInstance().getUser());

        // Prevent BK connections if the app is in background
        if (PRAppBleStatus.CONNECTED.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
            long deviceId = 0;

            if(cardLayoutClassic){
                if (mainCardFlipper != null) {
                    deviceId = mainCardFlipper.getDeviceId();
                }
            }else{
                if (machineCardFlipper != null) {
                    deviceId = machineCardFlipper.getDeviceId();
                }
            }

            PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);

            if (PRLog.ENABLE_LOGS) {
                PRLog.d("BluKey", "onPause of the CalvanorActivity and serviceConnection is " + CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection());
            }
            if (device != null) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d("BluKey", "connected device was " + deviceId + " Disconnecting NOW!!");
                }
                Map<String, String> params = FlurryManager.getDataMap("deviceId", "" + deviceId);
                params.put("timeInSeconds", FlurryManager.getTimeDifference(device.getConnectedTime()));
                FlurryManager.logEvent("EVENT_BK_CONNECTED_APP_BECAME_INACTIVE", params);
                if(CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
                    //change the service connection if user is using background service
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d("BluKey", "marking service connection as Paused");
                    }
                    CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().setPaused(true);
                }
                CalvaNorSDK.INSTANCE.getDeviceManager().disconnect(deviceId);
            }
            if (machineCardFlipper != null) {
                machineCardFlipper.onSwipeDown();
            }else{
                setDrawerLocked(false);
            }
            CalvaNorSDK.INSTANCE.getDeviceManager().stopScan();
            applyOfferBanner(null, 0L);
            pageIndicator.setVisibility(View.INVISIBLE);
        }
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    /**
     * Only a guest with a verification id and a stored unverified phone is checked. The stored
     * verification id is cleared first, and a verified phone logs in and records PHONE as the last
     * login type.
     */
    @Override
    public void onPhoneLogin(String verificationId) {

        String verifyPhoneNumber = Utils.getSharedPrefString(getApplicationContext(), "payr_unverified_phone");

        if(AccountManager.getInstance().isGuestSession()&&!TextUtils.isEmpty(verificationId)&&!TextUtils.isEmpty(verifyPhoneNumber)) {
            Utils.setSharedPrefString(getApplicationContext(), "LOGIN_VERIFICATION_ID", "");
            CalvaNorSDK.INSTANCE.getApiManager().isPhoneVerified(verifyPhoneNumber, verificationId, new PRApiResultCallback<PRPhoneUser>() {
                @Override
                public void onResponse(PRPhoneUser phoneUser) {
                    if(phoneUser.isVerified()){
                        AccountManager.getInstance().uponAuthSuccess(PRAuthNType.PHONE,phoneUser.getUser(),null);

                        Utils.setSharedPrefString(getApplicationContext(), "payr_verified_phone_from_poll", phoneUser.getUser().getPhone());
                        Utils.setSharedPrefString(getApplicationContext(), "last_logged_in_type", "PHONE");

                        onUserAuthSuccess(AccountManager.getInstance().getUser());
                    }
                }

                @Override
                public void onError(PRBaseResponse prBaseResponse) {

                }
            });
        }
        else{
            if(PRLog.ENABLE_LOGS){
                PRLog.d(logTag,"onPhoneLogin condition to do isverified call failed");
                PRLog.d(logTag,"phone number is "+verifyPhoneNumber);
                PRLog.d(logTag,"verification id is "+verificationId);
                PRLog.d(logTag,"is a guest session? "+AccountManager.getInstance().isGuestSession());

            }

        }
    }

    /**
     * Updates the card showing the device; a READY state for the device waiting on a comment
     * retries its connection.
     */
    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState state) {

        if(cardLayoutClassic){
            if(isFlipperShowingDevice(deviceId)){
                mainCardFlipper.updateStatus();
            }
        }else{
            MachineCardFlipper flipper = pagerAdapter.getCardOfDeviceId(deviceId);
            if(flipper!=null){
                flipper.updateStatus();
            }
        }

        if (deviceId == connectingDeviceId) {
            switch (state) {
                case READY:
                    cardInteractionListener.onConnect(connectingDeviceId, null,null);
                    break;
            }
        }
    }

    /**
     * Passed on so PermissionHelper can call the OnPermission callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-registers as SDK listener and makes sure the camera and location helpers exist.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CalvaNorSDK.INSTANCE.setListener(this);
        initCameraHelper();
        if(locationHelper == null){
            locationHelper = new LocationHelper(this);
        }
        accountManager = AccountManager.getInstance();

        //get custom url params
        CustomUrlHelper.fetchReferralCode(this, getIntent());

        boolean launchActivity = false;
        // Not logged in: the launch intent decides between an error screen and auto-login; an
        // error screen clears initialized.
        if (!accountManager.isUserLoggedIn() && getIntent() != null) {
            launchActivity = handleLaunchIntent(getIntent());
            initialized = launchActivity ? false : initialized;
        } else {
            if (accountManager.isUserLoggedIn()) {
                // A later resume of a logged-in user reauthorizes and rescans existing devices, or
                // refreshes all when none exist, and checks for suspension.
                if (!initialized) {
                    if(CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() > 0){
                        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                            pagerAdapter.processCards();
                        }
                        resetAndReauthDevices("onResume - Main Screen became active and its not a fresh launch and has cards", false);
                        startBluKeySearch();
                    } else {
                        refreshAllDevices();
                    }
                    AccountManager.getInstance().checkUserSuspension(this, new PRApiResultCallback<PRUser>() {
                        @Override
                        public void onResponse(PRUser user) {
                            onUserUpdated(user);
                        }

                        @Override
                        public void onError(PRBaseResponse prBaseResponse) {

                        }
                    });
                    handlePushIntent(getIntent());
                    if (cameraMode == 0) {
                        FlurryManager.trackUserStatus("User_Active", accountManager.getUser());
                    }
                    updateMainScreen();
                    if (handler == null) {
                        handler = new IncomingHandler(this);
                    }
                    // Re-posts the no-devices check at 30 s and the device-found log at 5 s, which
                    // onPause removed.
                    handler.sendEmptyMessageDelayed(1, 30000L);
                    handler.sendEmptyMessageDelayed(2, 5000L);
                    resumePausedService();
                }else{

                    // First resume with a user already logged in: completes authentication,
                    // showing the welcome screen.
                    onUserAuthSuccess(AccountManager.getInstance().getUser());
                }
            }
        }
        // The location permission is requested once initialized, and on a fresh screen's first
        // resume (a signed-in user's onUserAuthSuccess has cleared initialized by now), when no
        // other activity was launched from the intent. Its grant sets up the SDK for this screen.
        if((initialized || freshStart) && launchActivity == false){
            freshStart = false;
            requestLocationPermission();
        }
        // Applied on every resume so a changed USE_UI_THREAD_FOR_BLE preference takes effect.
        configureBleThread();
    }

    /**
     * Shows the balance and the title for the current user and selection.
     */
    private void updateMainScreen() {
        updateCurrencyView();
        refreshTitle();
    }

    /**
     * Only SCAN_ENDED is handled. Bluetooth off, or no internet with no cached device info, shows
     * the matching scanning state. Devices found, or forceRescan, draw devices and restart the
     * scan 100 ms later, so scanning continues in cycles. Nothing found shows the no-devices
     * state. A pending SPID is handled 1 s later.
     */
    @Override
    public void onScanStopped(PRScanStopReason reason, List<PRDevice> devices) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "onScanStopped: " + reason);
        }
        logDeviceFoundEvent();

        if (reason == PRScanStopReason.SCAN_ENDED) {
            if (!BluetoothStateHandler.isBleEnabled()) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "Bluetooth disabled");
                }
                machineStatusView.hide();
                updateScanningState();
            } else if (!Helper.isInternetAvailable(this) && !hasDeviceInfo(devices)) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "no network and not even a single device with info found");
                }
                machineStatusView.hide();
                updateScanningState();
            } else if (forceRescan || (devices != null && !devices.isEmpty())) {
                if (devices != null && !devices.isEmpty()) {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d(logTag, "found devices in scan");
                    }
                    drawDevices();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final boolean scanStatus = startDeviceScan();
                        if (PRLog.ENABLE_LOGS) {
                            PRLog.d(logTag, "Scan Started again, status = " + scanStatus);
                        }
                    }
                }, 100L);

            } else {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "no machines found");
                }
                machineStatusView.hide();
                updateScanningState();
            }
            forceRescan = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    customUrlHelper.handlePendingSPID();
                }
            }, 1000L);
        }
    }

    /**
     * Tag 6 opens an internet-check web search in a custom tab, 5 starts a user rescan, 2 opens
     * Bluetooth settings, 3 requests Bluetooth permissions and 4 requests location.
     */
    public void onScanningViewBtnTapped(int buttonTag) {
        if (buttonTag == 6) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_NO_BKS_NET");
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(this, Uri.parse("https://www.google.com/search?q=check+my+internet"));
        }

        if (buttonTag == 5) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_NO_BKS_BLE");
            bleFallbackMode = true;
            checkLocationPermission();
        }

        if (buttonTag == 2) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_BLE_OFF");
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }

        if (buttonTag == 3) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_BLE_PERMS");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 2);
        }

        if (buttonTag == 4) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_LOC_PERMS");
            requestLocationPermission();
        }


    }

    /**
     * The card of the device shows the service error; a device without a card is ignored.
     */
    @Override
    public void onServiceError(long deviceId, PRServiceError error, String errorMessage) {
        MachineCardFlipper card = pagerAdapter.getCardOfDeviceId(deviceId);
        if (card != null) card.onServiceError(error);
    }

    /**
     * Step progress goes to the device's card during servicing.
     */
    @Override
    public void onServiceProgress(long deviceId, PRServiceType serviceType, int stepNumber, int totalSteps) {
        MachineCardFlipper card = pagerAdapter.getCardOfDeviceId(deviceId);
        if (card != null) card.updateServiceProgress(serviceType, stepNumber, totalSteps);
    }

    /**
     * Records this activity as current, which the push handlers compare against.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AccountManager.getInstance().setCurrentActivity(getClass().getSimpleName());
        FlurryManager.logEvent("ACTIVITY_START", FlurryManager.getDataMap("name", getClass().getSimpleName()));
        Tapjoy.onActivityStart(this);
    }

    /**
     * Deleting the flag lets the next session log its device-found event again.
     */
    @Override
    protected void onStop() {
        Tapjoy.onActivityStop(this);
        super.onStop();
        FlurryManager.logEvent("ACTIVITY_STOP", FlurryManager.getDataMap("name", getClass().getSimpleName()));
        Utils.deleteSharedPreferenceforKey(getApplicationContext(), "device_found_flurry_event_thrown");

    }

    /**
     * Restores the action bar colors and hides the mask. For steps 2 and 5, which used a card
     * copy, the real card is shown again and the copy removed.
     */
    @Override
    public void onTutorialDismiss(int tutorialStep) {

        isTutorialShowing = false;

        tutorialView.setVisibility(View.GONE);

        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-15552785));
            getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.blue_primary));
            getSupportActionBar().getCustomView().setAlpha(1);
            actionBarMask.setVisibility(View.GONE);
            actionBarMask.setBackgroundColor(getResources().getColor(R.color.action_bar_mask_color));
        }

        if (tutorialStep == 2 || tutorialStep == 5) {

            RelativeLayout mMachineCardView = getCurrentMachineCard();

            if (mMachineCardView != null) mMachineCardView.setVisibility(View.VISIBLE);

            clearTutorialCards();
        }
    }

    /**
     * Network failures (-1, 400, -101, -103 or no internet) show server_unreachable for 400, -101
     * and -1, and check-connection otherwise, and keep the splash with retry. Other codes go to
     * handleErrorCode.
     */
    @Override
    public void onUserAuthError(PRBaseResponse response, String errorMessage) {
        initialized = false;
        retryButton.setVisibility(View.VISIBLE);
        int errorCode = response.getStatusCode();
        if (!(errorCode == -1 ||
                errorCode == 400 ||
                errorCode == -101 ||
                errorCode == -103 ||
                !Helper.isInternetAvailable(getApplicationContext()))) {

            handleErrorCode(errorCode, errorMessage);

        } else if (!isFinishing()) {
            int message = errorCode == 400 ||
                    errorCode == -101 ||
                    errorCode == -1 ?
                    R.string.server_unreachable :
                    R.string.error_check_internet_connection;
            ErrorDialog errorDialog = new ErrorDialog(this, message, null);
            errorDialog.show();
            refreshAfterAuthError();
        }
    }

    /**
     * Login could not reach the server: the splash stays up with its retry button.
     */
    private void refreshAfterAuthError() {
        bottomContainer.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * The welcome screen appears only while initialized is set; a real user then keeps saved
     * machines and is asked for notifications. Deactivated users go to account activation. Others
     * get the action bar on the next loop turn unless a panel is visible, lose the splash controls
     * and run initAfterLogin.
     */
    @Override
    public void onUserAuthSuccess(PRUser user) {
        if (initialized) {
            showWelcomeScreen();

            if (user != null) {
                preserveSavedDevices();
                if (!permissionHelper.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                    permissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS, REQUEST_CODE_POST_NOTIFICATIONS, true);
                }

            }

        }
        initialized = false;
        boolean userDeactivated = user != null && user.isDeactivated();
        if (!userDeactivated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null && !isAnyPanelVisible()) {
                        getSupportActionBar().show();
                    }
                }
            });
            bottomContainer.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            initAfterLogin();
            refreshOperatorNavigation();

        } else {
            openActivateAccount();
        }
    }

    /**
     * localContents is cleared first, so experiences are unavailable during the update. With no
     * previous user the full reset and onUserReady run; every update with a user also
     * reauthorizes. Ids A and B build the key "AB"; sign-out uses "GUEST_EXPS". The list is
     * rebuilt only when the key changes.
     */
    @Override
    public void onUserUpdated(PRUser user) {

        localContents = null;
        String userID = user != null ? user.getId() : "GUEST";
        FirebaseAnalytics.getInstance(CalvaNorApp.getAppContext()).setUserId(userID);
        if (FirebaseCrashlytics.getInstance() != null) FirebaseCrashlytics.getInstance().setUserId(userID);
        String experiencesKey = "";
        if (user != null && user.getId() != null) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("VolleyRequestHandler", "onUserUpdated ");
            }
            if (currentUser == null) {
                resetAndReauthDevices("onUserUpdated - User logged in", true);
                onUserReady();
            }

            resetAndReauthDevices("onUserUpdated - PRUser balance changed", false);

            navigationView.updateDrawerItems();

            localContents = user.getExperiences();

            if (localContents != null && localContents.size() > 0) {
                List<PRLocalContent> newLocalContents = new ArrayList<>();
                for (int i = 0; i < localContents.size(); i++) {
                    PRLocalContent localContentWithExperience = localContents.get(i);
                    newLocalContents.add(localContentWithExperience);
                    experiencesKey += localContentWithExperience.getId();
                }
                localContents = newLocalContents;
                initTapjoy();
                launchPendingExperience();
                doRegisterDevice();
                doHVCNow();
            }
            updateCurrencyView();
        } else if (user == null) {

            resetAndReauthDevices("onUserUpdated - User signed out", true);
            onUserReady();
            navigationView.redrawNavigation();
            experiencesKey += "GUEST_EXPS";

        }

        if (!experiencesKey.equals(lastExperienceKey)) {
            if (laundryAdapter != null) {
                lastExperienceKey = experiencesKey;
                recyclerView.setAdapter(laundryAdapter);
                laundryAdapter.updateItems(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList(), true);
            }
        }
        lastExperienceKey = experiencesKey;
        currentUser = user;
        decideHamburgerBadgeVisibility();
    }

    /**
     * Opens the funding sheet of the bottom bar when it exists.
     */
    @Override
    public void openFundingBar() {
        if (bottomBar != null) {
            bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_FUNDING);
        }
    }

    /**
     * Reloads the user from the server; success refreshes the currency and errors are ignored.
     */
    public void refreshAccount(String contentFrom) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("refreshAccount", contentFrom);
        }
        if (accountManager == null) {
            accountManager = AccountManager.getInstance();
        }

        accountManager.reloadUser(new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser prUser) {
                updateCurrencyView();
            }

            @Override
            public void onError(PRBaseResponse prBaseResponse) {
            }
        });
    }

    /**
     * Checks if a machine card is at a certain machine position:
     * 1. The machine info is not null.
     * 2. The machine position requested is greater than 0.
     * 3. The machine position is the one requested.
     *
     * @param mInfo                  Machine info from card.
     * @param machineRequestPosition Machine position requested.
     * @return True if the machine is at the requested position.
     */
    private boolean matchesMachinePosition(PRDevice mInfo, int machineRequestPosition) {

        return mInfo != null
                && mInfo.getDeviceInfo() != null
                && machineRequestPosition > 0
                && mInfo.getDeviceInfo().getMachinePosition() == machineRequestPosition;
    }

    /**
     * Toggle the FAB button between visible and invisible
     *
     * @param show true if should show the button
     */
    private void setFabVisible(final boolean show) {
        fabButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Errors show server_unreachable for -101, -1 and 400, check-connection for -103, wrong PIN
     * for 101 and 2, and the server reason otherwise. On success the SPID is added to the device's
     * local code list so deviceHasScanCode matches it without a refetch.
     */
    private void associateScanToPay(final long deviceId, String spid, String pin) {
        CalvaNorSDK.INSTANCE.getApiManager()
                .associateScanToPayId(deviceId,
                        pin,
                        spid, new PRApiResultCallback<PRSimpleMessageResponse>() {
                            @Override
                            public void onError(PRBaseResponse response) {
                                String message;
                                int errorCode = response.getStatusCode();
                                switch (errorCode) {
                                    case -101:
                                    case -1:
                                        message = getString(R.string.server_unreachable);
                                        break;
                                    case -103:
                                        message = getString(R.string.error_check_internet_connection);
                                        break;
                                    case 101:
                                    case 2:
                                        message = getString(R.string.dialog_upload_photo_wrong_pin);
                                        break;
                                    case 400:
                                        message = getString(R.string.server_unreachable);
                                        break;
                                    default:
                                        message = response.getReason();
                                        break;
                                }
                                new ErrorDialog(CalvanorActivity.this, getString(R.string.error_sorry), message, null).show();
                            }

                            @Override
                            public void onResponse(PRSimpleMessageResponse response) {
                                AlertDialog alertDialog = new AlertDialog(CalvanorActivity.this, R.string.spid_associated_successfully, R.string.success);
                                alertDialog.show();
                                PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
                                if (machine == null || machine.getDeviceInfo() == null) {
                                    return;
                                }
                                List<String> scanPayCodeList = machine.getDeviceInfo().getScanToPayCodes();
                                if (scanPayCodeList == null) {
                                    scanPayCodeList = new ArrayList<>();
                                }
                                scanPayCodeList.add(spid);
                                machine.getDeviceInfo().setScanToPayCodes(scanPayCodeList);
                            }
                        });
    }

    /**
     * addRationale lets PermissionHelper show the rationale dialog through OnShowRationale before
     * asking again.
     */
    private void requestCameraPermission(int requestCode, boolean addRationale) {

        permissionHelper.requestPermission(Manifest.permission.CAMERA, requestCode, addRationale);

    }

    /**
     * refreshTitle uses it to show "welcome" when a virtual device is attached.
     */
    private boolean hasVirtualDeviceAttached() {
        return CalvaNorSDK.INSTANCE.getDeviceManager().hasVirtualDevice();
    }

    /**
     * Read by hideDeviceList; the boolean result is not used there.
     */
    private boolean hasLocalContentOrPlay() {
        return AccountManager.getInstance().getUser() != null &&
                (AccountManager.getInstance().getUser().isLocalContentEnabled() ||
                        AccountManager.getInstance().getUser().isPlayEnabled());
    }

    /**
     * showCoachMark true builds the copy used in the tutorial overlay.
     */
    private MachineCardFlipper createMachineCard(PRDevice deviceInfo, boolean showCoachMark) {

        return new MachineCardFlipper(this, deviceInfo, cardInteractionListener, scanOfferHelper, showCoachMark);
    }

    /**
     * Shows a support dialog with the given title and message and no listener.
     */
    private void showCustomerSupportDialog(int title, String message) {
        CustomerSupportDialog customerSupportDialog = new CustomerSupportDialog(
                this,
                title,
                message,
                null
        );
        customerSupportDialog.show();
    }

    /**
     * checks if machine has on board funding
     *
     * @param device - machine
     * @return true or false based on amount in machine configuration
     */
    private boolean hasOnBoardOffer(PRDevice device) {
        return (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getOnBoardOfferConfig() != null && device.getDeviceInfo().getOnBoardOfferConfig().getAmount() > 0);
    }

    /**
     * creates a touch listener that consumes every touch event
     */
    private View.OnTouchListener createTouchBlocker() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
    }

    /**
     * Always uses code 7, so a grant leads through startLocationUpdates to initSdk.
     */
    private void requestLocationPermission() {
        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_FOR_BLE_SCAN);
    }

    /**
     * True while the welcome panel or the splash is visible; onUserAuthSuccess keeps the action
     * bar hidden then.
     */
    private boolean isAnyPanelVisible() {
        return mainContainer.getVisibility() == View.VISIBLE
                || bottomContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * checks if the flipper is currently showing the card associated with a certain device
     *
     * @param deviceId of the machine wanted to check visibility of the card
     * @return true if the device is visible
     */
    private boolean isFlipperShowingDevice(long deviceId) {
        return cardLayoutClassic && mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE && mainCardFlipper.getDeviceId() == deviceId;
    }

    /**
     * Returns the assets of the current resources.
     */
    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();

    }

    /**
     * SDK callbacks that read location, auth token and session wallet from the account manager.
     */
    @Override
    public Location getDeviceLocation() {
        return AccountManager.getInstance().getIdentifiedLocation();
    }

    @Override
    public String getCalvaNorAuthToken() {
        return AccountManager.getInstance().getCalvaNorAuthToken();
    }

    @Override
    public String getWalletId() {
        return AccountManager.getInstance().getWalletForSession();

    }

    @Override
    public void onLaundryConfigAck(long deviceId) {

    }

    @Override
    public void onAllTransactionsUploaded(long deviceId) {

    }

    @Override
    public void onTransactionUploaded(long deviceId, String transactionId, String receiptId, boolean success) {

    }

    @Override
    public void onWiFiConfigAck(long deviceId) {

    }

    @Override
    public void onBKConnectUpdated(String bkId, String status) {

    }

    @Override
    public void onContentShow(TJPlacement placement) {
        dismissProgressDialog();
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {

    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {

    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {

    }

    @Override
    public void onSetUserIDSuccess() {

    }

    @Override
    public void onSetUserIDFailure(String error) {

    }

    /**
     * SPIDs from custom URLs are matched silently, without not-found or duplicate dialogs.
     */
    @Override
    public void onScanToPay(String spid) {
        selectDeviceBySpid(spid, true);
    }

    /**
     * An expired scan offer hides tap-to-scan on the device's card.
     */
    @Override
    public void onScanExpired(long deviceID) {
        refreshTapToScan(deviceID, false);
    }

    @Override
    public void onClick(TJPlacement placement) {

    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

    }

    @Override
    public void onConnectFailure() {

    }

    /**
     * true opens the signup sheet and false the login sheet.
     */
    public void showSignInDialog(Boolean isSignUp) {
        bottomBar.openBottomBar(isSignUp ? BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP : BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN);
    }
}
