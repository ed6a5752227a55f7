/*
 * Shows one device picked by ID from the launching intent, builds a branded action list and a lock
 * status panel, and drives lock and unlock through the SDK's device manager. A tap on the status
 * panel either starts a lock toggle or asks for a receipt scan. The toggle picks a credit option,
 * forces authorization and sets lockTogglePending. When the SDK reports the device READY with that
 * flag set, the activity connects for a transaction. On TRANSACTION_SUCCESSFUL it flips the cached
 * lock flag and redraws. State shared across these steps is deviceId, lockTogglePending and the
 * static CalvanorActivity.isReceiptScanned; onStart loads the device and onResume registers for
 * SDK callbacks and scans.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class DeviceTxnActivity
        extends CalvaNorBaseActivity
        implements PRListener,
        GooglePayManager.GooglePayListener,
        PermissionHelper.PermissionListener {

    /**
     * Intent extra key for the long device ID read by loadDeviceInfo; when the extra is absent the
     * default of -1 skips loading.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    /**
     * Request code used both for the camera permission request and for the scanner activity, so
     * both paths lead back into the receipt flow.
     */
    public static final int SCAN_RECEIPT = 4009;

    private BottomBar bottomBar;

    private TableLayout actionTable;
    private ImageView deviceImage;
    private TextView deviceTitle;

    private LinearLayout statusContainer;
    private ImageView statusImage;
    private TextView statusTitle;
    private TextView statusSubtitle;

    private PermissionHelper permissionHelper;
    private CameraHelper cameraHelper;

    /**
     * ID of the device this screen controls; every SDK lookup and every listener callback filter
     * compares against it. It stays 0 until loadDeviceInfo reads a non-negative extra.
     */
    private long deviceId;
    /**
     * Set once a toggle's credit hash is chosen and authorization is forced;
     * onPreConnectionNotification clears it as it starts the connection, so one toggle leads to
     * one connect.
     */
    private boolean lockTogglePending;

    /**
     * Appends one tappable row that passes action to onActionSelected. A positive drawableId puts
     * an icon at the row's end; 0 shows subtitle as bold gray end-aligned text instead, as the
     * model-number rows do with strings like "M18".
     */
    private void addActionRow(final String action, String title, String subtitle, int drawableId) {
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(tableRowParams);
        tr.setPadding(0, 24, 0, 24);
        tr.setBackgroundResource(R.drawable.dvc_txn_tr_border);
        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionSelected(action);
            }
        });

        TableRow.LayoutParams tvParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        TextView tv = new TextView(this);
        tv.setLayoutParams(tvParams);
        tv.setGravity(Gravity.LEFT);
        tv.setText(title);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(24, 0, 0, 0);
        tr.addView(tv);

        // Resource IDs are positive, so 0 serves as the "no icon" marker.
        if (drawableId > 0) {
            ImageView iv = new ImageView(this);
            iv.setPadding(0, 0, 24, 0);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setMinimumWidth(64);
            iv.setImageDrawable(getResources().getDrawable(drawableId));
            tr.addView(iv);
        } else {
            TableRow.LayoutParams tvParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            TextView tv1 = new TextView(this);
            tv1.setLayoutParams(tvParams1);
            tv1.setText(subtitle);
            tv1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            tv1.setTextColor(Color.GRAY);
            tv1.setTypeface(null, Typeface.BOLD);
            tv1.setPadding(0, 0, 24, 0);
            tr.addView(tv1);
        }

        actionTable.addView(tr);
    }

    /**
     * Chooses what a panel tap does from the device category, its cached lock flag and whether a
     * receipt was scanned. For a secure cabinet a toggle runs only while locked; otherwise the
     * user is told the door is open. For other devices, locked with no receipt yet asks for camera
     * permission so a receipt can be scanned; every other case toggles. Nothing happens if the
     * device or its info is unknown.
     */
    private void onStatusTapped() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getDeviceInfo() != null) {
            if (isSecureCabinet()) {
                if (device.isToolLocked()) {
                    requestLockToggle();
                } else {
                    new AlertDialog(
                            DeviceTxnActivity.this,
                            "Please unlock the door and try again",
                            "Door Unlocked"
                    ).show();
                }
            } else {
                if (device.isToolLocked()) {
                    // The receipt flag is static on CalvanorActivity, so a scan made once counts
                    // for any device shown later in the same process.
                    if (CalvanorActivity.isReceiptScanned) {
                        requestLockToggle();
                    } else {
                        requestCameraPermission();
                    }
                } else {
                    requestLockToggle();
                }
            }
        }
    }

    /**
     * Picks the word "unlock" when the device is locked and "lock" otherwise. It then scans the
     * credit options for an exact short-description match, sets that option's MD5 hash as the
     * credit hash, marks the toggle pending and forces authorization. If no option matches, only
     * the subtitle changes and nothing is left pending.
     */
    private void requestLockToggle() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getDeviceInfo() != null) {
            String credit = "unlock";
            if (!device.isToolLocked()) {
                credit = "lock";
            }
            statusSubtitle.setText("Authorizing...");
            // The old authorization is cleared before the new credit hash is set.
            device.clearAuthorization();
            List<PRCreditOption> options = device.getDeviceInfo().getCreditOptions();
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).getShortDescription() != null && options.get(i).getShortDescription().equals(credit)) {
                    device.setCreditHash(options.get(i).getMd5Hash());
                    lockTogglePending = true;
                    CalvaNorSDK.INSTANCE.getDeviceManager().forceAuthNow(device);
                }
            }
        }
    }

    private boolean isDriverDevice() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        // The category checks here are exact, case-sensitive string comparisons; a null device or
        // category gives false.
        if (device != null && device.getSubLevelCategory() != null && device.getSubLevelCategory().equals("Driver")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Substring match on the machine name; false when the device, its info or its name is null.
     */
    private boolean isMilwaukeeDevice() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getMachineName() != null && device.getDeviceInfo().getMachineName().contains("Milwaukee")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isSecureCabinet() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getTopLevelCategory() != null && device.getTopLevelCategory().equals("Secure Cabinet")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches a row tap by its action key. CALL plays a bundled audio asset once. PRODUCTS,
     * MANUAL and SUPPORT open LaunchUrlActivity with URL, title and bottom-bar extras; VIDEOS
     * opens a Custom Tab. The machine-name brand check picks the URL. Keys with no branch, such as
     * MODEL, do nothing, so model rows are display only.
     */
    private void onActionSelected(String action) {

        if (action.equals("CALL")) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                // Each tap creates a new player, and releasing it on completion frees its
                // resources once playback ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                AssetFileDescriptor descriptor = getAssets().openFd("shelf_announce.mp3");
                // The asset is read through its descriptor's offset and length because it sits
                // inside the packaged app file. The descriptor is closed in finally once the
                // source is set.
                try {
                    mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }

                mp.prepare();
                mp.setVolume(1f, 1f);
                mp.setLooping(false);
                mp.start();

            } catch (Exception e) {
                e.printStackTrace();
                if (mp != null) {
                    mp.release();
                }
            }

        } else if (action.equals("PRODUCTS")) {
            Intent intent = new Intent(DeviceTxnActivity.this, LaunchUrlActivity.class);
            intent.putExtra("EXPERIENCE_URL", "https://www.homedepot.com/b/Electrical/N-5yc1vZarcd");
            intent.putExtra("EXPERIENCE_TITLE", "Product Information");
            intent.putExtra("EXPERIENCE_SHOW_BB", true);
            startActivity(intent);

        } else if (action.equals("MANUAL")) {
            Intent intent = new Intent(this, LaunchUrlActivity.class);
            if (isMilwaukeeDevice()) {
                intent.putExtra("EXPERIENCE_URL", "https://www.milwaukeetool.com/3601-20#sp-specs");
            } else {
                intent.putExtra("EXPERIENCE_URL", "https://www.dewalt.com/product/dcw210b/20v-max-xr-5-brushless-cordless-variable-speed-random-orbital-sander-tool-only?tid=");
            }
            intent.putExtra("EXPERIENCE_TITLE", "Instruction Manual");
            intent.putExtra("EXPERIENCE_SHOW_BB", true);
            startActivity(intent);

        } else if (action.equals("SUPPORT")) {
            Intent intent = new Intent(this, LaunchUrlActivity.class);
            if (isMilwaukeeDevice()) {
                intent.putExtra("EXPERIENCE_URL", "https://www.milwaukeetool.com/Support");
            } else {
                intent.putExtra("EXPERIENCE_URL", "https://www.dewalt.com/support");
            }
            intent.putExtra("EXPERIENCE_TITLE", "Product Support");
            intent.putExtra("EXPERIENCE_SHOW_BB", true);
            startActivity(intent);

        } else if (action.equals("VIDEOS")) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (isMilwaukeeDevice()) {
                customTabsIntent.launchUrl(this, Uri.parse("https://www.youtube.com/@MilwaukeeTool"));
            } else {
                customTabsIntent.launchUrl(this, Uri.parse("https://www.youtube.com/watch?v=1EFcTS2Hg4E"));
            }
        }
    }

    /**
     * Opens ScannerActivity for a result with the instruction text and the show_receipt flag;
     * onActivityResult matches the result by SCAN_RECEIPT. Without a camera a toast is shown
     * instead.
     */
    private void startReceiptScan() {
        if (cameraHelper.hasCamera()) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("scan_instruction", getResources().getString(R.string.dev_reg_scan_receipt));
            intent.putExtra("show_receipt", true);
            ((CalvaNorApp) getApplication()).ignoreAppStateEvents();
            startActivityForResult(intent, SCAN_RECEIPT);
        } else {
            Utils.showNormalToast(getApplicationContext(), getResources().getString(R.string.no_cam_found));
        }
    }

    /**
     * A missing ID gives -1, which skips loading. If the device manager has no device or device
     * info for the ID, the activity finishes. Otherwise it loads the thumbnail and cleans the
     * title. It then rebuilds the action table in one of three layouts: brand match first, then
     * secure cabinet, then default. Last it draws the status panel.
     */
    private void loadDeviceInfo() {
        Intent intent = getIntent();
        long id = intent.getLongExtra(DEVICE_ID, -1);
        if (id > -1) {
            deviceId = id;
            PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(id);
            if (device == null || device.getDeviceInfo() == null) {
                finish();
                return;
            }

            String thumbnailUrl = device.getDeviceInfo().getThumbnailUrl();
            // An empty URL is passed as null because Picasso rejects an empty path string, while a
            // null one just shows the placeholder.
            Picasso.with(this).load(TextUtils.isEmpty(thumbnailUrl) ? null : thumbnailUrl).placeholder(R.drawable.calvanor_logo_only).into(deviceImage);

            String deviceName = device.getDeviceInfo().getMachineName() == null ? "" : device.getDeviceInfo().getMachineName();
            // The three replace calls strip listed spellings of a brand prefix. No trim follows,
            // so a name that started with the prefix keeps its leading space.
            deviceName = deviceName.replace("DeWALT", "");
            deviceName = deviceName.replace("DeWalt", "");
            deviceName = deviceName.replace("DEWALT", "");
            deviceTitle.setText(deviceName);

            // Old rows are cleared first so a repeated load never doubles the list.
            actionTable.removeAllViews();
            // Branch order decides the layout: a device whose machine name passes the brand check
            // gets that layout even if its category is "Secure Cabinet".
            if (isMilwaukeeDevice()) {
                setCustomActionBarColor("#DB011C", false);
                setCustomActionBarImage(R.drawable.milwaukee);
                deviceTitle.setBackgroundColor(Color.parseColor("#DB011C"));
                deviceTitle.setTextColor(Color.WHITE);

                addActionRow("MODEL", "Model Number", "M18", 0);
                addActionRow("MANUAL", "Instruction Manual", "", R.drawable.device_txn_web);
                addActionRow("VIDEOS", "How to use?", "", R.drawable.device_txn_videos);
                addActionRow("SUPPORT", "Product Support", "", R.drawable.device_txn_help);

            } else if (isSecureCabinet()) {
                setCustomActionBarColor("#0071dc", false);
                setCustomActionBarImage(R.drawable.walmart);
                deviceTitle.setBackgroundColor(Color.parseColor("#0071dc"));
                deviceTitle.setTextColor(Color.WHITE);
                addActionRow("CALL", "Call an agent", "", R.drawable.device_txn_call);
                addActionRow("PRODUCTS", "Product Information", "", R.drawable.device_txn_web);

            } else {
                setCustomActionBarColor("#febd17", true);
                deviceTitle.setBackgroundColor(Color.parseColor("#febd17"));
                setCustomActionBarImage(R.drawable.dewalt_black);
                deviceTitle.setTextColor(Color.BLACK);

                // The default layout shows one of two fixed model strings, chosen by whether the
                // sub-level category is exactly "Driver".
                if (isDriverDevice()) {
                    addActionRow("MODEL", "Model Number", "DCF809", 0);

                } else {
                    addActionRow("MODEL", "Model Number", "DCW210", 0);
                }

                addActionRow("MANUAL", "Instruction Manual", "", R.drawable.device_txn_web);
                addActionRow("VIDEOS", "How to use?", "", R.drawable.device_txn_videos);
                addActionRow("SUPPORT", "Product Support", "", R.drawable.device_txn_help);
            }

            refreshStatusView();
        }

        // Consume the extra so the device is loaded only once
        intent.removeExtra(DEVICE_ID);
    }

    /**
     * Shows an ErrorDialog with the standard error title; listener may be null, as showError
     * passes.
     */
    private void showErrorDialog(String error, CalvaNorDialog.CalvaNorDialogListener listener) {
        CalvaNorDialog dialog =
                new ErrorDialog(
                        this,
                        getString(R.string.dialog_title_error),
                        error,
                        listener);
        dialog.show();
    }

    /**
     * The activity registers as the SDK listener before scanning so scan and connection callbacks
     * reach it. This runs from onResume, so the listener is set again on every resume.
     */
    private void registerListenerAndScan() {
        CalvaNorSDK.INSTANCE.setListener(this);
        startScanIfReady();
    }

    /**
     * Returns without scanning or asking for anything if BLE is off, if BLUETOOTH_SCAN is denied
     * on API 31 or later, if the app is not in the foreground, or if fine location is not granted.
     * onScanStopped calls this again after each ended cycle, so scanning resumes once all
     * conditions hold.
     */
    private void startScanIfReady() {
        if (!BluetoothStateHandler.isBleEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        if (Helper.isAppInForeground(this) && permissionHelper.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            CalvaNorSDK.INSTANCE.getDeviceManager().startScan();
        }
    }

    /**
     * Derives the title, subtitle, icon and background. The defaults are the red locked state. A
     * locked secure cabinet keeps them; an unlocked one turns black with "Door Unlocked". Another
     * locked device reads "Tap to unlock your tool" after a receipt scan and "Not Activated"
     * before one. An unlocked one turns black with "Unlocked".
     */
    private void refreshStatusView() {
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getDeviceInfo() != null) {
            int drawable = R.drawable.rounded_dvc_red;
            int icon = R.drawable.tool_locked;
            String txn_subtitle = "Tap to unlock the shelf";
            String txn_title = "Locked";
            if (isSecureCabinet()) {
                if (device.isToolLocked()) {
                } else {
                    drawable = R.drawable.rounded_dvc_black;
                    icon = R.drawable.tool_unlocked;
                    txn_subtitle = "Please close the door";
                    txn_title = "Door Unlocked";
                }
            } else {
                if (device.isToolLocked()) {
                    if (CalvanorActivity.isReceiptScanned) {
                        txn_subtitle = "Tap to unlock your tool";
                    } else {
                        txn_title = "Not Activated";
                        txn_subtitle = "Tap to scan your receipt";
                    }
                } else {
                    // Seeing the tool unlocked marks the receipt as scanned. After it is locked
                    // again, a tap unlocks it directly instead of asking for a scan.
                    CalvanorActivity.isReceiptScanned = true;
                    drawable = R.drawable.rounded_dvc_black;
                    icon = R.drawable.tool_unlocked;
                    txn_subtitle = "Tap to lock your tool";
                    txn_title = "Unlocked";
                }
            }

            statusTitle.setText(txn_title);
            statusSubtitle.setText(txn_subtitle);
            statusImage.setImageDrawable(getDrawable(icon));
            statusContainer.setBackground(getDrawable(drawable));
        }
    }

    @Override
    public void onAllTransactionsUploaded(long id) {
        // not used
    }

    @Override
    public void onBKConnectUpdated(String name, String pass) {
        // not used
    }

    /**
     * Only events for deviceId are handled. CONNECTION_SUCCESS words the subtitle from the lock
     * flag as it stands before the transaction. TRANSACTION_SUCCESSFUL inverts the cached flag
     * locally and redraws, without re-reading lock state from the device.
     */
    @Override
    public void onConnectionNotification(long id, PRConnectionEvent event) {
        if (id == deviceId) {
            PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
            if (event == PRConnectionEvent.CONNECTION_SUCCESS) {
                if (device != null && device.isToolLocked()) {
                    statusSubtitle.setText("Unlocking...");
                } else {
                    statusSubtitle.setText("Locking...");
                }
            }
            if (event == PRConnectionEvent.TRANSACTION_SUCCESSFUL) {
                // For example a device cached as locked (true) becomes false, and the redraw shows
                // "Unlocked" with "Tap to lock your tool".
                device.setToolLocked(!device.isToolLocked());
                refreshStatusView();
            }
        }
    }

    @Override
    public void onDeviceInfoUpdate(long id) {
        // not used
    }

    @Override
    public void onError(PRBaseResponse response) {
        // not used
    }

    /**
     * Closes the progress dialog, then hands amount, source and reference to the bottom bar to
     * fund the wallet; paymentMethod is not passed on.
     */
    @Override
    public void onGooglePayTokenRecieved(String amount, int from, int paymentMethod, JSONObject reference) {
        dismissProgressDialog();
        bottomBar.fundUsingGooglePlay(amount, from, reference);
    }

    @Override
    public void onLaundryConfigAck(long id) {
        // not used
    }

    /**
     * READY is the trigger: with a toggle pending the device is connected for a transaction,
     * otherwise the panel is just redrawn. The flag is cleared before connecting, so later READY
     * notices only refresh.
     */
    @Override
    public void onPreConnectionNotification(long id, PRPreConnectionState state) {
        if (id == deviceId) {
            PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
            if (state == PRPreConnectionState.READY) {
                if (lockTogglePending) {
                    lockTogglePending = false;
                    statusSubtitle.setText("Connecting...");
                    CalvaNorSDK.INSTANCE.getDeviceManager().connectForTransaction(id);
                } else {
                    refreshStatusView();
                }
            }
            Log.d("onPreConnectionNotification", state+" > "+device.isToolLocked());
        }
    }

    /**
     * Restarts scanning when a scan cycle ends, subject to the same readiness checks. A scan
     * cancelled for a connection is not restarted, or the new cycle would take over the link's
     * status.
     */
    @Override
    public void onScanStopped(PRScanStopReason reason, List<PRDevice> devices) {
        if (reason == PRScanStopReason.SCAN_ENDED) {
            startScanIfReady();
        }
    }

    @Override
    public void onServiceError(long id, PRServiceError error, String message) {
        // not used
    }

    @Override
    public void onServiceProgress(long id, PRServiceType serviceType, int progress, int max) {
        // not used
    }

    @Override
    public void onTransactionUploaded(long id, String txnId, String partnerUserId, boolean isUpperMachine) {
        // not used
    }

    @Override
    public void onWiFiConfigAck(long id) {
    }

    /**
     * A granted camera permission goes straight to the receipt scanner; grants for other
     * permissions are ignored.
     */
    @Override
    public void OnPermissionGranted(String permissionName, int requestCode) {
        if (Manifest.permission.CAMERA.equals(permissionName)) {
            startReceiptScan();
        }
    }

    /**
     * The helper reports the outcome through the OnPermission callbacks below, using SCAN_RECEIPT
     * as the request code.
     */
    private void requestCameraPermission() {
        permissionHelper.requestPermission(Manifest.permission.CAMERA, SCAN_RECEIPT);
    }

    @Override
    public void OnNeverAskAgain(String permissionName, int requestCode) {
        Log.d("PERMISSION", "NEVER_ASK");
    }

    /**
     * Explains why the camera is needed. Only a DONE dismissal requests the permission again,
     * passing false as the third argument; any other result leaves it unrequested.
     */
    @Override
    public void OnShowRationale(final String permissionName, final int requestCode) {
        new ErrorDialog(
                this,
                getString(R.string.camera_permission_rationale_title),
                getString(R.string.camera_permission_rationale),
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String token) {
                        if (result == CalvaNorDialog.Result.DONE) {
                            permissionHelper.requestPermission(permissionName, requestCode, false);
                        }
                    }
                }).show();
    }

    @Override
    public void OnPermissionDenied(String permissionName, int requestCode) {
        Log.d("PERMISSION", "DENIED");
    }

    /**
     * Results are forwarded to permissionHelper, which turns them into the OnPermissionGranted,
     * OnShowRationale, OnNeverAskAgain or OnPermissionDenied calls.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Payment results go to GooglePayManager, which reports back through onGooglePayTokenRecieved.
     * A successful scan that returns data sets the receipt flag and replays the panel tap, which
     * toggles the lock if the device is still locked. A cancelled scan does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE) {
            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
        if (resultCode == RESULT_OK && requestCode == SCAN_RECEIPT && data != null) {
            CalvanorActivity.isReceiptScanned = true;
            onStatusTapped();
        }
    }

    /**
     * Wires the bottom bar, the permission helper, the views and the panel's click handler, and
     * registers for "FUNDS_UPDATE". The device itself is loaded later in onStart, once these views
     * exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_txn);
        setCustomActionBarTitle("");

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setAllowCurrencyChange(false);
        bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {

            @Override
            public void onBottomBarOpenStatusChange(boolean isOpen) {
            }

            @Override
            public void onNewUserButtonClicked() {
                // not used
            }

            @Override
            public void onSignInButtonClicked() {
                // not used
            }

            @Override
            public void onWalletChange(String currency) {
                // not used
            }
        });

        // The currency is set only when both a user and a default currency are present.
        if (AccountManager.getInstance().getUser() != null && AccountManager.getInstance().getUser().getDefaultCurrency() != null) {
            bottomBar.updateCurrency(AccountManager.getInstance().getUser().getDefaultCurrency());
        }

        permissionHelper = new PermissionHelper(this, this);

        actionTable = findViewById(R.id.dvc_txn_table);
        deviceImage = findViewById(R.id.device_txn_image);
        deviceTitle = findViewById(R.id.device_txn_title);

        statusContainer = findViewById(R.id.dvc_status_container);
        statusImage = findViewById(R.id.device_status_image);
        statusTitle = findViewById(R.id.device_status_title);
        statusSubtitle = findViewById(R.id.device_status_subtitle);
        statusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatusTapped();
            }
        });

        registerReciever(Collections.singletonList("FUNDS_UPDATE"));
    }

    /**
     * The camera helper is created once and kept. After the suspension check the activity
     * registers as SDK listener and tries to scan.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
        }

        AccountManager.getInstance().checkUserSuspension(this);
        registerListenerAndScan();
    }

    /**
     * onStart runs before onResume, so the panel is drawn before SDK callbacks arrive. Since the
     * ID extra is removed after the first load, later starts, such as returning from the scanner,
     * keep the views as they are.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadDeviceInfo();
    }

    /**
     * This and the next two overrides answer from AccountManager's session state: identified
     * location, auth token and session wallet ID.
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

    private void showError(String error) {
        showErrorDialog(error, null);
    }
}
