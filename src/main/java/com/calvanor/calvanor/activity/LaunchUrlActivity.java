/*
 * Hosts web content in a WebView and connects that page to native features of the app and the
 * device SDK. onCreate reads the launch extras, sets the title, configures both web views, and
 * then loads one of three things: a launch URL fetched from the server, an explicit experience
 * URL, or the URL of a stored user experience. Page scripts call WebAppInterface.postMessage with
 * JSON, which hops onto the main thread and reaches onJSMethod, a dispatcher keyed on the method
 * name. Replies and SDK device events go back through sendDataToJS as calls to
 * window.onNativeData. Permission-gated steps are resumed by the PermissionHelper callbacks, with
 * pendingRequestCode and filePathCallback carrying state from the request to its outcome.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRGetLaunchUrl;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRLaunchUrlMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives permission outcomes through the PermissionHelper.PermissionListener callbacks
 * (OnPermissionGranted and its siblings) and device events from the SDK through the PRListener
 * overrides. It registers itself as the SDK listener in onResume.
 */
public class LaunchUrlActivity extends CalvaNorBaseActivity implements PermissionHelper.PermissionListener, PRListener {
    /**
     * Used both as the camera permission request code and as the chooser's activity request code,
     * so OnPermissionGranted and onActivityResult can tell a page file upload from a barcode scan.
     */
    public static final int REQUEST_SELECT_FILE = 4001;
    /**
     * The five SCAN_* codes serve as the permission request code and as the ScannerActivity
     * request code, and onActivityResult handles all five in the same way.
     */
    public static final int SCAN_DEVICEID_AND_PIN = 4002;
    public static final int SCAN_MACHINE_ID = 4003;
    public static final int SCAN_MACHINE_POSITION = 4004;
    public static final int SCAN_SPID = 4005;
    public static final int SCAN_QR = 4006;
    /**
     * Request codes passed to startActivityForResult for the app-details and location settings
     * screens.
     */
    private static final int LAUNCH_UNUSED_CODE_A = 4004;
    private static final int LAUNCH_UNUSED_CODE_B = 4005;
    /**
     * Checked in OnPermissionGranted to start the location flow. Both the USER_LOC_NEEDED
     * experience and the page's requestLocationPermissions message use this code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 8;
    private WebViewClient webViewClient;
    /**
     * Read from the LAUNCH_TYPE extra. It picks the title, the server launch URL and bottom-bar
     * visibility. The switchToRegistraionFlow message can replace it later.
     */
    private String launchType;
    /**
     * Sent as launch metadata for any launch type other than chatbot when present.
     */
    private String scanData;
    /**
     * Matched against the user's experience ids in loadExperience.
     */
    private String experienceId;
    /**
     * The chatbot's opening message. loadLaunchUrl replaces null with an empty string before
     * sending it.
     */
    private String userMessage;
    private boolean showBottomBar;
    private PermissionHelper permissionHelper;
    /**
     * Set by requestCameraforBarCodeScan before the permission request. startScanner reads it
     * after the grant to choose the instruction text and the result code.
     */
    private int pendingRequestCode;
    private WebView mainWebView;
    private WebView popupWebView;
    private CameraHelper cameraHelper;
    private LocationHelper locationHelper;
    /**
     * The WebView's pending upload callback, held from onShowFileChooser until onActivityResult or
     * a camera denial answers it. It is cleared after each answer so it is never used twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Consumed by the first openFileChooser call, which nulls it after building the page's own
     * picker intent.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    private Handler handler;
    private LinearLayout noLocationPermissionLayout;
    /**
     * Reset whenever onResume creates a new CameraHelper.
     */
    private String cameraUriCache;
    /**
     * Method name of the most recent page message, set just before dispatch. sendDataToJS(String)
     * tags plain-string replies with it.
     */
    private String jsMethodName = null;
    /**
     * Params of the most recent page message, echoed back with string replies next to
     * jsMethodName.
     */
    private String jsParams = null;
    private BottomBar bottomBar;
    private CustomUrlHelper customUrlHelper;
    /**
     * Set by the page's onSectionChanged message. Zero means Back leaves at once, and any other
     * value makes Back ask for confirmation first.
     */
    private long currentSectionId;

