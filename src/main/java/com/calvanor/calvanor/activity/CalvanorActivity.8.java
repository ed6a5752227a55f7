package com.calvanor.calvanor.activity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.UploadPhotoPinEntryDialog;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.DeviceImageUploadHelper;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import java.util.List;

/**
 * Main screen holding the device list, the machine card flipper and the navigation drawer. It
 * receives SDK, account, permission, Google Pay and TapJoy callbacks.
 */
public class CalvanorActivity extends AppCompatActivity implements
        CalvaNorLeftView.NavigationActionListener, ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener,
        TutorialView.TutorialListener, AccountManager.AuthListener, GooglePayManager.GooglePayListener,
        CustomUrlHelper.CustomUrlResultListener, PermissionHelper.PermissionListener, PRListener,
        TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    // TapJoy
    public static String expIdToLoad;
    private LaundryViewAdapter laundryAdapter;

    // Photo helper
    private CameraHelper cameraHelper;
    private PermissionHelper permissionHelper;

    private final String logTag = this.getClass().getSimpleName();

    private long deviceId;

    private int cameraMode;

    private Handler handler;

    BottomBar bottomBar;
    private AccountManager accountManager;
    private TutorialView tutorialView;
    private MachineCardFlipper machineCardFlipper;

    // views
    private RecyclerView recyclerView;
    private MainCardFlipper mainCardFlipper;
    private DrawerLayout drawerLayout;
    private TextView titleText;
    private boolean cardLayoutClassic;
    boolean isTutorialShowing;
    private boolean initialized;
    private boolean serviceButtonAnimationPosted;
    private LocationHelper locationHelper;
    private RelativeLayout bottomContainer;
    private PopupMenu overflowMenu;
    private ErrorDialog errorDialog;
    private ErrorDialog pushRationaleDialog;
    private Runnable hideTask;
    private String photoPath;

    private Runnable pendingTutorialCheck;

    /**
     * Static values set elsewhere and consumed once by doRegisterDevice and doHVCNow.
     */
    public static String registrationData;
    public static String hvcCode;

    // Maps a pending launch type passed in the intent to the matching error handling
    private boolean handleLaunchIntent(Intent intent) {
        // Read both extras, then remove them, so a later pass over the same intent sees type 0 and
        // does not repeat the error handling.
        byte type = intent.getByteExtra("type", (byte) 0);
        String token = intent.getStringExtra("user");
        intent.removeExtra("type");
        intent.removeExtra("user");

        // Types 1 to 5 map to fixed error codes. Any other positive type is consumed without
        // handling, and 0 or a negative type falls through to the login check.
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

        // Auto-login runs when there are no stored credentials or when the activity is already
        // initialized.
        if (!AccountManager.getInstance().hasAuthCredentials() || initialized) {
            tryAutoLogin();
        }
        return false;
    }

    private void startBluKeySearch() {
        if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "startSearchingForBluKey "+CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus());

        // Retries only once, after 1 s, and ignores the result of that retry. The FAB is shown
        // whether or not scanning started.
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

    private void hideDeviceList (final boolean unselect) {
        mainCardFlipper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
        hasLocalContentOrPlay();

        // The device card slides down at once, but it is hidden and the list slides back up only
        // after 400 ms. selectDevice(null) below runs before that delayed block.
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
        boolean tutorialShown = Utils.getSharedPrefBool(getApplicationContext(), "user_interacted_with_service_button", false);
        if (!tutorialShown) {
            // Create hideTask only once so the same instance can be removed with removeCallbacks.
            if (hideTask == null) {
                hideTask = new Runnable() {
                    @Override
                    public void run() {
                        serviceButtonAnimationPosted = false;
                        boolean isServiceButtonUsed = Utils.getSharedPrefBool(getApplicationContext(), "user_interacted_with_service_button", false);
                        if (!isServiceButtonUsed) {
                            // If the card or its layout is missing, nothing is reposted, so the
                            // pulse chain stops until scheduleServiceButtonAnimation is called
                            // again.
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
                // The posted flag takes the return value of postDelayed, so a failed post leaves
                // it false and a later call can try again. The first pulse comes 10 s after
                // scheduling. Each pulse reschedules after 2 s, so pulses repeat every 12 s (at 10
                // s, 22 s, 34 s) until the preference is set.
                serviceButtonAnimationPosted = handler.postDelayed(hideTask, 10000L);
            }
        }
    }

    private void signOutUser(String message) {
        accountManager.signOut(message);
        // Device authorizations are cleared after the account sign-out call.
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
    }

    /***
     * LAUNCHERS
     ***/

    public void launchPendingExperience () {
        if (expIdToLoad != null) {
            // Clear the static field before opening so the same experience is never opened twice.
            String expId = expIdToLoad;
            expIdToLoad = null;
            openExperience(expId, null);
        }


    }

    private void waitForDeviceReady() {

        if (handler != null) {

            // Polls every 500 ms with no retry limit until the current card's device reports
            // READY. Each call replaces pendingTutorialCheck with a new runnable.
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
                            // Set even when the swipe-up tutorial was already shown and no step is
                            // displayed.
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

    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationConfirmDialog(R.string.permission_needed, R.string.location_permission_denied_permanently);

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            showConfirmDialog(R.string.permission_needed, R.string.camera_permission_denied_permanently);
        }
    }

    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationConfirmDialog(R.string.error_sorry, R.string.location_permission_denied_for_app);

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            // cameraMode 1 means taking a picture. Any other value gets the scanning message.
            showConfirmDialog(R.string.error_sorry, cameraMode == 1 ?
                    R.string.camera_permission_denied_for_pictures
                    : R.string.camera_permission_denied_for_scanning);
        }
    }

    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            startLocationUpdates(requestCode);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            handlePermissionResult(requestCode);
        } else if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            // Once Bluetooth scanning is granted, continue on to the location permission request.
            requestLocationPermission();
        }
    }

    @Override
    public void OnShowRationale(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            // The location rationale dialog is built once and reused, and the isShowing check
            // keeps it from opening twice. Declining it leads to the no-devices handling.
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
                                // Declining the camera rationale in mode 2 brings the scan dialog
                                // back. Any positive mode is then cleared.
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
            // The notification rationale is built once. Declining it does nothing further.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scanner result. With no data, the last chosen deviceId is used and scannedData stays
        // null. With data but no deviceId extra, the id becomes 0.
        if (requestCode == 103) {
            cameraMode = 0;
            String scannedData = null;
            long deviceId = this.deviceId;
            if (data != null) {
                scannedData = data.getStringExtra("ScannerActivity.scannedData");
                deviceId = data.getLongExtra("ScannerActivity.deviceId", 0L);
            }
            redeemUpcCode(scannedData, deviceId);
        }else if (requestCode == 101){
            // Devices are re-authorized only when the extra is exactly "YES".
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("coupon_added").equals("YES")) {
                resetAndReauthDevices("onActivityResult - Coupon added.",false);
            }
        }else if (requestCode == 48879 &&  resultCode != Activity.RESULT_OK){
                finish();
        }else if (requestCode == 0){
            if (PRLog.ENABLE_LOGS) PRLog.d("Camera Callback", "Pic saved");
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = null;
                // Prefer the full-size file at photoPath. Fall back to the small bitmap returned
                // in the "data" extra only when no path was set.
                if (!TextUtils.isEmpty(photoPath)) {
                    imageBitmap = cameraHelper.buildBitMap(photoPath);
                } else if (data != null && data.getExtras() != null) {
                    imageBitmap = (Bitmap) data.getExtras().get("data");
                }
                if (imageBitmap != null) {

                    final Bitmap photo = imageBitmap;
                    PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
                    // Upload directly only when the device and its info are known and a role and
                    // operator are chosen that match the device's operator. In every other case
                    // the photo goes through the PIN entry dialog.
                    if (device == null || device.getDeviceInfo() == null || accountManager.getChosenRole() == null ||
                            accountManager.getChosenOperatorId() == null ||
                            !accountManager.getChosenOperatorId().equals(device.getDeviceInfo().getOperatorId())) {
                        new UploadPhotoPinEntryDialog(this, deviceId, imageBitmap, new CalvaNorDialogListenerImpl(),
                                new UploadPhotoPinEntryDialog.UploadPhotoPinEntryListener() {
                            @Override
                            public void onPhotoUploadSuccess(int origin) {
                                // Origin 5 refreshes the card image. This PIN path updates only
                                // the back layout, while the direct upload path updates both
                                // layouts.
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
            // The upload helper and the PIN dialog above were already given the current cameraMode
            // as an argument. It is reset to 0 only after that, and it is reset even when the
            // result was not RESULT_OK.
            cameraMode = 0;
        } else if (requestCode == 64206 ||
                requestCode == 61453 ||
                requestCode == 61454) {
            if (bottomBar != null) bottomBar.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 7483) {

            // Google Pay results are forwarded with this activity as the listener.
            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }

    private void startLocationUpdates(int pendingAction) {
        boolean isEnabled = Utils.isGPSEnabled(this);
        // With GPS off, no updates are requested, and pending action 7 does not start the SDK
        // either.
        if (!isEnabled) {
            showLocationConfirmDialog(R.string.error_sorry, R.string.location_permission_denied_gps_off);
            return;
        }

        if (locationHelper == null) {
            locationHelper = new LocationHelper(this);
        }
        locationHelper.requestLocationUpdate(new LocationHelper.LocationHelperListener() {
            @Override
            public void onLocationIdentified(Location location) {
                // A null location leaves the previously identified location in place.
                if (location != null){
                    AccountManager.getInstance().setIdentifiedLocation(location);
                }
            }
        });

        // Only pending action 7 starts the SDK, right after the update request is issued and
        // before any location arrives.
        if (pendingAction == 7) {
            initSdk();
        }
    }

    public void getCameraPermissionFor (long deviceId, int action) {
        // Store the action and device first so the permission result can resume them. The action
        // also serves as the request code.
        setPendingAction(action, deviceId);
        requestCameraPermission(action, true);
    }

    public void centerListView() {
        if (CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList() == null) {
            return;
        }
        // Only the classic card layout centers. The list is read again after the 1 s delay because
        // it may have changed meanwhile.
        if (cardLayoutClassic) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
                    if (deviceList == null) {
                        return;
                    }

                    // Only virtual devices or devices with info are candidates. Starting at -200
                    // lets any real RSSI win, and if none qualifies the id stays 0.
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
                        // Scroll to one row before the strongest device so the row above it stays
                        // in view. Position 3 scrolls to 2, while position 0 stays 0.
                        recyclerView.smoothScrollToPosition(position > 0 ? position - 1 : position);
                    }
                }
            }, 1000);
        }
    }


    @Override
    public void onBackPressed() {
        // close nav menu
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Back closes an open drawer first, and only otherwise ends the activity with
            // RESULT_CANCELED.
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // else close activity
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConnectSuccess() {
        // Only the offer wall is opened on connect. Other pending ids wait for
        // launchPendingExperience.
        if (expIdToLoad != null && expIdToLoad.equals("IS_OFFERWALL"))
        {
            expIdToLoad = null;
            openExperience("IS_OFFERWALL", null);
        }
    }


    @Override
    public void hideFundingBar() {
        if (bottomBar != null) {
            bottomBar.onBalanceViewToggle(false, false);
        }
    }

    public void doHVCNow()
    {
        // Only do this for a logged in session
        if (!AccountManager.getInstance().hasAuthCredentials()) {
            return;
        }

        // The code is cleared as soon as the request is sent, not in the callback, so it is
        // discarded on error as well. Errors are ignored.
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

    public void doRegisterDevice() {
        // Copy and clear the static code before launching, so each registration code is used at
        // most once.
        String deviceRegistrationCode = registrationData;
        if (deviceRegistrationCode != null) {
            registrationData = null;
            Intent intent = new Intent(this, LaunchUrlActivity.class);
            intent.putExtra("LAUNCH_TYPE", "register_device");
            intent.putExtra("SCAN_DATA", deviceRegistrationCode);
            startActivity(intent);
        }
    }
}
