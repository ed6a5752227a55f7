/*
 * Drives a three-tab servicing screen that scans for nearby devices through the SDK device
 * manager, keeps only the devices belonging to the operator chosen in the account, and hands that
 * list to the collections, firmware and diagnostics fragments. A scan starts on the first resume
 * and is restarted by a main-thread timeout until the SDK reports that it ended. The scanned IDs
 * are then looked up through the API manager and filtered by operator ID before the current tab
 * receives them. The fragments call back through the activity-listener interface to connect for
 * collection or firmware update, cancel service, show a progress header, or take and upload a
 * machine photo. SDK connection and service events are forwarded only to the tab currently shown,
 * and pendingDeviceId ties a photo and its upload result back to one device.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.fragments.maintanence.BaseMaintenanceFragment;
import com.calvanor.calvanor.fragments.maintanence.CollectionsTab;
import com.calvanor.calvanor.fragments.maintanence.DiagnosticsTab;
import com.calvanor.calvanor.fragments.maintanence.FirmwareTab;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.PRBaseViewPager;
import com.calvanor.payrangesdk.PRDeviceManager;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRBatchDevicesInfo;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the SDK listener for device events, as the callback target for all three tab fragments,
 * and as the receiver of camera permission outcomes from the permission helper.
 */
public class MaintenanceActivity extends AppCompatActivity implements PRListener,
        BaseMaintenanceFragment.ActivityListener, PermissionHelper.PermissionListener {

    /**
     * Pager position of the diagnostics tab, the third of the three pages the adapter reports.
     */
    private static final int TAB_DIAGNOSTICS = 2;

    /**
     * Fetched once from the SDK in initDeviceManager; startScan and the connect and cancel methods
     * assume it is already set.
     */
    private PRDeviceManager deviceManager;
    /**
     * Last non-empty, operator-filtered device list; an empty scan result leaves the previous list
     * here untouched.
     */
    private List<PRDevice> devices;
    private PRBaseViewPager viewPager;

    /**
     * Pager positions 0 and 1; any position not matched by the switches below falls back to the
     * collections tab.
     */
    public static final int TAB_COLLECTIONS = 0;
    public static final int TAB_FIRMWARE = 1;

    private TabLayout tabLayout;
    private CollectionsTab collectionsTab;
    private FirmwareTab firmwareTab;
    private DiagnosticsTab diagnosticsTab;

    private RelativeLayout progressHeader;
    private TextView progressHeaderTitle;
    private ImageView progressHeaderLeftIcon;
    private ActionBar actionBar;
    private LinearLayout spinner;
    private ProgressBarHandler progressBarHandler;

    private LinearLayout noMachinesLayout;

    private Handler handler;
    private Runnable scanTimeoutRunnable;
    /**
     * Delay before an unfinished scan is restarted: 5800 ms on Android 7.0 and above, 2200 ms on
     * older releases.
     */
    private static final long SCAN_TIMEOUT_MS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 5800L : 2200;

    private PermissionHelper permissionHelper;
    /**
     * Device the current photo belongs to; set in aquireCameraPermission and reported with the
     * bitmap and with both upload outcomes.
     */
    private long pendingDeviceId;
    private CameraHelper cameraHelper;
    /**
     * File path the camera helper writes the full-size photo to; when it is empty,
     * onActivityResult falls back to the intent's thumbnail.
     */
    private String photoPath;

    private ProgressDialog progressDialog;
    /**
     * At most one settings prompt is kept; showSettingsDialog dismisses the old one before showing
     * a new one.
     */
    private ConfirmDialog confirmDialog;

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void dismissProgressDialog() {
        // Skipped entirely once the activity is destroyed, which leaves the field as it was;
        // otherwise the dialog is dismissed only if still showing and the field is cleared so
        // showProgressDialog will build a new one.
        if (progressDialog != null && !isDestroyed()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Maps the pager's current position to the tab field without creating it, so SDK events reach
     * only the visible tab.
     */
    private BaseMaintenanceFragment getCurrentTab() {
        BaseMaintenanceFragment maintenanceFragment = null;
        switch (viewPager.getCurrentItem()) {
            case TAB_COLLECTIONS:
            default:
                maintenanceFragment = collectionsTab;
                break;
            case TAB_FIRMWARE:
                maintenanceFragment = firmwareTab;
                break;
            case TAB_DIAGNOSTICS:
                maintenanceFragment = diagnosticsTab;
                break;
        }
        return maintenanceFragment;
    }

    /**
     * Lazily creates the fragment for a position and registers this activity as its listener, so
     * the adapter and the tab-selection listener share the same instances. If the fragment is
     * already attached it is also given the current device list, which is how switching tabs
     * refreshes the newly shown tab.
     */
    private BaseMaintenanceFragment getTabFragment(int position) {
        BaseMaintenanceFragment fragment = null;
        switch (position) {
            case TAB_COLLECTIONS:
            default:
                if (collectionsTab == null) {
                    collectionsTab = new CollectionsTab();
                    collectionsTab.setActivityListener(this);
                }
                fragment = collectionsTab;
                break;
            case TAB_FIRMWARE:
                if (firmwareTab == null) {
                    firmwareTab = new FirmwareTab();
                    firmwareTab.setActivityListener(this);
                }
                fragment = firmwareTab;
                break;
            case TAB_DIAGNOSTICS:
                if (diagnosticsTab == null) {
                    diagnosticsTab = new DiagnosticsTab();
                    diagnosticsTab.setActivityListener(this);
                }
                fragment = diagnosticsTab;
                break;
        }
        if (fragment.isAdded()) {
            fragment.devicesLoaded(devices);
        }
        return fragment;
    }

    private void openAppSettings() {
        try {
            // Opens the system page for this app's own details, identified by a package: URI, with
            // request code 206; the new-task flag starts it in a separate task.
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.getPackageName()));
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(localIntent, 206);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            // Used when no activity can handle the details page, falling back to the general list
            // of installed apps.
            startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        }
    }

    /**
     * Shows a confirm dialog whose positive button, labelled with the settings string, leads to
     * the app's system settings page; any other result just closes it.
     */
    private void showSettingsDialog(int titleResId, int messageResId) {
        dismissConfirmDialog();
        confirmDialog = new ConfirmDialog(this, titleResId, messageResId, R.string.settings,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String tag) {
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            openAppSettings();
                        }
                    }
                });
        confirmDialog.show();
    }

    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        try {
            ((CalvaNorApp) getApplication()).ignoreAppStateEvents();
            ensureCameraHelper();
            // Request code 0 matches the requestCode check in onActivityResult; the returned path
            // is kept so the full-size image can be read back from it later.
            photoPath = cameraHelper.takePhoto(0);
        } catch (SecurityException ex) {
            // A SecurityException thrown while launching the camera is treated exactly like a
            // denied permission.
            OnPermissionDenied(permission, requestCode);
        }
    }

    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        // After a permanent denial the system no longer shows its prompt, so the user is offered a
        // route to the app settings instead.
        showSettingsDialog(R.string.permission_needed,
                R.string.camera_permission_denied_permanently);
    }

    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        showSettingsDialog(R.string.error_sorry,
                R.string.camera_permission_denied_for_pictures);
    }

    @Override
    public void OnShowRationale(String permission, int requestCode) {
        // Explains why the camera is needed; only the DONE result asks for the permission again,
        // with the same request code 0.
        new ErrorDialog(this,
                getString(R.string.camera_permission_rationale_title),
                getString(R.string.camera_permission_rationale),
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String tag) {
                        if (result == CalvaNorDialog.Result.DONE) {
                            permissionHelper.requestPermission(Manifest.permission.CAMERA, 0);
                        }
                    }
                }).show();
    }

    @Override
    public void aquireCameraPermission(final long deviceId) {
        // Stored before asking, because the permission result, camera result and upload callbacks
        // all arrive later and carry no device ID themselves.
        this.pendingDeviceId = deviceId;
        permissionHelper.requestPermission(Manifest.permission.CAMERA, 0);
    }

    @Override
    public String getWalletId() {
        return AccountManager.getInstance().getWalletForSession();
    }

    @Override
    public void connectForFirmwareUpdate(long deviceId) {
        // Firmware-only servicing passes no service config.
        deviceManager.connectForServicing(deviceId, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
    }

    @Override
    public void cancelService(long deviceId) {
        // Service info is cleared before the device is disconnected.
        deviceManager.clearServiceInfo();
        deviceManager.disconnect(deviceId);
    }

    @Override
    public String getCalvaNorAuthToken() {
        return AccountManager.getInstance().getCalvaNorAuthToken();
    }

    @Override
    public void reset(int reason) {
        clearProgressHeader();
        startScan();
    }

    @Override
    public void clearProgressHeader() {
        // Undoes updateProgressText: paging is unlocked, the progress header is hidden, and the
        // tab strip and action bar come back.
        viewPager.setPagingEnabled(true);
        progressHeader.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void updateProgressText(String title, boolean isBackIconVisible) {
        // Paging is locked while a progress header is shown, so swipes cannot move to another tab
        // mid-operation.
        viewPager.setPagingEnabled(false);
        progressHeaderTitle.setText(title);
        progressHeader.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        if (actionBar != null) {
            actionBar.hide();
        }
        progressHeaderLeftIcon.setVisibility(isBackIconVisible ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams layoutParams = progressHeader.getLayoutParams();
        // The header uses the dp55 dimension height when the back icon is shown and the dp100
        // dimension height when it is hidden.
        if (isBackIconVisible) {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.dp55);
        } else {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.dp100);
        }
        progressHeader.setLayoutParams(layoutParams);
    }

    @Override
    public void connectForCollection(long deviceId, boolean collectAll) {
        PRServiceConfig config = new PRServiceConfig();
        // collectAll becomes the config's collection flag; the service type is always
        // MOBILE_AND_CASH.
        config.setDoCollection(collectAll);
        deviceManager.connectForServicing(deviceId, PRServiceType.MOBILE_AND_CASH, config);
    }

    @Override
    public void uploadMachineImageForDevice(long deviceId, Bitmap bitmap) {
        // A null bitmap does nothing: no dialog is shown and no upload is made.
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressed at full JPEG quality into memory before being Base64-encoded for the
            // upload call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageBytes = stream.toByteArray();
            showProgressDialog();
            String encodedImage = null;
            try {
                encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // Base64.DEFAULT wraps its output with line breaks, so every CR/LF combination is
                // stripped to send one continuous string.
                encodedImage = encodedImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
            } catch (OutOfMemoryError oom) {
                dismissProgressDialog();
                new AlertDialog(this,
                        getApplicationContext().getString(R.string.dev_reg_image_upload_failed_low_memory),
                        getApplicationContext().getString(R.string.dialog_title_error)).show();
                return;
            }
            // The upload uses the deviceId argument, while both outcomes are reported to the
            // diagnostics tab under pendingDeviceId.
            CalvaNorSDK.INSTANCE.getApiManager().uploadImage(deviceId, null, encodedImage, new PRApiResultCallback<PRDeviceInfo>() {
                @Override
                public void onResponse(PRDeviceInfo result) {
                    dismissProgressDialog();
                    diagnosticsTab.onImageUpload(pendingDeviceId, result.getMachineImageUrl());
                }

                @Override
                public void onError(PRBaseResponse error) {
                    dismissProgressDialog();
                    int code = error.getStatusCode();
                    String reason = error.getReason();
                    // For status codes 3 and 101 the server's own reason text is shown; any other
                    // code gets the generic upload-failed message.
                    if (code == 3 || code == 101) {
                        new AlertDialog(MaintenanceActivity.this,
                                reason,
                                getApplicationContext().getString(R.string.dialog_title_error)).show();
                    } else {
                        new AlertDialog(MaintenanceActivity.this,
                                getApplicationContext().getString(R.string.dev_reg_image_upload_failed),
                                getApplicationContext().getString(R.string.dialog_title_error)).show();
                    }
                    // On failure the tab is still notified, with a null image URL.
                    diagnosticsTab.onImageUpload(pendingDeviceId, null);
                }
            });
        }
    }

    /**
     * Does nothing while the activity is finishing; an existing dialog is reused with its title
     * and message reset rather than replaced.
     */
    private void showProgressDialog() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = Utils.showProgressDialog(this, R.string.progress_processing,
                        R.string.progress_please_wait);
            } else {
                progressDialog.setTitle(R.string.progress_processing);
                progressDialog.setMessage(getResources().getString(R.string.progress_please_wait));
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        // Only request code 0, used by the camera launch, is handled here, and only on RESULT_OK;
        // a cancelled capture delivers nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The full-size file at photoPath is preferred; the "data" extra holds the
                // camera's small thumbnail and may be absent, in which case a null bitmap is
                // delivered.
                if (!TextUtils.isEmpty(photoPath)) {
                    bitmap = cameraHelper.buildBitMap(photoPath);
                } else if (data != null && data.getExtras() != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                deliverPhotoToTab(bitmap);
            }
        }
    }

    /**
     * Retries every 100 ms, with no limit, until the diagnostics tab exists and is attached, or
     * the screen is destroyed.
     */
    private void deliverPhotoToTab(final Bitmap bitmap) {
        // The retry loop stops here if the activity has been destroyed between posts.
        if (isDestroyed()) {
            return;
        }
        if (diagnosticsTab == null || !diagnosticsTab.isAdded()) {
            // A new main-thread Handler is made for each retry; these posts are not removed in
            // onDestroy and rely on the destroyed check above.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliverPhotoToTab(bitmap);
                }
            }, 100);
        } else {
            diagnosticsTab.onBitmap(pendingDeviceId, bitmap);
        }
    }

    /**
     * Creates the camera helper once; photoPath is cleared only at that point, so a later capture
     * reuses the existing helper.
     */
    private void ensureCameraHelper() {
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
            photoPath = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintanence);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Replaces the default action bar content with a custom layout holding the title, a
            // left icon and a right icon.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.layout_appcompat_actionbar);
            ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(R.string.maintenance);
            ImageView leftIcon = actionBar.getCustomView().findViewById(R.id.action_bar_left_icon);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ImageView rightIcon = actionBar.getCustomView().findViewById(R.id.action_bar_right_icon);
            // The right action-bar icon starts a new scan on demand.
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });
        }

        spinner = findViewById(R.id.spinner);
        progressBarHandler = new ProgressBarHandler(getApplicationContext(), spinner);

        progressHeader = findViewById(R.id.progress_header);
        progressHeaderTitle = findViewById(R.id.progress_header_title);
        progressHeaderLeftIcon = findViewById(R.id.progress_header_left_icon);

        progressHeaderLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon in the progress header restores the tabs and also closes the
                // diagnostics screen.
                clearProgressHeader();
                diagnosticsTab.closeDiagnosisScreen();
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab goes through getTabFragment, which pushes the stored device list
                // to that fragment if it is attached.
                getTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager = findViewById(R.id.tab_pager);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case TAB_COLLECTIONS:
                    default:
                        return getString(R.string.tab_title_collections);
                    case TAB_FIRMWARE:
                        return getString(R.string.tab_title_firmware);
                    case TAB_DIAGNOSTICS:
                        return getString(R.string.tab_title_diagnostics);
                }

            }

            @Override
            public int getCount() {
                // Must stay in step with the three TAB_ positions used by the switches in this
                // class.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                // Delegates to getTabFragment so the pager's fragments are the same instances held
                // in the tab fields.
                return getTabFragment(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        noMachinesLayout = findViewById(R.id.no_machines_found);
        TextView scanAgain = noMachinesLayout.findViewById(R.id.scan_again);
        scanAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // Bound to the main looper, so the scan restart always runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Each run calls startScan, which reposts this same runnable; this forms the restart loop
        // until onScanStopped removes it.
        scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        };
        // Permission outcomes arrive through the PermissionListener methods of this activity.
        permissionHelper = new PermissionHelper(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper interprets the grant results and calls one of the OnPermission callbacks.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onError(PRBaseResponse error) {
    }

    private void initDeviceManager() {
        // The listener is re-registered on every resume so SDK events come back to this activity;
        // the manager is fetched and the first scan started only once per activity instance.
        CalvaNorSDK.INSTANCE.setListener(this);
        if (deviceManager == null) {
            deviceManager = CalvaNorSDK.INSTANCE.getDeviceManager();
            startScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initDeviceManager();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending scan restart so that no scan begins after the activity is gone.
        handler.removeCallbacks(scanTimeoutRunnable);
        super.onDestroy();
    }

    private void startScan() {
        // Restart the scan periodically until it ends with results
        handler.removeCallbacks(scanTimeoutRunnable);
        // Posted before the scan begins: if no SCAN_ENDED arrives within SCAN_TIMEOUT_MS,
        // scanTimeoutRunnable calls this method again, which removes and reposts the timeout.
        handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS);

        setProgressVisible(true);
        // Paging stays locked and the spinner shown until showDevicesInTab delivers results.
        viewPager.setPagingEnabled(false);
        noMachinesLayout.setVisibility(View.GONE);

        deviceManager.startScan();
    }

    private void setProgressVisible(boolean show) {
        if (show) {
            progressBarHandler.show();
            spinner.setVisibility(View.VISIBLE);
        } else {
            progressBarHandler.hide();
            spinner.setVisibility(View.GONE);
        }
    }

    private void fetchOperatorDevices(final List<PRDevice> deviceList) {
        // Scan results are ignored while the SDK reports a service connection.
        if (CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
            return;
        }
        // Device IDs are sent as strings, and null entries in the scanned list are skipped.
        List<String> devicesIds = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            PRDevice device = deviceList.get(i);
            if (device != null) {
                devicesIds.add(String.valueOf(device.getDeviceId()));
            }
        }
        final String operatorId = AccountManager.getInstance().getChosenOperatorId();
        // With no IDs or no chosen operator, no request is made and nothing on screen changes.
        if (devicesIds.size() > 0) {
            if (!TextUtils.isEmpty(operatorId)) {
                CalvaNorSDK.INSTANCE.getApiManager().fetchDevices(devicesIds, new PRApiResultCallback<PRBatchDevicesInfo>() {
                    @Override
                    public void onResponse(PRBatchDevicesInfo result) {
                        Map<String, PRDeviceInfo> devices = result.getDevices();
                        List<PRDevice> deviceListForOperator = new ArrayList<>();
                        for (PRDevice device : deviceList) {
                            // The batch result is keyed by the string form of each device ID;
                            // devices missing from the map or belonging to another operator are
                            // dropped.
                            PRDeviceInfo info = devices.get(String.valueOf(device.getDeviceId()));
                            if (info != null) {
                                String deviceOperatorId = info.getOperatorId();
                                if (deviceOperatorId != null && deviceOperatorId.equals(operatorId)) {
                                    // The fetched info is attached to the device object itself
                                    // before it is kept.
                                    device.setDeviceInfo(info);
                                    deviceListForOperator.add(device);
                                }
                            }
                        }
                        setDevicesAndShow(deviceListForOperator);
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        // A failed lookup is treated as an empty result and leads to the
                        // no-machines view.
                        setDevicesAndShow(new ArrayList<PRDevice>());
                    }
                });
            }
        }
    }

    @Override
    public void onScanStopped(PRScanStopReason reason, List<PRDevice> devices) {
        // Only a normal end cancels the restart timer; a scan stopped for any other reason is left
        // for the timeout to restart.
        if (PRScanStopReason.SCAN_ENDED.equals(reason)) {
            handler.removeCallbacks(scanTimeoutRunnable);
            fetchOperatorDevices(devices);
        }
    }

    private void setDevicesAndShow(List<PRDevice> newDevices) {
        // Null or empty input shows the no-machines layout and keeps the previous devices list.
        if (newDevices == null || newDevices.size() == 0) {
            showNoMachines();
        } else {
            devices = newDevices;
            showDevicesInTab();
        }
    }

    /**
     * Retries every 100 ms, with no limit, until the current tab's fragment is attached, or the
     * screen is destroyed. Delivering devices before that would reach a fragment with no view.
     */
    private void showDevicesInTab() {
        // Stops the retry loop once the activity is destroyed.
        if (isDestroyed()) {
            return;
        }
        final int currentItem = viewPager.getCurrentItem();
        // getTabFragment also passes the devices to an attached fragment; the call below then
        // delivers them and ends the loading state.
        final BaseMaintenanceFragment fragment = getTabFragment(currentItem);
        if (fragment != null && fragment.isAdded()) {
            fragment.devicesLoaded(devices);
            // The spinner is hidden and paging unlocked only once a tab has actually received the
            // list.
            setProgressVisible(false);
            viewPager.setPagingEnabled(true);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDevicesInTab();
                }
            }, 100);
        }
    }

    private void showNoMachines() {
        // Only made visible here; the spinner is left as it was, and startScan hides this layout
        // again.
        noMachinesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState state) {
        // Connection-related SDK events go only to the visible tab, so a tab that is not shown
        // receives none of them.
        BaseMaintenanceFragment fragment = getCurrentTab();
        fragment.onPreConnectionNotification(deviceId, state);
    }

    @Override
    public void onBKConnectUpdated(String peripheral, String state) {
    }

    @Override
    public void onConnectionNotification(long deviceId, PRConnectionEvent event) {
        BaseMaintenanceFragment fragment = getCurrentTab();
        fragment.onConnectionNotification(deviceId, event);
    }

    @Override
    public void onLaundryConfigAck(long deviceId) {
    }

    @Override
    public void onWiFiConfigAck(long deviceId) {
    }

    @Override
    public void onServiceProgress(long deviceId, PRServiceType type, int code, int progress) {
        BaseMaintenanceFragment fragment = getCurrentTab();
        fragment.onServiceProgress(deviceId, type, code, progress);
    }

    @Override
    public void onServiceError(long deviceId, PRServiceError error, String message) {
        BaseMaintenanceFragment fragment = getCurrentTab();
        fragment.onServiceError(deviceId, error, message);
    }

    @Override
    public void onAllTransactionsUploaded(long deviceId) {
    }

    @Override
    public void onTransactionUploaded(long deviceId, String transactionID, String paymentHash, boolean isOfflineTransaction) {
    }

    @Override
    public void onDeviceInfoUpdate(long deviceId) {
    }

    @Override
    public Location getDeviceLocation() {
        return AccountManager.getInstance().getIdentifiedLocation();
    }
}