    /**
     * Tracks only the settings-prompt dialog, so dismissDialog can close the old one before
     * showPermissionDialog shows a new one.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Replaces any open permission dialog with one whose confirm button reads Settings. Only a
     * DONE result opens the app's details screen, where the user can grant a permission that can
     * no longer be requested from the app.
     */
    private void showPermissionDialog(int title, int body) {
        dismissDialog();

        confirmDialog = new ConfirmDialog(this, title, body, R.string.settings, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String editText) {
                if (result.equals(CalvaNorDialog.Result.DONE)) {
                    openAppSettings(LAUNCH_UNUSED_CODE_A);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Walks the signed-in user's experiences for the one whose id equals experienceId. It sets the
     * bar title from that entry and loads its URL. With no user, no list or no match, the web view
     * is left as it is.
     */
    private void loadExperience() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user == null) return;
        List<PRLocalContent> experiences = user.getExperiences();

        if (experiences == null) return;
        // The loop has no break, so every entry whose id matches is handled in turn.
        for (int i = 0; i < experiences.size(); i++) {
            if (experiences.get(i).getId().equals(experienceId)) {
                PRLocalContent content = experiences.get(i);

                if (content != null) {
                    setCustomActionBarTitle(content.getName());

                    String url = content.getUrl();
                    if (url != null) {
                        // This marker means the experience needs the device location. Location
                        // permission is requested instead, and OnPermissionGranted later reloads
                        // the user and calls this method again.
                        if (url.equals("USER_LOC_NEEDED")) {
                            permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE, false);
                            return;
                        }
                    }

                    // Reached for any URL other than the location marker.
                    mainWebView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Runs after camera permission is granted for a scan. A device-and-PIN scan gets its own
     * instruction plus the show_blukey flag, a QR scan gets the select prompt, and every other
     * code gets the general instruction.
     */
    private void startScanner() {
        if (cameraHelper.hasCamera()) {
            Intent i = new Intent(this, ScannerActivity.class);
            if (pendingRequestCode == SCAN_DEVICEID_AND_PIN) {
                i.putExtra("scan_instruction", getResources().getString(R.string.dev_reg_scan_instruction));
                i.putExtra("show_blukey", true);
            } else {
                if (pendingRequestCode == SCAN_QR) {
                    i.putExtra("scan_instruction", getResources().getString(R.string.action_show_scan_to_select));
                } else {
                    i.putExtra("scan_instruction", getResources().getString(R.string.dev_reg_scan_instruction_general));
                }
            }
            ((CalvaNorApp) getApplication()).ignoreAppStateEvents();
            startActivityForResult(i, pendingRequestCode);
        } else {
            Utils.showNormalToast(getApplicationContext(), getResources().getString(R.string.no_cam_found));
        }
    }

    /**
     * Reports Bluetooth readiness to the page, checking in a fixed order. Missing location
     * permission gives DENIED/LOC. On Android 12 and later, missing BLUETOOTH_SCAN gives
     * DENIED/BLE. Otherwise the adapter state gives ON or OFF with no type. For example, with both
     * permissions held and Bluetooth off, the page gets
     * {"method":"bleStateChanged","result":"OFF"}.
     */
    private void sendBluetoothState(String method) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", method);
            if (!permissionHelper.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                data.put("result", "DENIED");
                data.put("type", "LOC");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionHelper.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                    data.put("result", "DENIED");
                    data.put("type", "BLE");
                } else {
                    if (!BluetoothStateHandler.isBleEnabled()) {
                        data.put("result", "OFF");
                    } else {
                        data.put("result", "ON");
                    }
                }
            }
            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    // Offers the page's file picker and the camera in one chooser
    private void openFileChooser() {
        // Gathers up to two intents: the page's own picker from fileChooserParams and the camera
        // capture intent from CameraHelper.
        ArrayList<Intent> intentList = new ArrayList<Intent>();

        if (fileChooserParams != null) {
            intentList.add(fileChooserParams.createIntent());
            fileChooserParams = null;
        }

        Intent takePhotoIntent = cameraHelper.getTakePhotoIntent();
        if (takePhotoIntent != null) {
            intentList.add(takePhotoIntent);
        }

        if (intentList.size() > 0) {
            // The last intent in the list becomes the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS. With both present, the camera is the main target and the file
            // picker is offered alongside it. With neither present, nothing is started.
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    getString(R.string.pick_image_intent_text));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
        }
    }

    /**
     * Restarts an SDK scan only when all conditions hold: Bluetooth is on, BLUETOOTH_SCAN is
     * granted on Android 12 and later, the app is in the foreground, and fine location is granted.
     * onScanStopped calls this, so scanning keeps going while those conditions hold.
     */
    private void startBleScan() {
        if (!BluetoothStateHandler.isBleEnabled()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        if (!Helper.isAppInForeground(this)) return;

        if (permissionHelper.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            CalvaNorSDK.INSTANCE.getDeviceManager().startScan();
        }
    }

    /**
     * Stores the scan kind first, because the grant can arrive later in OnPermissionGranted, after
     * a rationale dialog, and startScanner reads it there.
     */
    private void requestCameraforBarCodeScan(int requestCode) {
        pendingRequestCode = requestCode;
        permissionHelper.requestPermission(Manifest.permission.CAMERA, requestCode);
    }

    private void dismissDialog() {
        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Asks the server for the URL of the current launchType and loads it into the main web view. A
     * progress dialog covers the request, and both callbacks dismiss it. Chatbot launches send
     * login details and the user's message, other launches send scanData when present, and
     * otherwise the metadata is null.
     */
    private void loadLaunchUrl() {
        if (launchType == null) return;
        String operatorId = AccountManager.getInstance().getChosenOperatorId();
        showDefaultProgress();

        PRLaunchUrlMetadata metadata = null;
        if (launchType.equals("chatbot")) {
            //get user type
            String userType = "Unknown Method";

            String loginType = Utils.getSharedPrefString(this, "last_logged_in_type");

            // Maps the stored login type to a display name. For example, "EMAIL" becomes "Email"
            // and "gplus" becomes "Google". Any value not listed keeps "Unknown Method".
            switch (loginType) {
                case "fb":
                    userType = "Facebook";
                    break;
                case "gplus":
                    userType = "Google";
                    break;
                case "EMAIL":
                    userType = "Email";
                    break;
                case "apple":
                    userType = "Apple";
                    break;
                case "PHONE":
                    userType = "Phone";
                    break;
            }

            // Phone number or e-mail address, depending on the login type
            String loginId = "";

            // Only Phone and Email logins supply an identifier, read from the verified phone or
            // the last email preference. Every other type, and an empty stored value, sends an
            // empty string.
            if (userType.equals("Phone")) {
                loginId = Utils.getSharedPrefString(this, "payr_verified_phone_from_poll");
                if (Utils.isEmpty(loginId)) {
                    loginId = "";
                }
            } else {
                if (userType.equals("Email")) {
                    loginId = Utils.getSharedPrefString(this, "payr_last_logged_email");
                    if (Utils.isEmpty(loginId)) {
                        loginId = "";
                    }
                }
            }

            if (userMessage == null) userMessage = "";

            metadata = new PRLaunchUrlMetadata(userType, loginId, "", userMessage);
        } else if (scanData != null) {
            metadata = new PRLaunchUrlMetadata("", "", scanData, "");
        }

        // On success the returned URL replaces the main page. On failure an error dialog shows the
        // server's reason, and the page is left as it was.
        CalvaNorSDK.INSTANCE.getApiManager().getLaunchUrl(launchType, operatorId, metadata, new PRApiResultCallback<PRGetLaunchUrl>() {
            @Override
            public void onResponse(PRGetLaunchUrl prGetLaunchUrl) {
                dismissProgressDialog();

                String url = prGetLaunchUrl.getUrl();

                mainWebView.loadUrl(url);
            }

            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                dismissProgressDialog();

                new ErrorDialog(LaunchUrlActivity.this, prBaseResponse.getReason(), null).show();
            }
        });
    }

    /**
     * Opens the system location settings screen.
     */
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, LAUNCH_UNUSED_CODE_B);
    }

    /**
     * Targets this app's own details page through a package: URI, where the user can change its
     * permissions.
     */
    private void openAppSettings(int code) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, code);
    }

    /**
     * Handles only the camera permission; other permissions are ignored here. If the request came
     * from a page upload, the pending callback is answered with null so the page's file input is
     * not left waiting, and the picker state is cleared.
     */
    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            showPermissionDialog(R.string.permission_needed, R.string.camera_permission_denied_permanently);
            if (requestCode == REQUEST_SELECT_FILE && filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                fileChooserParams = null;
            }
        }
    }

    /**
     * A camera denial shows a Settings prompt and cancels any pending upload, the same way as
     * OnNeverAskAgain. A location denial replaces the main page with the bundled no_location HTML,
     * loaded without a base URL.
     */
    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            showPermissionDialog(R.string.error_sorry, R.string.camera_permission_denied_for_scanning);
            if (requestCode == REQUEST_SELECT_FILE && filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                fileChooserParams = null;
            }
        }
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            String html = Utils.readFile(getResources().openRawResource(R.raw.no_location));
            mainWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * A camera grant resumes what asked for it: the upload chooser for REQUEST_SELECT_FILE, or the
     * barcode scanner for a SCAN_* code.
     */
    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            if (requestCode == REQUEST_SELECT_FILE) {
                openFileChooser();
            } else {
                startScanner();
            }
        }
        // On location grant the page is blanked and one location fix is requested. The fix is
        // stored on AccountManager and the user is reloaded, then loadExperience runs again. A
        // null location or a reload error ends the flow with the blank page still showing.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            mainWebView.loadUrl("about:blank");
            if (locationHelper == null) locationHelper = new LocationHelper(this);

            locationHelper.requestLocationUpdate(new LocationHelper.LocationHelperListener() {
                @Override
                public void onLocationIdentified(Location location) {
                    if (location != null) {
                        AccountManager.getInstance().setIdentifiedLocation(location);

                        AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                            @Override
                            public void onResponse(PRUser prUser) {
                                loadExperience();
                            }

                            @Override
                            public void onError(PRBaseResponse prBaseResponse) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Explains why location or camera access is needed. Only a DONE result asks again, passing
     * false as the third argument to requestPermission. Rationales for other permissions show
     * nothing.
     */
    @Override
    public void OnShowRationale(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            new ErrorDialog(this,
                    getString(R.string.location_permission_dev_reg_rationale_title),
                    getString(R.string.location_permission_dev_reg_rationale),
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String editText) {
                            if (result == CalvaNorDialog.Result.DONE) {
                                permissionHelper.requestPermission(permission, requestCode, false);
                            }
                        }
                    }
            ).show();
        } else {
            if (Manifest.permission.CAMERA.equals(permission)) {
                new ErrorDialog(this,
                        getString(R.string.camera_permission_rationale_title),
                        getString(R.string.camera_permission_rationale),
                        new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String editText) {
                                if (result == CalvaNorDialog.Result.DONE) {
                                    permissionHelper.requestPermission(permission, requestCode, false);
                                }
                            }
                        }
                ).show();
            }
        }
    }

    /**
     * Scan results are passed on only when the result is OK, the code is one of the five scan
     * codes and data is present. Empty scans send nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == SCAN_DEVICEID_AND_PIN ||
                    requestCode == SCAN_MACHINE_ID ||
                    requestCode == SCAN_MACHINE_POSITION ||
                    requestCode == SCAN_SPID ||
                    requestCode == SCAN_QR)
                    && data != null) {

                String scannedData = data.getStringExtra("ScannerActivity.scannedData");
                if (!TextUtils.isEmpty(scannedData)) {
                    // Sent through the string overload, so the reply is tagged with jsMethodName
                    // and jsParams. These are normally those of the page's showScanner message,
                    // unless another message arrived in between.
                    sendDataToJS(scannedData);
                }
            }
        }

        // Every return while a callback is pending answers it exactly once, then clears it. An
        // intent with data is parsed by the platform. An OK result without data falls back to the
        // photo file CameraHelper prepared, as after a camera capture. Anything else, including a
        // cancel, answers null.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (filePathCallback == null) return;
            Uri[] results = null;

            if (data != null) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } else if (resultCode == Activity.RESULT_OK && cameraHelper.absoluteFileUri != null) {
                results = new Uri[]{cameraHelper.absoluteFileUri};
            }

            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Forwarded to the page as EventBKAllTransactionsUploaded with the device id. JSON errors are
     * swallowed.
     */
    @Override
    public void onAllTransactionsUploaded(long deviceId) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventBKAllTransactionsUploaded");
            data.put("deviceId", deviceId);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    /**
     * Passes a BK connect node update to the page as EventBKCUpdate, carrying the node address and
     * its value.
     */
    @Override
    public void onBKConnectUpdated(String key, String value) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventBKCUpdate");
            data.put("nodeAddr", key);
            data.put("value", value);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    /**
     * With no section recorded, Back leaves at once with the slide-out animation. Otherwise the
     * user must confirm leaving, and only DONE finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentSectionId == 0) {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return;
        }

        new ConfirmDialog(this, R.string.dialog_alert_title,
                R.string.dev_flow_cancel_message,
                R.string.dialog_yes,
                R.string.no, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                if (result.equals(CalvaNorDialog.Result.DONE)) {
                    // Qualified super is needed inside the anonymous listener to reach the
                    // activity's own back handling.
                    LaunchUrlActivity.super.onBackPressed();
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
        }).show();
    }

    /**
     * Only three events reach the page: CONNECTION_SUCCESS as EventBKAuthDone,
     * FIRMWARE_UPDATE_ENDED as EventFWUpdateComplete and DISCONNECTED as EventBKDidDisconnect,
     * each with the device id. Every other event is only logged.
     */
    @Override
    public void onConnectionNotification(long deviceId, PRConnectionEvent prConnectionEvent) {
        Log.d("LaunchUrl:onConnectionNotification", deviceId + prConnectionEvent.toString());

        if (prConnectionEvent == PRConnectionEvent.CONNECTION_SUCCESS) {
            try {
                JSONObject data = new JSONObject();

                data.put("method", "EventBKAuthDone");
                data.put("deviceId", deviceId);

                sendDataToJS(data);
            } catch (Exception e) {
            }
        }

        if (prConnectionEvent == PRConnectionEvent.FIRMWARE_UPDATE_ENDED) {
            try {
                JSONObject data = new JSONObject();

                data.put("method", "EventFWUpdateComplete");
                data.put("deviceId", deviceId);

                sendDataToJS(data);
            } catch (Exception e) {
            }
        }

        if (prConnectionEvent == PRConnectionEvent.DISCONNECTED) {
            try {
                JSONObject data = new JSONObject();

                data.put("method", "EventBKDidDisconnect");
                data.put("deviceId", deviceId);

                sendDataToJS(data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_website);

        Intent i = getIntent();

        // All launch parameters arrive as intent extras. Each one is optional, and
        // EXPERIENCE_SHOW_BB defaults to false.
        launchType = i.getStringExtra("LAUNCH_TYPE");
        scanData = i.getStringExtra("SCAN_DATA");
        experienceId = i.getStringExtra("EXPERIENCE_ID");
        showBottomBar = i.getBooleanExtra("EXPERIENCE_SHOW_BB", false);
        userMessage = i.getStringExtra("USER_MSG");

        // Sets the bar title from launchType. Any non-null type not listed gets the refer-a-friend
        // title, and a null type leaves the title unchanged.
        if (launchType != null) {
            if (launchType.equals("register_device")) setActionBarTitle(R.string.register_device);
            else if (launchType.equals("edit_device")) setActionBarTitle(R.string.edit_device);
            else if (launchType.equals("sales_dashboard"))
                setActionBarTitle(R.string.sales_dashboard_title);
            else if (launchType.equals("view_rooms")) setActionBarTitle(R.string.menu_my_rooms);
            else if (launchType.equals("chatbot")) setActionBarTitle(R.string.menu_chatbot);
            else if (launchType.equals("insights")) setActionBarTitle(R.string.menu_insights);
            else if (launchType.equals("remote_pay")) setActionBarTitle(R.string.menu_remote_pay);
            else if (launchType.equals("pr_circle")) setActionBarTitle(R.string.menu_circle);
            else if (launchType.equals("host_immi")) setActionBarTitle(R.string.menu_hvc);
            else setActionBarTitle(R.string.refer_a_friend);
        }

        permissionHelper = new PermissionHelper(this, this);

        noLocationPermissionLayout = findViewById(R.id.discover_tab_no_location_permission);
        mainWebView = findViewById(R.id.web_view);

        //Init popup WebView
        popupWebView = findViewById(R.id.web_view_popup);

        customUrlHelper = new CustomUrlHelper(this, null);

        // One client instance serves both web views, so each callback compares the view against
        // popupWebView to tell them apart.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                boolean isPopupWebView = (view == popupWebView);

                // When the popup reaches a URL that Utils marks as a flow completion, control
                // returns to the main view. The popup is blanked so the old page does not show the
                // next time it opens. Popup pages never run the main view's handling below.
                if (isPopupWebView) {
                    if (Utils.isFlowCompletionUrl(url)) {
                        mainWebView.setVisibility(View.VISIBLE);
                        popupWebView.setVisibility(View.GONE);
                        popupWebView.loadUrl("about:blank");
                    }
                    return;
                }

                url.startsWith("http");
            }

            // Whether to continue past a certificate error is decided by
            // Utils.shouldProceedWithSslError. The load continues only when it returns true and is
            // cancelled otherwise.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (Utils.shouldProceedWithSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            // Routes each navigation in order: app custom URLs to CustomUrlHelper, mailto links to
            // the email composer, the two listed hosts to a Custom Tab, popup-eligible URLs from
            // the main view to the popup, and everything else back into the same view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (customUrlHelper.isCalvaNorUrl(url)) {
                    customUrlHelper.parseCustomUrl(url, false);
                    customUrlHelper.handleCustomUrl();
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // Splits off the recipient and query by hand. For example,
                    // "mailto:x?subject=Hi%20there&body=ok" gives email "x", subject "Hi there"
                    // and body "ok". Pairs without an "=" value are skipped, and keys other than
                    // subject and body are ignored.
                    String urlString = url.split(":")[1];
                    String urlStringsa[] = urlString.split("\\?");
                    String email = urlStringsa[0];
                    String subject = "";
                    String body = "";

                    if (urlStringsa.length > 1) {
                        String composeVars[] = urlStringsa[1].split("&");
                        for (int e = 0; e < composeVars.length; e++) {
                            String contentVars[] = composeVars[e].split("=");
                            if (contentVars.length < 2) continue;
                            if (contentVars[0].equals("body")) body = Uri.decode(contentVars[1]);
                            if (contentVars[0].equals("subject"))
                                subject = Uri.decode(contentVars[1]);
                        }
                    }

                    EmailHelper.sendEmail(LaunchUrlActivity.this, email, subject, body, null);
                    return true;
                } else if (url.startsWith("https://jackpocket.com") ||
                        url.startsWith("https://support.jackpocket.com")) {
                    // These hosts open in a Custom Tab instead of either web view.
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(LaunchUrlActivity.this, Uri.parse(url));
                    return true;
                }

                boolean isPopupWebView = (view == popupWebView);

                // Only the main view can hand off to the popup, so a popup page never opens a
                // second popup.
                if (!isPopupWebView && Utils.shouldOpenInPopupWebView(url)) {
                    // Load the URL in the popup WebView
                    mainWebView.setVisibility(View.GONE);
                    // The popup gets a plain Object as its script interface. That object has no
                    // @JavascriptInterface methods, so popup pages cannot post messages to
                    // onJSMethod.
                    Utils.prepareWebView(popupWebView, new Object(), webViewClient);
                    popupWebView.loadUrl(url);

                    return true;
                }

                view.loadUrl(url);
                return false;
            }
        };

        // Only the main view exposes WebAppInterface to page scripts.
        Utils.prepareWebView(mainWebView, new WebAppInterface(this), webViewClient);

        mainWebView.setWebChromeClient(new WebChromeClient() {

            // Returning true tells the WebView the alert is handled here. The page's alert stays
            // blocked until any dismissal of the dialog confirms it.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new ErrorDialog(mainWebView.getContext(), url, message, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result dismissResult, String value) {
                        result.confirm();
                    }
                }).show();
                return true;
            }

            // Maps the dialog to the page's confirm(): DONE returns true to the script, and any
            // other result returns false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                new ConfirmDialog(LaunchUrlActivity.this, R.string.confirm, message, R.string.dialog_yes, R.string.no,
                        new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                                if (result.equals(CalvaNorDialog.Result.DONE)) {
                                    jsResult.confirm();
                                } else {
                                    jsResult.cancel();
                                }
                            }
                        }).show();
                return true;
            }

            // Stores the upload callback and parameters, then asks for camera permission. The
            // chooser opens only from OnPermissionGranted, and a denial answers null. Returning
            // true means this activity now owns the callback.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                LaunchUrlActivity.this.filePathCallback = filePathCallback;
                LaunchUrlActivity.this.fileChooserParams = fileChooserParams;
                permissionHelper.requestPermission(Manifest.permission.CAMERA, REQUEST_SELECT_FILE);
                return true;
            }

            // Allows every origin to use geolocation, for this request only, without remembering
            // the choice.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });

        // Starts the server request for the launch URL, which is then loaded asynchronously in
        // loadLaunchUrl's callback.
        if (launchType != null) loadLaunchUrl();

        // Created on the main thread, so the runnables posted by WebAppInterface.postMessage run
        // on the main thread.
        handler = new Handler();

        bottomBar = findViewById(R.id.bottom_bar);

        // Chatbot launches and experiences opened with EXPERIENCE_SHOW_BB show the bottom bar. Its
        // sign-up and sign-in buttons open the matching panel, and a wallet change closes the
        // funding dialog.
        if ((launchType != null && launchType.equals("chatbot")) || showBottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {
                @Override
                public void onBottomBarOpenStatusChange(boolean isOpen) {
                    Log.d("onBottomBarOpenStatusChange", "isOpen=" + isOpen);
                }

                @Override
                public void onNewUserButtonClicked() {
                    bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP);
                }

                @Override
                public void onSignInButtonClicked() {
                    bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN);
                }

                @Override
                public void onWalletChange(String method) {
                    bottomBar.hideFundingBarDialog();
                }
            });
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // An explicit EXPERIENCE_URL wins over experienceId. The stored experience is looked up
        // only when no URL extra was given.
        String url = i.getStringExtra("EXPERIENCE_URL");
        String title = i.getStringExtra("EXPERIENCE_TITLE");

        if (url != null) {
            mainWebView.loadUrl(url);
            setCustomActionBarTitle(title);
        } else if (experienceId != null) {
            loadExperience();
        }
    }

    /**
     * Dispatches page requests through a chain of independent ifs on the method name. Handlers
     * that call Long.valueOf(params) throw NumberFormatException on null or non-numeric params,
     * and the caller's runnable catches and drops it. Most replies are JSON tagged with the method
     * name. The device queries instead reply with a plain string through sendDataToJS(String).
     */
    public void onJSMethod(String method, String params, JSONObject data) {
        if (method == null) return;

        // Each params value maps to one scan kind. Unknown values, or null params, start nothing.
        if (method.equals("showScanner") && params != null) {
            if (params.equals("serial")) {
                requestCameraforBarCodeScan(SCAN_DEVICEID_AND_PIN);
            }
            if (params.equals("machine")) {
                requestCameraforBarCodeScan(SCAN_MACHINE_ID);
            }
            if (params.equals("position")) {
                requestCameraforBarCodeScan(SCAN_MACHINE_POSITION);
            }
            if (params.equals("spid")) {
                requestCameraforBarCodeScan(SCAN_SPID);
            }
            if (params.equals("qrcode")) {
                requestCameraforBarCodeScan(SCAN_QR);
            }
        }

        // Refreshes the SDK device state and resets its BK connect maps.
        if (method.equals("refreshAll")) {
            CalvaNorSDK.INSTANCE.getDeviceManager().refresh(true);
            CalvaNorSDK.INSTANCE.getDeviceManager().resetBKConnectMaps();
        }

        if (method.equals("getDeviceFWInfo")) {
            long deviceId = Long.valueOf(params);
            PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
            if (prDevice == null || prDevice.getDeviceInfo() == null) {
                sendDataToJS("");
                return;
            }
            // A target version of zero falls back to the assigned version. For device 42 with
            // firmware 7, target 0 and assigned 9, the page receives "42;7;9". An unknown device
            // or missing info replies with an empty string.
            int targetVersion = prDevice.getDeviceInfo().getTargetVersion();
            if (targetVersion == 0) {
                targetVersion = prDevice.getDeviceInfo().getAssignedVersion();
            }
            String result = prDevice.getDeviceId() + ";" + prDevice.getDeviceInfo().getFirmwareVersion() + ";" + targetVersion;
            sendDataToJS(result);
        }

        if (method.equals("getBasePriceForDevice")) {
            long deviceId = Long.valueOf(params);
            PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
            if (prDevice == null || prDevice.getDeviceInfo() == null) {
                sendDataToJS("");
                return;
            }
            String price = "";
            String cycleTime = "";

            // Scans the pricing options for a washer or dryer vend amount. When several match, the
            // last one wins. With none, price and cycle time stay empty, giving for example
            // "42;;".
            List<PRCreditOption> creditOptionList = prDevice.getDeviceInfo().getPricingOptions();

            if (creditOptionList != null) {
                for (int i = 0; i < creditOptionList.size(); i++) {
                    PRCreditOption creditOption = creditOptionList.get(i);

                    if (creditOption.getShortDescription() != null &&
                            (creditOption.getShortDescription().equals("washer_vend_amount") ||
                                    creditOption.getShortDescription().equals("dryer_vend_amount"))) {
                        price = creditOption.getPrice() + "";
                        cycleTime = creditOption.getCycleTime() + "";
                    }
                }
            }

            String result = prDevice.getDeviceId() + ";" + price + ";" + cycleTime;
            sendDataToJS(result);
        }

        if (method.equals("refreshDeviceInfo")) {
            long deviceId = Long.valueOf(params);
            PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
            if (prDevice == null || prDevice.getDeviceInfo() == null) {
                sendDataToJS("");
                return;
            }

            // Forces an SDK auth for a known device. Results come back through the SDK listener
            // callbacks, and only a missing device gets an immediate empty reply.
            CalvaNorSDK.INSTANCE.getDeviceManager().forceAuthNow(prDevice);
        }

        // Replies EventBKAuthAccepted with the device id straight away and makes no SDK call.
        if (method.equals("getMaintenanceAuth")) {
            long deviceId = 0;

            deviceId = Long.valueOf(params);

            try {
                JSONObject dataForJS = new JSONObject();

                dataForJS.put("method", "EventBKAuthAccepted");
                dataForJS.put("deviceId", deviceId);

                sendDataToJS(dataForJS);
            } catch (Exception e) {
            }
        }

        // params is a JSON object that needs deviceId, wifiName and wifiPass. If any of them is
        // missing or malformed, the handler returns and nothing is sent to the device. Success is
        // reported later through onWiFiConfigAck.
        if (method.equals("submitWiFiConfig")) {
            String wifiName = "";
            String wifiPass = "";
            long deviceId = 0;

            try {
                JSONObject jsonObject = new JSONObject(params);
                deviceId = jsonObject.getLong("deviceId");
                wifiName = jsonObject.getString("wifiName");
                wifiPass = jsonObject.getString("wifiPass");
            } catch (Exception e) {
                return;
            }

            CalvaNorSDK.INSTANCE.getDeviceManager().connectForWiFiSetup(deviceId, wifiName, wifiPass);
        }

        // params is a JSON object with deviceId, and a parse failure abandons the request.
        if (method.equals("connectForTransaction")) {
            long deviceId = 0;

            try {
                JSONObject jsonObject = new JSONObject(params);
                deviceId = jsonObject.getLong("deviceId");
            } catch (Exception e) {
                return;
            }

            CalvaNorSDK.INSTANCE.getDeviceManager().connectForTransaction(deviceId);
        }

        // params is a JSON object with deviceId. The pricing transfer is started with false as the
        // flag.
        if (method.equals("submitPricingToDevice")) {
            long deviceId = 0;
            try {
                JSONObject jsonObject = new JSONObject(params);
                deviceId = jsonObject.getLong("deviceId");
            } catch (Exception e) {
            }

            CalvaNorSDK.INSTANCE.getDeviceManager().initiatePricingTransfer(deviceId, false);
        }

        // Same params shape as submitPricingToDevice. Here the SDK's connectForPricingTransfer is
        // called with true as the flag.
        if (method.equals("getPricingFromDevice")) {
            long deviceId = 0;
            try {
                JSONObject jsonObject = new JSONObject(params);
                deviceId = jsonObject.getLong("deviceId");
            } catch (Exception e) {
            }

            CalvaNorSDK.INSTANCE.getDeviceManager().connectForPricingTransfer(deviceId, true);
        }

        // params is a bare device id. Progress arrives in onServiceProgress, and completion or
        // failure arrives in onConnectionNotification or onServiceError.
        if (method.equals("startFWUpdate")) {
            long deviceId = 0;

            deviceId = Long.valueOf(params);


            CalvaNorSDK.INSTANCE.getDeviceManager().connectForServicing(deviceId, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
        }

        if (method.equals("disconnectBK")) {
            long deviceId;

            deviceId = Long.valueOf(params);
            CalvaNorSDK.INSTANCE.getDeviceManager().cancelConnection(deviceId);
        }

        // Records the page's section so onBackPressed knows whether to confirm before leaving.
        if (method.equals("onSectionChanged")) {
            currentSectionId = Long.valueOf(params);
        }

        // Returns the session wallet from AccountManager.
        if (method.equals("getCurrentWallet")) {
            try {
                JSONObject json = new JSONObject();
                json.put("method", "getCurrentWallet");

                json.put("result", AccountManager.getInstance().getWalletForSession());

                sendDataToJS(json);
            } catch (Exception e) {
            }
        }

        // Shares LOCATION_PERMISSION_REQUEST_CODE with the experience flow, so a grant here also
        // runs the blank-page, locate and reload path in OnPermissionGranted.
        if (method.equals("requestLocationPermissions")) {
            requestLocationPermission();
        }

        if (method.equals("hasFPFDevices")) {
            try {
                JSONObject json = new JSONObject();
                json.put("method", "hasFPFDevices");

                // Result is whatever Utils.isFPFPossible reports for this context.
                json.put("result", Utils.isFPFPossible(mainWebView.getContext()));

                sendDataToJS(json);
            } catch (Exception e) {
            }
        }

        // Copies five fields of each BK connect entry into a JSON array. org.json drops a key
        // whose value is null, so fields missing from an entry are simply absent.
        if (method.equals("getBKConnects")) {
            try {
                ArrayList<HashMap<String, String>> bkConnectList = CalvaNorSDK.INSTANCE.getDeviceManager().getBKConnects();
                JSONArray bkConnectsJSONArray = new JSONArray();

                for (int k = 0; k < bkConnectList.size(); k++) {
                    HashMap<String, String> bk = bkConnectList.get(k);

                    JSONObject j = new JSONObject();

                    j.put("name", bk.get("name"));
                    j.put("deviceId", bk.get("deviceId"));
                    j.put("status", bk.get("status"));
                    j.put("macAddr", bk.get("macAddr"));
                    j.put("rssi", bk.get("rssi"));

                    bkConnectsJSONArray.put(j);
                }

                JSONObject json = new JSONObject();
                json.put("method", "getBKConnects");
                json.put("result", bkConnectsJSONArray);

                sendDataToJS(json);
            } catch (Exception e) {
            }
        }

        // params carries nodeAddr and nodeData. If either is missing, nothing is sent.
        if (method.equals("sendDataToBKConnect")) {
            try {
                JSONObject jsonObject = new JSONObject(params);

                CalvaNorSDK.INSTANCE.getDeviceManager().sendDataToBKConnect(
                        jsonObject.getString("nodeAddr"), jsonObject.getString("nodeData"));
            } catch (Exception e) {
            }
        }

        // Clears the page, switches the launch type to register_device and fetches that flow's
        // URL. Because the type is not chatbot, any scanData from the launch intent goes with the
        // request.
        if (method.equals("switchToRegistraionFlow")) {
            mainWebView.loadUrl("about:blank");

            launchType = "register_device";
            setActionBarTitle(R.string.register_device);
            loadLaunchUrl();
        }

        if (method.equals("setScreenTitle")) {
            setCustomActionBarTitle(params);
        }

        // params is a JSON object with text. Empty or missing text shares nothing. Otherwise a
        // system share chooser opens without a title.
        if (method.equals("shareText")) {
            String text = "";

            try {
                JSONObject jsonObject = new JSONObject(params);
                text = jsonObject.getString("text");
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(text)) return;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, null));
        }

        // params is a JSON object with url. The URL is handed to whatever app handles ACTION_VIEW
        // for it, and an empty value opens nothing.
        if (method.equals("launchBrowser")) {
            String url = "";

            try {
                JSONObject jsonObject = new JSONObject(params);
                url = jsonObject.getString("url");
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(url)) return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        if (method.equals("refreshUserData")) {
            // Both callbacks are empty, so any effect comes from AccountManager's reload itself.
            AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                }

                @Override
                public void onError(PRBaseResponse prBaseResponse) {
                }
            });
        }

        if (method.equals("CONTACT_SUPPORT")) {
            try {
                // params is a JSON array of lines. JSONArray.join quotes each string, so the quote
                // characters are removed afterwards. For example, ["a","b"] becomes "a"<br/>"b"
                // and then a<br/>b. Quotes inside the text are removed as well.
                JSONArray jsonArray = new JSONArray(params);
                params = jsonArray.join("<br/>");
                String parts[] = params.split("\"");
                params = String.join("", parts);
                EmailHelper.sendEmail(this, "support@company.example",
                        "CB01: Chatbot Support",
                        params, null);
            } catch (Exception e) {
            }
        }

        if (method.equals("localChatbotOperation") && params != null) {
            // "LOCAL_URL" is nine characters, so substring(10) also skips one separator. For
            // example, "LOCAL_URL:x" passes "x" to CustomUrlHelper.
            if (params.startsWith("LOCAL_URL")) {
                String url = params.substring(10);
                customUrlHelper.parseCustomUrl(url, false);
                customUrlHelper.handleCustomUrl();
            }

            if (params.startsWith("LOCAL_EMAIL")) {
                // Colon-separated fields give the recipient and subject, so "LOCAL_EMAIL:x:Help"
                // mails x with subject Help. The body comes from the message's own "body" array,
                // joined and unquoted like CONTACT_SUPPORT, and stays empty if that array is
                // missing.
                String parts[] = params.split(":");
                String detail = "";
                try {
                    detail = data.getJSONArray("body").join("<br/>");

                    String bits[] = detail.split("\"");
                    detail = String.join("", bits);
                } catch (Exception e) {
                }

                EmailHelper.sendEmail(this,
                        parts.length > 1 ? parts[1] : "",
                        parts.length > 2 ? parts[2] : "",
                        detail, null);
            }

            if (params.startsWith("LOCAL_PHONE")) {
                String parts[] = params.split(":");
                String number = parts.length > 1 ? parts[1] : "";
                // Opens the dialer with the number after the first colon. ACTION_DIAL only fills
                // in the number and does not place the call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(dialIntent);
            }

            if (params.equals("LOCAL_SIGN_UP") || params.startsWith("LOCAL_LOGIN")) {
                // A signed-in, non-guest user cannot start sign-up or login. The DONE button just
                // closes the dialog, while any other result, including the log-out button, signs
                // out and refreshes the bar. The request is not resumed afterwards.
                if (!AccountManager.getInstance().isGuestSession()) {
                    new ConfirmDialog(this, R.string.dialog_account_error,
                            R.string.chatbot_account_logout,
                            R.string.dialog_ok,
                            R.string.log_me_out, new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                            if (!result.equals(CalvaNorDialog.Result.DONE)) {
                                AccountManager.getInstance().signOut("chatbot_alert");
                                bottomBar.updateUI();
                            }
                        }
                    }).show();
                    return;
                }

                // LOCAL_SIGN_UP opens the sign-up panel. Each LOCAL_LOGIN_* variant picks its
                // login method, and any other LOCAL_LOGIN value opens the login panel with null.
                if (params.equals("LOCAL_SIGN_UP")) {
                    bottomBar.openBottomBar(BottomBarType.BOTTOM_BAR_SHOW_TYPE_SIGNUP);
                } else {
                    if (params.equals("LOCAL_LOGIN_EMAIL")) {
                        bottomBar.showLogin("EMAIL");
                    } else {
                        if (params.equals("LOCAL_LOGIN_PHONE")) {
                            bottomBar.showLogin("PHONE");
                        } else {
                            if (params.equals("LOCAL_LOGIN_GOOGLE")) {
                                bottomBar.showLogin("gplus");
                            } else {
                                if (params.equals("LOCAL_LOGIN_FACEBOOK")) {
                                    bottomBar.showLogin("fb");
                                } else {
                                    if (params.equals("LOCAL_LOGIN_APPLE")) {
                                        bottomBar.showLogin("apple");
                                    } else {
                                        bottomBar.showLogin(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (method.equals("getAllBluKeys")) {
            try {
                // Builds an object keyed by the device id as text. Each entry always has id and
                // rssi, and adds name, position and category levels when the device info and
                // category are present.
                JSONObject object = new JSONObject();

                List<PRDevice> devices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

                for (int i = 0; i < devices.size(); i++) {
                    PRDevice device = devices.get(i);

                    JSONObject bluKey = new JSONObject();

                    bluKey.put("id", device.getDeviceId());
                    bluKey.put("rssi", device.getRssi());

                    if (device.getDeviceInfo() != null) {
                        bluKey.put("name", device.getDeviceInfo().getMachineName());
                        bluKey.put("position", device.getDeviceInfo().getMachinePosition());

                        if (device.getDeviceInfo().getDeviceCategory() != null) {
                            bluKey.put("topLevel", device.getDeviceInfo().getDeviceCategory().getCategory());
                            bluKey.put("subLevel", device.getDeviceInfo().getDeviceCategory().getSubCategory());
                        }
                    }

                    object.put(String.valueOf(device.getDeviceId()), bluKey);
                }

                JSONObject dataObject = new JSONObject();
                dataObject.put("method", "getAllBluKeys");
                dataObject.put("result", object);
                sendDataToJS(dataObject);
            } catch (Exception e) {
            }
        }

        if (method.equals("getBluKeyCount")) {
            try {
                JSONObject dataObject = new JSONObject();
                dataObject.put("method", "getBluKeyCount");
                // Reports the SDK's device count.
                dataObject.put("result", CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount());
                sendDataToJS(dataObject);
            } catch (Exception e) {
            }
        }

        if (method.equals("getBluetoothInfo")) {
            sendBluetoothState("getBluetoothInfo");
        }
    }

    /**
     * Forwards a laundry configuration acknowledgement as EventBKLaundryConfigSuccess.
     */
    @Override
    public void onLaundryConfigAck(long deviceId) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventBKLaundryConfigSuccess");
            data.put("deviceId", deviceId);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState prPreConnectionState) {
        Log.d("LaunchUrl:onPreConnectionNotification", "" + deviceId + prPreConnectionState.toString());

        // All eight listed states, success and failure alike, are reported to the page as
        // EventBKAuthed. Other pre-connection states are only logged.
        if (prPreConnectionState == PRPreConnectionState.READY ||
                prPreConnectionState == PRPreConnectionState.IN_USE ||
                prPreConnectionState == PRPreConnectionState.DEVICE_NOT_CONFIGURED ||
                prPreConnectionState == PRPreConnectionState.LOW_BALANCE ||
                prPreConnectionState == PRPreConnectionState.OFFER_ALREADY_USED ||
                prPreConnectionState == PRPreConnectionState.DEVICE_AUTH_ERROR ||
                prPreConnectionState == PRPreConnectionState.AUTHORIZATION_MISMATCH ||
                prPreConnectionState == PRPreConnectionState.AUTHORIZATION_FAILED) {
            try {
                JSONObject data = new JSONObject();

                data.put("method", "EventBKAuthed");
                data.put("deviceId", deviceId);

                sendDataToJS(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forwards a refresh press to the page as EventRefreshData.
     */
    @Override
    public void onRefreshPressed() {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventRefreshData");

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionHelper, which calls back into OnPermissionGranted,
        // OnPermissionDenied or OnNeverAskAgain.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so this activity receives SDK events while it is in front.
        CalvaNorSDK.INSTANCE.setListener(this);

        // Created once, on the first resume. openFileChooser and onActivityResult depend on it.
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
            cameraUriCache = null;
        }

        // Sends the current permission and Bluetooth state on every resume, so the page sees any
        // change made while the app was away, such as in settings.
        sendBluetoothState("bleStateChanged");
    }

    @Override
    public void onServiceError(long deviceId, PRServiceError prServiceError, String body) {
        // Every service error goes to the page as EventFWServiceError, with the SDK's body text as
        // the reason.
        Log.d("LaunchUrl:onServiceError", "" + deviceId + ":" + prServiceError.toString());
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventFWServiceError");
            data.put("reason", body);
            data.put("deviceId", deviceId);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceProgress(long deviceId, PRServiceType prServiceType, int done, int total) {
        Log.d("LaunchUrl:onServiceProgress", "" + deviceId + ":" + prServiceType + "," + done + ";" + total);
        // Only firmware-update progress is forwarded, as a fraction from 0 to 1. For example, 30
        // done of 120 gives 0.25. With total 0 the division yields NaN or infinity, JSONObject
        // rejects it, and the exception is swallowed, so nothing is sent.
        if (prServiceType == PRServiceType.FIRMWARE_UPDATE_ONLY) {
            double progress = ((double) done) / total;

            try {
                JSONObject data = new JSONObject();

                data.put("method", "EventFWProgressUpdate");
                data.put("progress", progress);

                sendDataToJS(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only the device id reaches the page. The batch and transaction ids and the dummy flag are
     * not sent.
     */
    @Override
    public void onTransactionUploaded(long deviceId, String batchTxnId, String txnId, boolean isDummy) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventBKTransactionsACKSubmitted");
            data.put("deviceId", deviceId);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUserUpdated(PRUser prUser) {
        super.onUserUpdated(prUser);
        try {
            // Refreshes the bottom bar, then tells the page the user changed. userType carries the
            // guest flag as a boolean, true for a guest session.
            bottomBar.updateUI();

            JSONObject data = new JSONObject();

            data.put("method", "EventUserChanged");
            data.put("userType", AccountManager.getInstance().isGuestSession());

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    /**
     * Forwards a Wi-Fi configuration acknowledgement as EventBKWiFiSuccess.
     */
    @Override
    public void onWiFiConfigAck(long deviceId) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", "EventBKWiFiSuccess");
            data.put("deviceId", deviceId);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps a plain-string reply with the last message's method and params. For example, after a
     * getDeviceFWInfo message with params "42", the page gets
     * {"method":"getDeviceFWInfo","params":"42","result":"42;7;9"}. Before any message arrives,
     * both tags are null and org.json omits them.
     */
    public void sendDataToJS(String result) {
        try {
            JSONObject data = new JSONObject();

            data.put("method", jsMethodName);
            data.put("params", jsParams);
            data.put("result", result);

            sendDataToJS(data);
        } catch (Exception e) {
        }
    }

    /**
     * Every message to the page goes through this method. The page's onNativeData receives JSON
     * text as a string and has to parse it itself. Any failure is swallowed, so the page gets
     * nothing in that case.
     */
    public void sendDataToJS(JSONObject jsonObject) {
        try {
            String data = jsonObject.toString();

            // Pass the JSON text as a properly escaped JavaScript string literal
            String js = "window.onNativeData(" + JSONObject.quote(data) + ")";
            Log.d("OneUI:Sending", data);

            mainWebView.evaluateJavascript(js, null);
        } catch (Exception e) {
        }
    }

    private void requestLocationPermission() {
        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE, false);
    }


    /**
     * Supplies the location stored by the location flow, read from AccountManager.
     */
    @Override
    public Location getDeviceLocation() {
        return AccountManager.getInstance().getIdentifiedLocation();
    }

    /**
     * Supplies the session token from AccountManager.
     */
    @Override
    public String getCalvaNorAuthToken() {
        return AccountManager.getInstance().getCalvaNorAuthToken();
    }

    /**
     * Supplies the session wallet, the same value the getCurrentWallet reply carries.
     */
    @Override
    public String getWalletId() {
        return AccountManager.getInstance().getWalletForSession();
    }

    @Override
    public boolean needsRefreshButton() {
        // True only for the view_rooms and host_immi launch types.
        return launchType != null && (launchType.equals("view_rooms") || launchType.equals("host_immi"));
    }

    @Override
    public void onDeviceInfoUpdate(long deviceId) {
        Log.d("LaunchUrl:onDeviceInfoUpdate", "do");
    }

    @Override
    public void onError(PRBaseResponse prBaseResponse) {
        Log.d("LaunchUrl:onError", prBaseResponse.toString());
    }

    /**
     * Restarts scanning whenever the SDK stops a scan, subject to startBleScan's checks. The stop
     * reason and device list are not used.
     */
    @Override
    public void onScanStopped(PRScanStopReason prScanStopReason, List<PRDevice> list) {
        startBleScan();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class WebAppInterface {
        LaunchUrlActivity activity;

        WebAppInterface(LaunchUrlActivity a) {
            activity = a;
        }

        @JavascriptInterface
        public void postMessage(final String data) {
            String method = null;
            String params = null;
            JSONObject jsonObject = null;

            try {
                // Expects a JSON object with method and params. Android's getString turns a
                // non-string value into text, so a numeric params of 42 becomes "42". If params is
                // missing, method is already set and the message is still dispatched with null
                // params. Text that is not JSON, or has no method, is dropped.
                jsonObject = new JSONObject(data);
                method = jsonObject.getString("method");
                params = jsonObject.getString("params");
            } catch (Exception e) {
            }

            if (method == null) return;

            Log.d("OneUI:Received", data);

            final String m = method;
            final String p = params;
            final JSONObject jObj = jsonObject;

            // Runs 10 ms later on the main thread. The tags are set before dispatch so replies
            // name this message. NumberFormatException from the numeric handlers is caught here;
            // other exceptions are not.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jsMethodName = m;
                    jsParams = p;
                    try {
                        activity.onJSMethod(m, p, jObj);
                    } catch (NumberFormatException e) {
                    }
                }
            }, 10);
        }
    }
}
