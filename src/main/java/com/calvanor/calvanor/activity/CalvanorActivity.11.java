package com.calvanor.calvanor.activity;
import android.Manifest;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.CustomerSupportDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PRSimpleMessageResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CalvanorActivity extends AppCompatActivity implements CalvaNorLeftView.NavigationActionListener,
        ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener, TutorialView.TutorialListener,
        AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener,
        PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    private final String logTag = getClass().getSimpleName();

    private static final String USER_TAP_DEV_FLAVOR = "UserTapDev";
    private static final String USER_TAP_STAGING_FLAVOR = "UserTapStaging";

    private ScanOfferHelper scanOfferHelper;
    private CustomUrlHelper customUrlHelper;

    private PermissionHelper permissionHelper;


    private Handler handler;

    private Runnable pendingRunnable;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep it alive; a
     * message that arrives after the activity is gone is dropped. Code 1 handles an empty scan,
     * code 2 logs the device-found event, and any other code is ignored.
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
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.handleNoDevicesFound();
                        break;
                    case 2:
                        activity.logDeviceFoundEvent();
                        break;
                }
            }
        }
    }

    /**
     * Only SCAN_ENDED changes the UI. Any other stop reason only logs and records the device-found
     * event.
     */
    @Override
    public void onScanStopped(PRScanStopReason reason, List<PRDevice> devices) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "onScanStopped: " + reason);
        }
        logDeviceFoundEvent();

        // The checks run in priority order: Bluetooth off, then offline with no device that
        // carries info, then rescan, else nothing found. Each branch except the rescan hides the
        // status view.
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
                // The rescan is started from a runnable posted 100 ms later instead of directly
                // inside this callback.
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
            // forceRescan is one-shot. It is cleared after every ended scan, whichever branch ran.
            forceRescan = false;

            // Pending scan-to-pay ids are handled one second after every ended scan, whichever
            // branch ran.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    customUrlHelper.handlePendingSPID();
                }
            }, 1000L);
        }
    }

    public void onScanningViewBtnTapped(int buttonTag) {
        // Each tag maps to one recovery action. 6 opens a search page when there is no network, 5
        // turns on BLE fallback mode and checks location permission, 2 opens Bluetooth settings, 3
        // asks for the Bluetooth scan and connect permissions, and 4 asks for location. Other tags
        // do nothing.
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
            // Request code 2 identifies this Bluetooth permission request in the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 2);
        }

        if (buttonTag == 4) {
            FlurryManager.logEventWithScreen("EVENT_HOME_ANIM_TAP", "MODE_LOC_PERMS");
            requestLocationPermission();
        }


    }


    private enum CardUILayout {
        CLASSIC,
        LIST
    }

    @Override
    public void onServiceError(long deviceId, PRServiceError error, String errorMessage) {
        MachineCardFlipper card = pagerAdapter.getCardOfDeviceId(deviceId);
        if (card != null) card.onServiceError(error);
    }

    @Override
    public void onServiceProgress(long deviceId, PRServiceType serviceType, int stepNumber, int totalSteps) {
        MachineCardFlipper card = pagerAdapter.getCardOfDeviceId(deviceId);
        if (card != null) card.updateServiceProgress(serviceType, stepNumber, totalSteps);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AccountManager.getInstance().setCurrentActivity(getClass().getSimpleName());
        FlurryManager.logEvent("ACTIVITY_START", FlurryManager.getDataMap("name", getClass().getSimpleName()));
        Tapjoy.onActivityStart(this);
    }


    @Override
    protected void onStop() {
        // Tapjoy is told about the stop before super.onStop. On start it is told after
        // super.onStart.
        Tapjoy.onActivityStop(this);
        super.onStop();
        FlurryManager.logEvent("ACTIVITY_STOP", FlurryManager.getDataMap("name", getClass().getSimpleName()));
        // Clears this preference on every stop so the flag does not carry over into the next
        // start.
        Utils.deleteSharedPreferenceforKey(getApplicationContext(), "device_found_flurry_event_thrown");

    }

    boolean isTutorialShowing;

    @Override
    public void onTutorialDismiss(int tutorialStep) {

        isTutorialShowing = false;

        tutorialView.setVisibility(View.GONE);

        // Restores the action bar and hides the mask only when the action bar has a custom view.
        if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-15552785));
            getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.blue_primary));
            getSupportActionBar().getCustomView().setAlpha(1);
            actionBarMask.setVisibility(View.GONE);
            actionBarMask.setBackgroundColor(getResources().getColor(R.color.action_bar_mask_color));
        }

        // Only tutorial steps 2 and 5 hid the current machine card, so only they bring it back and
        // remove the tutorial cards.
        if (tutorialStep == 2 || tutorialStep == 5) {

            RelativeLayout mMachineCardView = getCurrentMachineCard();

            if (mMachineCardView != null) mMachineCardView.setVisibility(View.VISIBLE);

            clearTutorialCards();
        }
    }

    /**
     * Clears initialized and shows the retry button whatever the error code. response is
     * dereferenced without a null check.
     */
    @Override
    public void onUserAuthError(PRBaseResponse response, String errorMessage) {
        initialized = false;
        retryButton.setVisibility(View.VISIBLE);
        int errorCode = response.getStatusCode();
        // Codes -1, 400, -101 and -103, or no connectivity at all, show a generic dialog. Every
        // other code goes to handleErrorCode.
        if (!(errorCode == -1 ||
                errorCode == 400 ||
                errorCode == -101 ||
                errorCode == -103 ||
                !Helper.isInternetAvailable(getApplicationContext()))) {

            handleErrorCode(errorCode, errorMessage);

        } else if (!isFinishing()) {
            // 400, -101 and -1 mean the server is unreachable. -103, or being offline with any
            // other code, asks the user to check the connection.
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

    @Override
    public void onUserAuthSuccess(PRUser user) {
        // The welcome screen and the notification permission request happen only when initialized
        // was set. Clearing it just below keeps a repeated success from showing them again.
        if (initialized) {
            showWelcomeScreen();

            if (user != null) {
                preserveSavedDevices();
                if (!permissionHelper.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                    permissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS, 106, true);
                }

            }

        }
        initialized = false;
        // A deactivated user is sent to account activation, and none of the post-login UI setup
        // runs.
        boolean userDeactivated = user != null && user.isDeactivated();
        if (!userDeactivated) {
            // Posted so the action bar appears after the current message. It stays hidden while
            // the main or bottom panel is visible.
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

    @Override
    public void onUserUpdated(PRUser user) {

        // Cleared up front so that a guest, or a user with no experiences, is never left with a
        // previous user's contents.
        localContents = null;
        // Analytics and crash reports use "GUEST" when no user is signed in.
        String userID = user != null ? user.getId() : "GUEST";
        FirebaseAnalytics.getInstance(CalvaNorApp.getAppContext()).setUserId(userID);
        if (FirebaseCrashlytics.getInstance() != null) FirebaseCrashlytics.getInstance().setUserId(userID);
        String experiencesKey = "";
        if (user != null && user.getId() != null) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("VolleyRequestHandler", "onUserUpdated ");
            }
            // On the first update after a login, both reauth calls run: this one with true, then
            // the balance one below with false.
            if (currentUser == null) {
                resetAndReauthDevices("onUserUpdated - User logged in", true);
                onUserReady();
            }

            resetAndReauthDevices("onUserUpdated - PRUser balance changed", false);

            navigationView.updateDrawerItems();

            localContents = user.getExperiences();

            // Tapjoy init, pending experience launch, device registration and doHVCNow run only
            // when the user has at least one experience.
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

        // The adapter is reattached only when the set of experiences changes and an adapter
        // exists. For experience ids "a" and "b" the key is "ab", a guest gives "GUEST_EXPS", and
        // a user with no experiences gives "".
        if (!experiencesKey.equals(lastExperienceKey)) {
            if (laundryAdapter != null) {
                lastExperienceKey = experiencesKey;
                recyclerView.setAdapter(laundryAdapter);
                laundryAdapter.updateItems(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList(), true);
            }
        }
        // The key is stored even when the adapter was null, so a change seen before the adapter
        // exists is not replayed later.
        lastExperienceKey = experiencesKey;
        currentUser = user;
        decideHamburgerBadgeVisibility();
    }

    private String lastExperienceKey;


    @Override
    public void openFundingBar() {
        if (bottomBar != null) {
            bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_FUNDING);
        }
    }


    public void refreshAccount(String contentFrom) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("refreshAccount", contentFrom);
        }
        // Fetched lazily, because this can be called before the field is set.
        if (accountManager == null) {
            accountManager = AccountManager.getInstance();
        }

        // Errors are ignored. The currency view is refreshed only after a successful reload.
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

    private Button actionButton;
    private MainCardFlipper mainCardFlipper;

    private ImageButton fabButton;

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
        // INVISIBLE keeps the button's layout space, so surrounding views do not shift when it is
        // hidden.
        fabButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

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
                                // The success dialog is shown even if the device is no longer
                                // known locally. In that case the code is not recorded on the
                                // cached device.
                                AlertDialog alertDialog = new AlertDialog(CalvanorActivity.this, R.string.spid_associated_successfully, R.string.success);
                                alertDialog.show();
                                PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
                                if (machine == null || machine.getDeviceInfo() == null) {
                                    return;
                                }
                                List<String> scanPayCodeList = machine.getDeviceInfo().getScanToPayCodes();
                                // A device with no codes yet gets a new list, so the new id can
                                // always be appended.
                                if (scanPayCodeList == null) {
                                    scanPayCodeList = new ArrayList<>();
                                }
                                scanPayCodeList.add(spid);
                                machine.getDeviceInfo().setScanToPayCodes(scanPayCodeList);
                            }
                        });
    }

    private void requestCameraPermission(int requestCode, boolean addRationale) {

        permissionHelper.requestPermission(Manifest.permission.CAMERA, requestCode, addRationale);

    }

    private boolean hasVirtualDeviceAttached() {
        return CalvaNorSDK.INSTANCE.getDeviceManager().hasVirtualDevice();
    }

    private boolean hasLocalContentOrPlay() {
        // False for a guest. Otherwise true when either local content or play is enabled.
        return AccountManager.getInstance().getUser() != null &&
                (AccountManager.getInstance().getUser().isLocalContentEnabled() ||
                        AccountManager.getInstance().getUser().isPlayEnabled());
    }

    private MachineCardFlipper createMachineCard(PRDevice deviceInfo, boolean showCoachMark) {

        return new MachineCardFlipper(this, deviceInfo, cardInteractionListener, scanOfferHelper, showCoachMark);
    }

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
                // Returning true marks every touch as handled, so views underneath never receive
                // it.
                return true;
            }
        };
    }

    private void requestLocationPermission() {
        // Request code 7 identifies this location request in the permission result.
        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 7);
    }

    private boolean isAnyPanelVisible() {
        return mainContainer.getVisibility() == View.VISIBLE
                || bottomContainer.getVisibility() == View.VISIBLE;
    }


    private CalvaNorLeftView navigationView;


    private AccountManager accountManager;
    private boolean forceRescan;


    private List<PRLocalContent> localContents;
    private CardInteractionListener cardInteractionListener;

    private RelativeLayout mainContainer;
    private RelativeLayout bottomContainer;
    private boolean bleFallbackMode;


    private Button retryButton;

    private ErrorDialog errorDialog;

    private boolean initialized;

    /**
     * checks if the flipper is currently showing the card associated with a certain device
     *
     * @param deviceId of the machine wanted to check visibility of the card
     * @return true if the device is visible
     */
    private boolean isFlipperShowingDevice(long deviceId) {
        // Always false in the list layout, even if the flipper holds the device.
        return cardLayoutClassic && mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE && mainCardFlipper.getDeviceId() == deviceId;
    }


    private PRUser currentUser;
    private static View hamburgerBadge;

    BottomBar bottomBar;

    private boolean cardLayoutClassic;

    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();

    }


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

    private TutorialView tutorialView;
    private View actionBarMask;
    private MachineStatusView machineStatusView;

    @Override
    public void onContentShow(TJPlacement placement) {
        // Hides the progress dialog once the placement content is on screen.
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

    @Override
    public void onScanToPay(String spid) {
        selectDeviceBySpid(spid, true);
    }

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
     * Forwards favorite changes to AccountManager by merchant name.
     */
    private class FavoritesChangedListener implements FavoritesManager.OnFavoritesChangedListener {

        @Override
        public void onFavoriteAdded(String merchantName) {
            AccountManager.getInstance().onFavoriteAdded(merchantName);
        }

        @Override
        public void onFavoriteRemoved(String merchantName) {
            AccountManager.getInstance().onFavoriteRemoved(merchantName);
        }
    }

    private PRViewPagerAdapter pagerAdapter;
    private RecyclerView recyclerView;
    private LaundryViewAdapter laundryAdapter;


    public void showSignInDialog(Boolean isSignUp) {
        // A null isSignUp throws when it is unboxed. False opens login, true opens sign-up.
        bottomBar.openBottomBar(isSignUp ? BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP : BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN);
    }

}
