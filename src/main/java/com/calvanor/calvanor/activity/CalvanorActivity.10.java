package com.calvanor.calvanor.activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.NavigationDrawerMenuItem;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRPhoneUser;
import com.calvanor.payrangesdk.models.PRUser;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CalvanorActivity extends AppCompatActivity implements
        CalvaNorLeftView.NavigationActionListener,
        ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener, TutorialView.TutorialListener,
        AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener,
        PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    private AccountManager accountManager;

    private boolean initialized;

    BottomBar bottomBar;

    private PRViewPagerAdapter pagerAdapter;

    private CardInteractionListener cardInteractionListener;

    private PageIndicator pageIndicator;

    private long connectingDeviceId;

    private Button retryButton;

    private LocationHelper locationHelper;

    private PermissionHelper permissionHelper;

    private MachineCardFlipper machineCardFlipper;

    private MainCardFlipper mainCardFlipper;

    private Handler handler;

    private RelativeLayout rootLayout;

    /**
     * Holds the activity only through a WeakReference, so the delayed messages queued in onResume
     * do not keep a destroyed activity alive. If the activity has already been collected, the
     * message is dropped.
     */
    static class IncomingHandler extends Handler {

        private final WeakReference<CalvanorActivity> activityRef;

        IncomingHandler(CalvanorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CalvanorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // These what values match the ones posted in onResume (1 after 30 s, 2 after 5 s) and
            // removed in onPause. Any other value is ignored.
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

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String logTag = this.getClass().getSimpleName();

    private boolean cardLayoutClassic;
    private int cameraMode;

    @Override
    public void onError(PRBaseResponse result) {
        // Only status codes 10 and -104 are acted on. Both log the response reason, falling back
        // to a bundled string when it is empty, and pass the signed-in user's id, or an empty
        // string when there is no user.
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

    @Override
    public void onGooglePayTokenRecieved(String token, int responseCode, int errorText, JSONObject jsonObject) {
        // The progress dialog is always dismissed. The token is forwarded only when the bottom bar
        // has a currency and is dropped otherwise.
        dismissProgressDialog();
        if (bottomBar.getCurrency() != null) {
            bottomBar.fundUsingGooglePlay(token, responseCode, jsonObject);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the home screen instead of finishing this activity. Only when
        // nothing resolves ACTION_MAIN does it fall through to super, and false is returned
        // whatever super reported.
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

    @Override
    public void onNavItemSelected(NavigationDrawerMenuItem menuItem) {
        this.accountManager = AccountManager.getInstance();
        closeNavigationDrawer();
        Map<String, String> params = new HashMap<>();
        params.put("userRole", AccountManager.getInstance().getCurrentRoleName());
        // Deferred launch target. Cases that start their own activity set it back to null, so the
        // single startActivity at the end does not launch it a second time.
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
                // The result comes back to onActivityResult with request code 101.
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
                // Opens the funding panel in place and launches no activity.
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
                eventActivity = new Intent(this, HelpActivity.class);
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
            // The only menu item that logs no menu event.
            case RoleChange:
                refreshAll2();
                break;
            default:
                break;
        }
        if (eventActivity != null) {
            startActivity(eventActivity);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which reads getIntent(), acts on the new
        // launch data rather than the one the activity was first started with.
        setIntent(intent);
    }

    @Override
    public void onOutageClosed() {
        if (retryButton != null) {
            retryButton.callOnClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the data on pause means a custom launch URL handled on one resume is not
        // handled again on the next resume of the same intent.
        getIntent().setData(null); //clear the custom launch values

        // track when user goes inactive
        FlurryManager.trackUserStatus("User_InActive", AccountManager.getInstance().getUser());

        // Prevent BK connections if the app is in background
        if (PRAppBleStatus.CONNECTED.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
            // Stays 0 when the flipper for the current layout is null. The disconnect below runs
            // only if the device manager returns a device for that id.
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
                FlurryManager.logEvent("EVENT_BK_CONNECTED_APP_BECAME_INACTIVE");
                if(CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
                    //change the service connection if user is using background service
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d("BluKey", "marking service connection as Paused");
                    }
                    CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().setPaused(true);
                }
                CalvaNorSDK.INSTANCE.getDeviceManager().disconnect(deviceId);
            }
            // The machine card flipper is checked here even in the classic layout. When it is
            // absent, the drawer is unlocked directly.
            if (machineCardFlipper != null) {
                machineCardFlipper.onSwipeDown();
            }else{
                setDrawerLocked(false);
            }
            // Scanning stops, the offer banner clears and the page indicator hides only when the
            // BLE status was CONNECTED. Otherwise all three are left as they are.
            CalvaNorSDK.INSTANCE.getDeviceManager().stopScan();
            applyOfferBanner(null, 0L);
            pageIndicator.setVisibility(View.INVISIBLE);
        }
        // Cancels the pending no-devices and device-found timers so they cannot fire while paused.
        // onResume posts them again.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    @Override
    public void onPhoneLogin(String verificationId) {

        String verifyPhoneNumber = Utils.getSharedPrefString(getApplicationContext(), "payr_unverified_phone");

        // Polls verification only in a guest session, and only with both a verification id and a
        // stored unverified phone number. Otherwise it only logs.
        if(AccountManager.getInstance().isGuestSession()&&!TextUtils.isEmpty(verificationId)&&!TextUtils.isEmpty(verifyPhoneNumber)) {
            // The stored login verification id is cleared before the request is sent, so a failed
            // request does not leave it set.
            Utils.setSharedPrefString(getApplicationContext(), "LOGIN_VERIFICATION_ID", "");
            CalvaNorSDK.INSTANCE.getApiManager().isPhoneVerified(verifyPhoneNumber, verificationId, new PRApiResultCallback<PRPhoneUser>() {
                @Override
                public void onResponse(PRPhoneUser phoneUser) {
                    // An unverified response or an error leaves the guest session unchanged.
                    if(phoneUser.isVerified()){
                        // Auth success is recorded in the account manager first, because
                        // onUserAuthSuccess below reads the user back from it.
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

    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState state) {

        // The classic layout has one flipper, refreshed only while it shows this device. Otherwise
        // the pager card for the id is refreshed, if one exists.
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

        // Only the device this activity is connecting to, and only in the READY state, triggers
        // the connect. Other notifications just refresh the card.
        if (deviceId == connectingDeviceId) {
            switch (state) {
                case READY:
                    cardInteractionListener.onConnect(connectingDeviceId, null,null);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so SDK callbacks reach this activity.
        CalvaNorSDK.INSTANCE.setListener(this);
        initCameraHelper();
        if(locationHelper == null){
            locationHelper = new LocationHelper(this);
        }
        accountManager = AccountManager.getInstance();

        //get custom url params
        CustomUrlHelper.fetchReferralCode(this, getIntent());

        boolean launchActivity = false;
        // When the user is logged out, the launch intent is handled. If that started another
        // activity, initialized is cleared so the next resume runs the full setup, and the
        // location request below is skipped.
        if (!accountManager.isUserLoggedIn() && getIntent() != null) {
            launchActivity = handleLaunchIntent(getIntent());
            initialized = launchActivity ? false : initialized;
        } else {
            if (accountManager.isUserLoggedIn()) {
                // Full setup runs only when not yet initialized. An already initialized resume
                // only replays onUserAuthSuccess for the current user.
                if (!initialized) {
                    // With known devices, the cards are reprocessed, the devices re-authenticated
                    // and a new scan started. With none, everything is refreshed instead.
                    if(CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() > 0){
                        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                            pagerAdapter.processCards();
                        }
                        resetAndReauthDevices("onResume - Main Screen became active and its not a fresh launch and has cards", false);
                        startBluKeySearch();
                    } else {
                        refreshAll2();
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
                    processIntent(getIntent());
                    if (cameraMode == 0) {
                        FlurryManager.trackUserStatus("User_Active", accountManager.getUser());
                    }
                    updateMainScreen();
                    if (handler == null) {
                        handler = new IncomingHandler(this);
                    }
                    // The handler is created once and reused. Message 1 fires after 30000 ms (30
                    // s) and message 2 after 5000 ms (5 s), unless onPause removes them first.
                    handler.sendEmptyMessageDelayed(1, 30000L);
                    handler.sendEmptyMessageDelayed(2, 5000L);
                    runResumeTasks();
                }else{

                    onUserAuthSuccess(AccountManager.getInstance().getUser());
                }
            }
        }
        // The location permission is requested only once initialized and when no other activity
        // was launched from the intent.
        if(initialized && launchActivity == false){
            requestLocationPermission();
        }
        // Runs on every resume, whatever the login state.
        configureBleThread();
    }

}
