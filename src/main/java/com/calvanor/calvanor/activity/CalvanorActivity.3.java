package com.calvanor.calvanor.activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.rate.RateCalvaNor;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CalvanorActivity extends AppCompatActivity implements CalvaNorLeftView.NavigationActionListener,
        ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener,
        TutorialView.TutorialListener, AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener, PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    private static final String USER_TAP_FLAVOR = "UserTap";
    private static final String USER_TAP_STAGING_FLAVOR = "UserTapStaging";

    private Handler handler;
    private Runnable runnable;

    BottomBar bottomBar;

    /**
     * The message codes IncomingHandler dispatches on. Any other code is ignored.
     */
    private static final int MSG_NO_DEVICES_FOUND = 1;
    private static final int MSG_DEVICE_FOUND = 2;

    private ConfirmDialog confirmDialog;
    private ErrorDialog errorDialog;

    private boolean cardLayoutClassic;
    private Toolbar toolbar;
    private TextView titleText;

    private PageIndicator pageIndicator;
    private DrawerLayout drawerLayout;
    private TutorialView tutorialView;

    private FloatingActionButton chatFab;
    private ImageButton fabButton;

    private CameraHelper cameraHelper;
    private ScanOfferHelper scanOfferHelper;
    private boolean bleFallbackMode;

    private int cameraMode;

    private String photoPath;
    private PopupMenu overflowMenu;
    private ImageView leftIcon;
    private ImageView overflowButtonView;
    private MachineCardFlipper machineCardFlipper;
    private Button actionButton;

    private RecyclerView recyclerView;

    private final BroadcastReceiver broadcastReceiver;

    private enum CardUILayout  {
        CLASSIC,
        LIST
    }

    private PRDevice selectedDevice;

    private AccountManager accountManager;

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone does
     * not keep it in memory.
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
            // Once the activity has been collected, the message is dropped without doing anything.
            if (activity == null) return;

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
     * Opens this app's system details page so the user can grant permissions. If nothing can
     * handle that, it falls back to the list of all apps. That fallback is started without a
     * request code, so no result comes back for it.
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
     * The selected device's machine name wins, and the app name is used when it has none. With
     * nothing selected, classic layout with devices shows "select a machine". Otherwise it shows
     * welcome if a virtual device is attached, else the app name.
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
     * Fetches a push token only for a signed-in, non-guest user with no stored push_id. The token
     * arrives asynchronously, and a failed task is silently ignored.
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
     * getUser() must return a user here. The flag is changed on the local user object before the
     * server call, so it shows at once.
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
     * Reads the accountManager field, so something like registerPushToken must have assigned it
     * first. Does nothing for non-guest sessions.
     */
    private void checkGuestSession() {
        if(accountManager.isGuestSession()){
            AccountManager.getInstance().checkUserSuspension(CalvanorActivity.this, new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser pUser) {
                    // A passing suspension check is treated as a successful auth with no payload.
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
     * The listener is set before re-auth and the search start, so their callbacks reach this
     * activity. Re-auth only runs when devices are already known.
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
     * Every failure path calls finishScanOffer with true, and success calls it with false. An
     * empty code finishes as failed without calling the server.
     */
    private void redeemScanOffer(final String code, final long amount) {
        if (TextUtils.isEmpty(code)) {
            finishScanOffer(amount, true);
            return;
        }
        // A failed transaction upload for a selected offer is reported as a network error locally.
        // The deferred transaction is cleared first, so it is not retried here.
        if (scanOfferHelper.didTxnUploadFailed() && scanOfferHelper.getSelectedOffer() != null) {
            showScanOfferError(amount, code, R.string.network_error);
            scanOfferHelper.setTxnBecameDeferred(null);
            finishScanOffer(amount, true);
            return;
        }
        CalvaNorSDK.INSTANCE.getApiManager().redeemUPCCodeOffer(code, null, new PRApiResultCallback<PRUser>() {
            @Override
            public void onError(PRBaseResponse pBaseResponse) {
                // Runs before the destroyed check, so the scan count is reset even when no UI can
                // be shown.
                RateCalvaNor.getInstance().resetProductScanCount(CalvanorActivity.this);
                if (CalvanorActivity.this.isDestroyed()) {
                    return;
                }
                int statusCode = pBaseResponse.getStatusCode();
                String reason = pBaseResponse.getReason();
                // these status codes mean the request did not reach the server
                if (statusCode == -101 || statusCode == -103 || statusCode == -1) {
                    showScanOfferError(amount, code, R.string.network_error);
                } else if (statusCode == 505) {
                    showScanOfferError(amount, code, R.string.error_sorry);
                } else {
                    new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error), reason, null).show();
                    finishScanOffer(amount, true);
                }
            }

            @Override
            public void onResponse(PRUser pUser) {
                FlurryManager.logEvent("PRODUCT_SCAN_REDEEDMED");
                // Pending state is cleared whether or not the activity still exists.
                scanOfferHelper.clearPendingScanOffer(amount, pUser.getId());
                scanOfferHelper.setTxnBecameDeferred(null);
                finishScanOffer(amount, false);
                if (!CalvanorActivity.this.isDestroyed()) {
                    new AlertDialog(CalvanorActivity.this, pUser.getReason(), "PROffer Approved").show();
                    AccountManager.getInstance().setUser(pUser);
                    onUserUpdated(pUser);
                } else {
                    RateCalvaNor.getInstance().incrementProductScanCount(getApplicationContext());
                }
            }
        });
    }

    private void setupToolbarAndListeners() {
        // Toolbar listeners are wired only when an action bar exists. The bottom bar, FABs and
        // receiver are set up either way.
        if(getSupportActionBar() != null) {

            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> map = FlurryManager.getDataMap("source", "TOP_NAV_ICON");
                    map.put("userRole",AccountManager.getInstance().getCurrentRoleName());
                    FlurryManager.logEvent("EVENT_DEVICE_FULL_REFRESH",map);
                    // Set before the permission check, so the refresh that follows runs in
                    // fallback mode.
                    bleFallbackMode = true;

                    checkLocationPermission();
                }
            });

            overflowButtonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Map<String,String> map = FlurryManager.getDataMap("userRole", AccountManager.getInstance().getCurrentRoleName());
                    FlurryManager.logEvent("EVENT_THREE_DOTS_MENU_TAPPED",map);

                    // The menu is rebuilt on every tap so the layout item follows the current role
                    // and cardLayoutClassic. Each group id equals its item id, and the order
                    // values 0–2 fix the display order.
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
                            // cameraMode 2 is the scan-to-select request, the same one the FAB
                            // uses.
                            getCameraPermissionFor(0L, 2);
                            return true;
                        case R.id.action_type_to_select:
                            FlurryManager.logEventWithSource("EVENT_THREE_DOTS_MENU_ITEM_TAPPED", "2");
                            showSearchToSelectDialog();
                            return true;
                        case R.id.action_layout:
                            FlurryManager.logEventWithSource("EVENT_THREE_DOTS_MENU_ITEM_TAPPED", "3");
                            // Passes CLASSIC when cardLayoutClassic is true, matching the label
                            // chosen above.
                            setCardLayout(cardLayoutClassic ? CardUILayout.CLASSIC: CardUILayout.LIST);
                            return true;
                        default:
                            // Unknown items are still reported as handled.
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

        // The bottom bar's wallet is adopted before its listener is attached. A later
        // onWalletChange with the same id then causes no re-auth.
        String walletId = bottomBar.getWalletId();
        if (walletId != null) {
            AccountManager.getInstance().setWalletForSession(walletId);
        }

        bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {
            @Override
            public void onBottomBarOpenStatusChange(boolean pIsOpen) {

                // The drawer is locked while the bottom bar is open. The currency is refreshed
                // only on close.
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

                // With no last login type recorded, the new-user flow opens directly. Otherwise
                // the user is asked: yes goes to sign-in, and anything else goes to the new-user
                // flow.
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
                // Devices are re-authed only on a real change. A null session wallet counts as a
                // change.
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

        pageIndicator.setVisibility(View.VISIBLE);

        // Read after setupPager, which the current card depends on.
        machineCardFlipper = getCurrentMachineCard();
        refreshTitle();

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

        // Registered with the local manager, so it only receives in-process broadcasts and must be
        // unregistered through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                filter);

        tutorialView.setTutorialListener(this);

        // Must exist before anything posts MSG_NO_DEVICES_FOUND or MSG_DEVICE_FOUND.
        handler = new IncomingHandler(this);

        configureBleThread();
    }

    private void showConfirmDialog(int title, int message) {
        // Keeps only one dialog on screen at a time.
        dismissCurrentDialog();
        confirmDialog = new ConfirmDialog(
                this, title, message, R.string.settings,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog pDialog, CalvaNorDialog.Result pResult, String pMessage) {
                        if (pResult.equals(CalvaNorDialog.Result.DONE)) {
                            // Request code 105 identifies the return from the settings screen.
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

    /**
     * Created lazily. photoPath is cleared only when a new helper is made, so a path taken with an
     * existing helper survives.
     */
    private void initCameraHelper() {
        if(cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
            photoPath = null;
        }
    }
}
