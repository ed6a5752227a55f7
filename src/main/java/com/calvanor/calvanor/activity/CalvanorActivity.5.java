package com.calvanor.calvanor.activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PinEntryDialog;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.CouponRedemptionHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.InfoMessageWithArrow;
import com.calvanor.calvanor.views.MachineBackOperatorLayout;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineFrontLayout;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.core.PRServiceInfo;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRUser;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CalvanorActivity extends AppCompatActivity implements
        CalvaNorLeftView.NavigationActionListener,
        ScanOfferHelper.ScanOfferListener,
        AccountManager.UserUpdateListener,
        TutorialView.TutorialListener,
        AccountManager.AuthListener,
        GooglePayManager.GooglePayListener,
        CustomUrlHelper.CustomUrlResultListener,
        PermissionHelper.PermissionListener,
        PRListener,TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    /**
     * This is static so the static badge method can reach it without an instance.
     */
    private static View hamburgerBadge;
    /**
     * This is static, so an experience that could not load yet survives into a new instance of
     * this activity.
     */
    public static String expIdToLoad;
    private ScanningView scanningView;
    private RelativeLayout infoMessageContainer;
    private ScanOfferHelper scanOfferHelper;
    private CustomUrlHelper customUrlHelper;
    private PermissionHelper permissionHelper;
    private Handler handler;
    private Runnable pendingRunnable;
    private boolean isMainCardMode = false;
    private RelativeLayout mainLayout;
    private RelativeLayout bottomContainer;
    private boolean userImprovementEnabled;
    private ErrorDialog errorDialog;
    private AccountManager accountManager;
    private List<PRLocalContent> localContents;
    private Button retryButton;
    private boolean tapjoyInitialized = false;
    private Button actionButton;
    private MachineCardFlipper machineCardFlipper;
    BottomBar bottomBar;
    private MainCardFlipper mainCardFlipper;

    /**
     * getClass() makes subclasses log under their own name.
     */
    private final String logTag = getClass().getSimpleName();
    private final int cardLimit;

    private void checkDevicesAndScan() {
        // "No devices found" is handled only when the list is empty and no scan is running, so it
        // is never reported in the middle of a scan.
        if (CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() == 0 &&
                !PRAppBleStatus.SCANNING.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus())) {
            handleNoDevicesFound();
        }
    }

    private void showCompleteProfileReminder() {
        final PRUser user = AccountManager.getInstance().getUser();

        if (user != null && AccountManager.getInstance().isHeadlessUser()) {
            // The key includes the user id, so each headless user gets the reminder once,
            // independently of other users on the device.
            final String lastShownPrefKey = "user_complete_profile_" + user.getId();
            boolean showedMessageForUserOnce =  Boolean.valueOf(Utils.getSharedPrefBool(getApplicationContext(), lastShownPrefKey));
            if (!showedMessageForUserOnce) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The delayed runnable can fire after the activity is gone; showing a
                        // dialog on a destroyed activity would fail.
                        if (CalvanorActivity.this.isDestroyed()) {
                            return;
                        }
                        new ConfirmDialog(CalvanorActivity.this, R.string.complete_profile_dlg_title, getString(R.string.complete_profile_dlg_message),
                                R.string.not_now, R.string.finish, new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String screen) {
                                if (result == CalvaNorDialog.Result.DONE) {
                                    Intent intent = new Intent(CalvanorActivity.this, AccountActivity.class);
                                    startActivity(intent);
                                }
                                // The flag is set on any dismissal, so "not now" also stops the
                                // reminder from showing again.
                                Utils.setSharedPrefBool(CalvanorActivity.this, lastShownPrefKey, true);
                            }
                        }).show();
                    }
                }, 2000);
            }
        }
    }

    private void onUserReady() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            // accountManager must already be assigned here; initAfterLogin sets it before calling
            // this method.
            if (bottomBar != null && !accountManager.getCurrentRoleName().equals("guest"))
                bottomBar.hideOnboardingSheet();
            registerPushToken();
            handlePendingCustomUrl();
            refreshOperatorNavigation();
            if (Utils.getSharedPrefBool(getApplicationContext(), "ARC_SETUP_PENDING", false) && !AccountManager.getInstance().isGuestSession()) {
                // The flag is deleted before the delayed launch, so a repeated onUserReady opens
                // the ARC setup screen at most once per pending scan.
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
        // These steps run whether or not a user is present.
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
            Map<String, String> map = Utils.getQueryParams(scanToPayQRCode);
            if (map != null) {
                String couponCode = map.get("coupon");
                // A coupon takes precedence; the decal id and QR data are read only when there is
                // no coupon.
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
                    if (!TextUtils.isEmpty(decalId)) {
                        // The decal id must parse as a long; a non-numeric value makes
                        // Long.parseLong throw NumberFormatException.
                        long devId = Long.parseLong(decalId);
                        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(devId);
                        // Tips devices are selected directly; every other device goes to the
                        // scan-to-pay screen with the QR data.
                        if (Utils.isTipsDevice(device)) {
                            selectDevice(devId);
                        } else {
                            openScanToPayActivity(devId, posMIDQRCodeData);
                        }
                    }else if (scanToPayQRCode.indexOf("PAYR_ARC") > 0) {
                        Utils.setSharedPrefBool(getApplicationContext(), "ARC_DEVICE_SEEN", true);
                        if (!AccountManager.getInstance().isGuestSession()) {
                            Intent handlerIntent = new Intent(this, ArcSetupActivity.class);
                            handlerIntent.putExtra("autoStartSetup", false);
                            startActivity(handlerIntent);
                        }
                        else {
                            // A guest cannot run ARC setup yet, so only the flag is stored;
                            // onUserReady opens the setup screen after a non-guest user is ready.
                            Utils.setSharedPrefBool(getApplicationContext(), "ARC_SETUP_PENDING", true);
                        }

                    }else {
                        new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.invalid_scan_to_pay_qrcode), null).show();
                    }
                }
            } else if (scanToPayQRCode.indexOf("PAYR_ARC") > 0) {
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
            selectDeviceBySpid(scanToPayQRCode, false);
        }
    }

    /**
     * Shows the unread-messages badge on the hamburger menu only when the logged-in user
     * has unread messages and user messages are enabled.
     */
    public static void decideHamburgerBadgeVisibility() {
        // This does nothing until the badge view is assigned, so it can be called before the
        // layout exists.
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
        accountManager = AccountManager.getInstance();
        onUserReady();
        startScanOnRecovery();
        decideHamburgerBadgeVisibility();
    }

    /**
     * Resumes a paused servicing connection: flips the machine card and reconnects for servicing.
     */
    private void resumePausedService() {
        if (CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection() &&
                CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo() != null &&
                CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().isPaused()) {

            if (PRLog.ENABLE_LOGS) {
                PRLog.d("BluKey", "service was in progress and was Paused");
            }

            // The paused flag is cleared at once, before the delayed work, so a second call before
            // the reconnect finds nothing paused and clears the service info instead.
            CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().setPaused(false);
            final PRServiceInfo serviceInfo = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo();
            final long deviceId = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo().getDeviceId();
            final PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);

            // The card is selected after 1 s and servicing reconnects 3 s after that, so the
            // connection starts about 4 s after this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MachineCardFlipper machineCard = selectCardByDeviceId(deviceId);
                    if (machineCard != null) {
                        MachineFrontLayout machineFrontLayout = machineCard.getMachineLayout();
                        MachineBackOperatorLayout machineBackLayout = (MachineBackOperatorLayout) machineCard.getMachineBackLayout();

                        // The card is flipped only when its back is not already showing, so a card
                        // already on its back is not flipped to the front.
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
            // Service info that is absent or not paused is cleared, so it cannot be resumed by a
            // later call.
            CalvaNorSDK.INSTANCE.getDeviceManager().clearServiceInfo();
        }
    }

    private void showErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(this,
                getString(R.string.dialog_title_error), errorMessage, null);
        errorDialog.show();
    }

    private boolean hasDeviceInfo(List<PRDevice> devices) {
        // A null or empty list gives false; one device with info is enough for true.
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
        // The program counts as enabled when the preference was never set.
        userImprovementEnabled = Utils.getSharedPrefBool(this, "isUserImprovementProgramEnabled", true);
        if (userImprovementEnabled) {
            FlurryManager.setUserImprovementEnabled(true);
        } else {
            FlurryManager.setUserImprovementEnabled(false);
        }
    }

    private void loadExperience(String experienceId, String screen) {
        // Signup experiences are handled before the contents check, so they open even when no
        // local content is loaded. experienceId must not be null.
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
                    // The placement name follows the environment: "UserTapStaging" on staging,
                    // "UserTapDev" on development, "UserTap" otherwise.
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
            // The loop does not stop at the first match, so every entry with this id is handled.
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
            // Once contents are loaded, an id matching no entry is dropped and not kept in
            // expIdToLoad.
            return;
        }
        // contents not loaded yet: remember the experience to load it later
        expIdToLoad = experienceId;
    }

    private void tryAutoLogin() {
        accountManager = AccountManager.getInstance();
        // Biometric login is offered only when auto-login returns false and the session is still a
        // guest session.
        if (!accountManager.autoLogin(this) && accountManager.isGuestSession()) {
            if (AccountManager.getInstance().hasBioMetricAuthCredentials()) {
                showBiometricPrompt(false, new BiometricCallbackImpl.BiometricAuthenticationResult() {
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

    private void showInfoMessage(InfoMessageModel model) {
        // Clearing first keeps at most one message in the container.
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

    private void swipeActiveCard(boolean redraw) {
        // Main-card mode swipes the card left; machine-card mode swipes it down. The redraw is
        // optional and happens only when a flipper exists.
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

    private void confirmHideExperience(final PRLocalContent content) {
        if (content != null && content.getCanHide()) {
            String message = getString(R.string.hide_experience_text, content.getName());
            new ConfirmDialog(this, R.string.hide_experience, message,
                    R.string.no, R.string.yes, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String callingScreen) {
                    // Only a CANCEL result logs the hide and refreshes experiences; any other
                    // result leaves the list unchanged.
                    if (result.equals(CalvaNorDialog.Result.CANCEL)) {
                        FlurryManager.logEventWithScreen("EVENT_EXPERIENCE_HIDDEN", content.getId());
                        refreshExperiences(false);
                    }
                }
            }).show();
        }
    }

    private void updateScanningState() {
        // 2: bluetooth off, 3: no bluetooth scan permission, 4: no location permission, 5: ready, 6: no internet
        int state = Helper.isInternetAvailable(this)
                ? !BluetoothStateHandler.isBleEnabled() ? 2
                : Build.VERSION.SDK_INT >= 31 && !permissionHelper.checkSelfPermission("android.permission.BLUETOOTH_SCAN") ? 3
                : !permissionHelper.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") ? 4 : 5 : 6;
        refreshScanStatus();
        ScanningView view = scanningView;
        if (view != null) {
            view.updateState(state);
        }
    }

    private void showDevicePinDialog(final long deviceId, final String deviceSpid) {
        new PinEntryDialog(this, R.string.device_pin_prompt,
                R.string.device_pin, false, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String pin) {
                // The PIN is verified only on DONE; a cancelled entry does nothing.
                if (result == CalvaNorDialog.Result.DONE) {
                    verifyDevicePin(deviceId, deviceSpid, pin);
                }
            }
        }).show();
    }

    private void handleErrorCode(int errcode, String message) {
        // Code 112 signs the user out and shows the action bar with the bottom container hidden.
        // All other codes show the retry container and hide the action bar.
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
            // 600 and 110 also show the action button; 10 hides retry; a code not listed here
            // shows the container with no dialog.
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

    private void initTapjoy() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            // Tapjoy is set up only for a user with play enabled outside a guest session.
            if (user.isPlayEnabled()) {
                if (!AccountManager.getInstance().isGuestSession()) {
                    if (!tapjoyInitialized) {
                        // The flag is set before connecting, so this instance never calls connect
                        // a second time, even if the first attempt fails.
                        tapjoyInitialized = true;

                        Tapjoy.optOutAdvertisingID(this, false);

                        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
                        privacyPolicy.setSubjectToGDPR(false);
                        privacyPolicy.setUserConsent("1");
                        privacyPolicy.setBelowConsentAge(false);
                        privacyPolicy.setUSPrivacy("1YYY");

                        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

                        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, this);
                        // Debug logging is turned on for every environment except production.
                        if(Utils.getEnvironmentToUse() != PRConfig.PREnvironment.PRODUCTION) {
                            Tapjoy.setDebugEnabled(true);
                        }
                    }
                    // The user id is set on every call, not just the first, so a different
                    // signed-in user reaches Tapjoy without reconnecting.
                    Tapjoy.setUserID(user.getId(), this);
                }
            }
        }
    }

    private void showUpcScanFailDialog(final long deviceId, final String upcCode, int messageResId) {
        // When no offer is selected, the pending scan offer for this device is used instead.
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
                            // The failure email is sent only on DONE, and only when both a user
                            // and an offer are present.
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
}
