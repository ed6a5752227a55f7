package com.calvanor.calvanor.activity;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.InfoMessageDialog;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricUtils;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PROffer;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

    public class CalvanorActivity extends AppCompatActivity implements
            CalvaNorLeftView.NavigationActionListener,
            ScanOfferHelper.ScanOfferListener,
            AccountManager.UserUpdateListener, TutorialView.TutorialListener, AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener, PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

        private static final String ARC_DEVICE_SEEN = "ARC_DEVICE_SEEN";
        private final String logTag = this.getClass().getSimpleName();
        private final int requestCode;
        private boolean initialized = false;
        private RelativeLayout mainContainer;
        private RelativeLayout bottomContainer;
        private Toolbar toolbar;
        private DrawerLayout drawerLayout;
        private Runnable pendingRunnable;
        private LaundryViewAdapter laundryAdapter;
        private MainCardFlipper mainCardFlipper;
        private PRViewPagerAdapter pagerAdapter;
        private AccountManager accountManager;
        private CalvaNorLeftView navigationView;
        private ScanOfferHelper scanOfferHelper;
        private FavoritesChangedListener favoritesChangedListener;
        private CustomUrlHelper customUrlHelper;
        private PermissionHelper permissionHelper;
        /**
         * A value of 0 means no device is waiting to connect.
         */
        private long connectingDeviceId;
        private boolean freshStart;
        private CardInteractionListener cardInteractionListener;
        private ImageView leftIcon;
        private ImageView overflowButtonView;
        private TextView titleText;
        private Set<Long> favoriteDeviceIds;
        private ErrorDialog errorDialog;
        private Comparator<MachineCardFlipper> cardComparator;
        private Date connectStartTime;
        private final BroadcastReceiver broadcastReceiver;
        private MachineCardFlipper machineCardFlipper;
        private Button actionButton;
        private boolean cardLayoutClassic;


        @Override
        public void onConnectionNotification(final long deviceId, final PRConnectionEvent status) {
            // The same line is logged under three tags so it appears in each tag's filtered log.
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

                    // In the pager layout, a card slides down when its device reports a
                    // non-connected state, unless the SDK is in a service connection.
                    if (!CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection() && !Helper.isCardConnected(status)) {
                        machineCardFlipper.onSwipeDown();
                    }
                }
            }

            // The shared connection handling always runs after the card view is refreshed,
            // whichever layout is active.
            onConnectionEvent(deviceId, status);
        }


        @Override
        public void onContentReady(TJPlacement placement) {
            // The content is shown only once it is actually ready. A placement that is not ready
            // is left alone.
            if (placement.isContentReady()) {
                placement.showContent();
            }
        }

        @Override
        public void onCouponRedemption(boolean success) {
            // The stored custom URL preference is cleared whether or not the redemption succeeded.
            CustomUrlHelper.clearCustomUrlPref();
            updateCurrencyView();
            // When BLE is idle, startup goes through the location permission request. Otherwise
            // devices already being handled are reset and re-authorized.
            if (PRAppBleStatus.IDLE.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
                requestLocationPermission();
            } else {
                resetAndReauthDevices("onCouponRedemption - coupon redemed", false);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            CustomUrlHelper.fetchReferralCode(this, getIntent());

            // Check if this activity is into the back stack
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Returning here skips all setup below, including the SDK listener, the permission
                // helper and the views.
                finish();
                return;
            }
            permissionHelper = new PermissionHelper(this, this);

            // On API 31 and above, Bluetooth scan and connect are runtime permissions. Only the
            // scan grant is checked, but both are requested together under request code 2.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2);
                }
            }

            CalvaNorSDK.INSTANCE.setListener(this);

            // WebView debugging is turned on for every environment except production.
            if (Utils.getEnvironmentToUse() != PRConfig.PREnvironment.PRODUCTION) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            // These flags are set only after the brought-to-front check has passed.
            initialized = true;
            freshStart = true;

            // A window feature has to be requested before setContentView. Otherwise Android throws
            // when the content is added.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            GooglePayManager.getInstance().init(getApplicationContext());

            // Cards the user has already seen always sort first, in their stored card index order.
            // Between unseen cards, favorited machines come before others, and then stronger
            // signal comes first: an RSSI of -50 sorts ahead of -70. If only one of the two cards
            // is seen, that card wins regardless of favorite or signal.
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
            bottomContainer = (RelativeLayout) findViewById(R.id.splash_view);
            bottomContainer.setVisibility(View.VISIBLE);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toggle is kept only as a drawer listener, and its drawer indicator and
            // home-as-up icon are turned off.
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setHomeAsUpIndicator(null);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();


            NavigationView view = (NavigationView) findViewById(R.id.nav_view);
            navigationView = new CalvaNorLeftView(this, this);
            view.addView(navigationView);


            this.customUrlHelper = new CustomUrlHelper(this, this);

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
                    PROffer offer = scanOfferHelper.getPendingScanOffer(deviceId);
                    startScanOffer(deviceId, offer, true);
                }

                @Override
                public void setOfferId(long deviceId, String offerId) {
                    // When a comment prompt is shown, the offer id is not passed to the SDK here.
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
                    // Closing the selected card does nothing while BLE is busy or no main card
                    // exists.
                    if (mainCardFlipper == null || isBleBusy()) {
                        return;
                    }
                    hideDeviceList(true);
                }

                @Override
                public void onEBTBadgeTap(PRDevice prDevice) {
                    // Guests get no second line and no colored bar. The SNAP image is used only
                    // when the device info says SNAP is supported.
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
                    // A virtual device opens scan-to-pay only for a logged-in user and only when a
                    // main card exists. Every other case shows the pre-connection message.
                    if (mainCardFlipper != null && device.isVirtualDevice() && AccountManager.getInstance().isUserLoggedIn()) {
                        openScanToPayActivity(device.getDeviceId(), null);
                        return;
                    }
                    showPreConnectionMessage(device);
                }

                @Override
                public boolean onDisconnect(long deviceId) {
                    connectStartTime = null;
                    connectingDeviceId = 0;
                    // Returning true means the disconnect was handled here, either for a busy BLE
                    // state or a tips device. Returning false leaves it to the caller.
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
                    connectingDeviceId = 0;
                    // An explicit service skips every check below and connects directly.
                    if (service != null) {
                        return connectDevice(deviceId, service, config);
                    }

                    CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
                    final PRDevice device = sdk.getDeviceManager().getPRDevice(deviceId);
                    // The pre-connection checks run in a fixed order: biometrics for
                    // age-restricted devices, then select-before-payment, then the recent-payment
                    // prompt, then the attendant offer comment. Each check that shows a dialog
                    // returns true at once, so connecting resumes only from that dialog's
                    // callback.
                    if (device != null && PRPreConnectionState.ARC_BIOMETRICS_NEEDED.equals(device.getPreConnectionState())) {
                        if (BiometricUtils.isTouchEnabled(getApplicationContext())) {
                            // Only a successful biometric check marks the device verified and
                            // connects. Cancel and failure both slide the card down without
                            // connecting.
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
                            // Without biometrics enabled, the card is slid down before the alert,
                            // so nothing stays pending.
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
                                    swipeCard(true);
                                }
                            }
                        });

                        dialog.show();
                        return true;
                    }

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
                                    swipeCard(true);
                                }
                            }
                        });
                        dialog.show();
                        // The id is recorded as soon as the prompt is shown, before the user
                        // answers yes or no.
                        favoriteDeviceIds.add(deviceId);
                        return true;
                    }

                    PRDevice pdev = sdk.getDeviceManager().getPRDevice(deviceId);
                    if (pdev != null && pdev.getDeviceInfo() != null) {
                        PROffer offer = pdev.getDeviceInfo().getAttendatnOffer();
                        if (offer != null && offer.shouldAskForComment()) {
                            // No selected offer id means no current offer, and then a comment is
                            // always requested.
                            PROffer currentOffer = pdev.getOfferId() == null ? null : pdev.getDeviceInfo().getOfferById(pdev.getOfferId());
                            if (currentOffer == null || TextUtils.isEmpty(currentOffer.getUserComment())) {
                                // This is the only place that leaves a nonzero connecting id.
                                // Every other path through onConnect and onDisconnect resets it to
                                // 0.
                                connectingDeviceId = deviceId;
                                // The method returns true whether or not a comment prompt is
                                // shown, so it never connects here. When no prompt appears, only
                                // the attendant offer is attached to the device.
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
            // The set is created before initViews because the card callbacks above add to it.
            favoriteDeviceIds = new HashSet<Long>();
            initViews();
            applyUserImprovementSetting();

        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The icons are hidden and made unclickable while the drawer is open.
            // overflowButtonView is assumed to be set whenever leftIcon is.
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
            // Returning false keeps Android from displaying an options menu. This method only
            // syncs the toolbar icons.
            return false;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            accountManager = AccountManager.getInstance();
            accountManager.removeUserUpdateListener(this);
            accountManager.getFavoritesManager().removeOnFavoritesChangedListener(favoritesChangedListener);
            accountManager.closeCalvanorDB();

            // The SDK listener is cleared so no more callbacks reach this destroyed activity.
            CalvaNorSDK.INSTANCE.setListener(null);
            PRAppBleStatus status = CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus();
            // A running scan is stopped before the device state is cleared.
            if (PRAppBleStatus.SCANNING.equals(status)) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d(logTag, "onDestroy: Stopping Scanning" + status);
                }
                CalvaNorSDK.INSTANCE.getDeviceManager().stopScan();
            }
            // Device state is cleared only in the connected or disconnected states. In any other
            // state it is only logged.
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
                // The local variable shadows the field. The field holds the currently selected
                // card, while the local variable is whichever pager card shows this device.
                if (this.machineCardFlipper != null && this.machineCardFlipper.getDeviceId() == deviceId) {
                    checkSurpriseRewardOnCard();
                    refreshTitle();
                }
                if (machineCardFlipper != null) {
                    machineCardFlipper.updateView();
                }
                showSelectMachineTutorial();
            }
            // The flag is only ever set to true here, so once any age-restricted device has been
            // seen it stays set.
            if (prDevice != null && prDevice.getDeviceInfo() != null && prDevice.getDeviceInfo().isARCEnabled()) {
                Utils.setSharedPrefBool(this, ARC_DEVICE_SEEN, true);
            }

            // The analytics default parameters are rewritten on every device info update, so they
            // always carry the latest device count and category.
            Bundle params = new Bundle();
            params.putLong("dvcCount", CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount());
            params.putString("dvcCategory", CalvaNorSDK.INSTANCE.getDeviceManager().getOverallDeviceCategory());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(CalvaNorApp.getAppContext());
            mFirebaseAnalytics.setDefaultEventParameters(params);
        }
    }
