package com.calvanor.calvanor.activity;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewItem;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.InfoDialog;
import com.calvanor.calvanor.dialogs.InfoDialog2;
import com.calvanor.calvanor.dialogs.InfoDialog2Model;
import com.calvanor.calvanor.dialogs.InfoDialogModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.SearchToSelectDialog;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineFrontLayout;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRUser;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class CalvanorActivity extends AppCompatActivity implements CalvaNorLeftView.NavigationActionListener,
        ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener, TutorialView.TutorialListener,
        AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener,
        PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener,
        TJSetUserIDListener {

    private static final String USER_TAP_DEV_FLAVOR = "UserTapDev";

    private AccountManager accountManager;

    /**
     * Tutorial step last queued: 1 for the select-machine step, 4 for the signup step.
     */
    private int pendingCount;
    /**
     * Card moves since the last swipe up or slide down. Both counters are reset together.
     */
    private int leftMoveCount;
    private int rightMoveCount;
    private long deviceId;
    private boolean cardLayoutClassic;

    private RelativeLayout mainContainer, bottomContainer;
    private Button actionButton;
    private View actionBarMask;
    private DrawerLayout drawerLayout;
    private TutorialView tutorialView;
    private Handler handler;
    private Runnable pendingRunnable;
    private String photoPath;
    private PRDevice selectedDevice;
    private MachineStatusView machineStatusView;
    BottomBar bottomBar;
    private PRViewPager viewPager;
    private MainCardFlipper mainCardFlipper;
    private PRViewPagerAdapter pagerAdapter;
    private MachineCardFlipper machineCardFlipper;
    boolean isTutorialShowing;
    private ProgressDialog progressDialog;
    private ErrorDialog errorDialog;
    private ConfirmDialog confirmDialog;
    private SearchToSelectDialog searchToSelectDialog;
    private CameraHelper cameraHelper;

    private enum CardUILayout {
        CLASSIC,
        LIST
    }

    /**
     * A stored layout always wins. Only when nothing is stored is a layout chosen and passed to
     * setCardLayout. Any laundry device, or more than 4 devices (for example 5), selects LIST;
     * otherwise CLASSIC is used.
     */
    private String getCardLayoutPreference() {
        String cardLayout = Utils.getSharedPrefString(getApplicationContext(), "CARD_LAYOUT_LAST_USED");
        if (TextUtils.isEmpty(cardLayout)) {
            boolean hasLaundry = false;
            for (PRDevice d : CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList()) {
                // Devices with missing info or category are skipped rather than counted as
                // laundry.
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
     * The dialog is built once and reused. A call while it is already showing does nothing. Only a
     * TEXT result with non-empty data selects a device.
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
     * The config is requested only when none is cached yet.
     */
    private void fetchPublicConfigIfNeeded() {
        if (AccountManager.getInstance().getPublicConfig() == null)
            AccountManager.getInstance().getPublicConfigJSON();
    }

    /**
     * In the classic layout the whole flipper is redrawn and offerAvailable is not used. In the
     * list layout only the card for deviceId changes, and nothing happens if that card is not
     * found.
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

    private void checkSurpriseRewardOnCard() {
        if (machineCardFlipper != null && machineCardFlipper.getMachineLayout() != null)
            machineCardFlipper.getMachineLayout().checkToShowSurpriseReward();
    }

    /**
     * The unread count is decremented only on a successful status update. On error the local count
     * stays unchanged.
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
     * The live card is hidden and a tutorial copy of the same device is placed inside the tutorial
     * view.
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
     * Shown at most once, tracked by a shared preference flag. It applies only to level 2 users of
     * an operator with the mobile dashboard enabled.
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
     * pendingCount 1 marks the select-machine step. That step is dismissed here before step 4 can
     * be queued.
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
            // After 3 seconds, step 4 shows only if the user still has not funded and the step has
            // not been shown before.
            handler.postDelayed(r, 3000);
        }
    }

    /**
     * The alert counts as read as soon as the dialog is shown, not when it is dismissed. The
     * Received event is sent only for a valid campaign.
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
     * Only guest sessions with more than one card get this step. It is posted 2 seconds later and
     * only if it has not been shown before.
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

    private void openScanToPayActivity(long deviceId, String qrcode) {
        Intent intent = new Intent(this, ScanToPayActivity.class);
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("QRDATA", qrcode);
        startActivity(intent);
    }

    /**
     * resolveCardLayout runs first so that cardLayoutClassic is current before choosing between
     * the two layouts.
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
     * The field is cleared after dismissing, so repeated calls do nothing.
     */
    private void dismissCurrentDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * newDevice compares references before selectedDevice is overwritten, so a forced auth only
     * happens when the selection actually changes. Reselecting the same device does not trigger
     * it.
     */
    private void selectDevice(PRDevice device) {
        int newDevice = selectedDevice != device ? 1 : 0;
        selectedDevice = device;
        updateCurrencyView();
        refreshTitle();
        CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
        // A null device clears the current id by sending 0.
        sdk.getDeviceManager().setCurrentDeviceId(device != null ? device.getDeviceId() : 0);

        // Forced auth is skipped for guests, for devices that already have auth, and while a
        // service connection is active.
        if (newDevice != 0 && selectedDevice != null && !selectedDevice.hasAuth() && !AccountManager.getInstance().isGuestSession() && !sdk.getDeviceManager().isServiceConnection())
            sdk.getDeviceManager().forceAuthNow(selectedDevice);

        // The FAB is visible only while no device is selected.
        setFabVisible(device == null);
    }

    /**
     * Guests never see a name. Otherwise the account name is used, or one derived from the email.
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
        // The welcome screen stays up for 3 seconds. The launching push intent is handled only
        // after it hides, so its dialogs are not covered by it.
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
     * Returns true when the stored Discover version for this user already equals version. For a
     * new version, the first call stores a badge end time and returns false. Later calls return
     * false until that time has passed, then store the version and return true. Requires a current
     * user, since its id is read without a null check.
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
     * Dispatches by request code: 2, 3, 4 and 6 have their own actions, and every other code takes
     * a photo. Source order does not matter here because each case label matches only its own
     * value.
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
                default:
                    ((CalvaNorApp) getApplication()).ignoreAppStateEvents();
                    initCameraHelper();
                    photoPath = cameraHelper.takePhoto(0);
                    break;
                case 6:
                    MachineCardFlipper machineCardFlipper = selectCardByDeviceId(deviceId);
                    if (machineCardFlipper != null) {
                        machineCardFlipper.onCameraPermissionGranted();
                    }
            }
        } catch (SecurityException e) {
            OnPermissionDenied(Manifest.permission.CAMERA, requestCode);
        }
    }

    /**
     * While a card is up, paging and the drawer are locked. onCardSlidDown releases both.
     */
    private void onCardSwipeUp(MachineCardFlipper cardView) {
        if (cardView == null)
            return;
        viewPager.setPagingEnabled(false);
        setDrawerLocked(true);
        // Swiping up ends any running tutorial, because the card it points at has just moved.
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
            // Move counts cover the moves since the last slide down and are reset after being
            // logged. A device missing from the manager skips logging, the offer banner and the
            // connection.
            Map<String, String> eventMap1 = FlurryManager.getDataMap("deviceId", "" + device.getDeviceId());
            eventMap1.put("leftMoveCount", "" + leftMoveCount);
            eventMap1.put("rightMoveCount", "" + rightMoveCount);
            eventMap1.put("userRole", AccountManager.getInstance().getCurrentRoleName());
            FlurryManager.logEvent("EVENT_CARD_MOVE_COUNT_BEFORE_SWIPE_UP", eventMap1);
            leftMoveCount = 0;
            rightMoveCount = 0;
        }
        // The status view appears 500 ms later rather than together with the swipe.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                machineStatusView.setAlpha(1f);
                machineStatusView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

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
     * Undoes the locks from onCardSwipeUp. In the classic layout the card restarts only if it is
     * visible.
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
                // Moves are counted again from zero once the card is back down.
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
     * Returns false without scanning on Android 12 and later when BLUETOOTH_SCAN is denied, or
     * when the app is not in the foreground. The scanning state is shown only if the scan actually
     * started.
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
     * Nothing is dismissed after the activity is destroyed. In that case the reference is also
     * kept.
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
     * selectDevice runs right away. Selection completion on the card is deferred 400 ms, after the
     * slide-up animation has started.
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

}
