/*
 * Backs the operator view of one machine card. It shows the machine's name, location, firmware
 * versions and image, lets the operator rename the machine, start a collection or transaction
 * upload, run a firmware-only update, and see the latest collections. Service callbacks
 * (updateServiceProgress, onServiceError, setStatus) arrive from outside and drive the UI through
 * shared flags: firmwareUpdateMode, fwUpdateRequired, rebootPending, serviceActive and
 * firstProgress. These flags decide whether text and progress go to the firmware tile or to the
 * collection tile. Each flow first calls resetProgressViews, then marks the service active and
 * asks interactionListener to connect; cancelling disconnects and flips the back tile away. A
 * one-second countdown restarts the collection flow after the reboot wait that setStatus reports.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.CollectionsListAdapter;
import com.calvanor.calvanor.dialogs.BagIdDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.FlipAnimation;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.core.PRServiceInfo;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PROperator;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MachineBackOperatorLayout extends MachineBackLayout {
    /**
     * Action code passed to requestCameraPermission by the associate-SPID button;
     * IMAGE_ACTION_CODE is the code both device image controls pass instead.
     */
    private static final String SPID_ACTION_CODE = "3";
    private static final String IMAGE_ACTION_CODE = "5";

    /**
     * True only while a firmware-only service started from the update button is running. connectBk
     * and resetProgressState clear it. While set, status text, failures and progress go to the
     * firmware tile instead of the collection tile.
     */
    private boolean firmwareUpdateMode;
    /**
     * Set by status case 15 when a firmware update runs inside a collection service. While true,
     * updateServiceProgress shows a percentage on the collection bar, and SERVICE_FAILED reports a
     * firmware failure unless rebootPending is also set.
     */
    private boolean fwUpdateRequired = false;
    /**
     * Set by status case 14 and cleared only by resetProgressState. Once set, failures during a
     * collection that needed firmware are reported as collection failures, not firmware failures.
     */
    private boolean rebootPending = false;
    /**
     * Set when a camera bitmap is placed on the image button, so the next updateView skips loading
     * the stored image URL over it. updateView clears it afterwards, so only one refresh is
     * skipped.
     */
    private boolean deviceImageSetFromCamera = false;

    /**
     * Created on first use by showOneButtonDialog and reused for later shows.
     */
    private CalvaNorDialog oneButtonDialog;
    /**
     * Kept as a single instance so cancelServiceFlip can remove a pending countdown tick with
     * removeCallbacks.
     */
    private Runnable retryRunnable;
    /**
     * True until the first collection progress update arrives, which then sets up the bar.
     * resetProgressViews and resetProgressState set it back to true.
     */
    private boolean firstProgress = true;
    /**
     * Seconds left in the retry countdown; it goes down by one per tick, and the collection flow
     * restarts when it reaches zero.
     */
    private int retryCountdown = 0;
    /**
     * Taken from the progress dots' background the first time the animation starts; until then,
     * stopProgressAnimation does nothing.
     */
    private AnimationDrawable progressDotsAnimation;

    /**
     * Copied from the device at construction; used for connect calls, rename requests and bag id
     * camera requests.
     */
    private final long deviceId;
    /**
     * Gate for onServiceError: errors are shown only while this is true. The connect paths set it
     * true; resetProgressViews and status case 17 set it false.
     */
    private boolean serviceActive;
    private final ImageButton flipToFrontButton;
    private final ImageButton editNameButton;
    private final ImageButton okNameButton;
    private final TextView machineIdTextView;
    private final EditText machineIdEditText;
    private final TextView machineLocTextView;
    private final TextView fwUpToDateText;
    private final TextView fwDeviceIdText;
    private final TextView currentFwText;
    private final TextView assignedFwText;
    private final ImageButton deviceImageButton;
    private final ImageButton deviceImageEditBottom;
    private final Button startCollectionButton;
    private final Button collectionFlipOkButton;
    private final Button collectionFlipCancelButton;
    private final Button updateFirmwareButton;
    private final LinearLayout collectionInfoView;
    private final LinearLayout collectionFrontTile;
    private final LinearLayout lastCollectionLayout;
    private final LinearLayout uploadTxnsLayout;
    private final TextView pendingTxnsCount;
    private final LinearLayout collectionBackTile;
    private final TextView collectionFrontTileTitle;
    private final TextView collectionBackTileTitle;
    private final TextView collectionBackTileStatus;
    private final ImageView progressDots;
    private final TextView collectionBackTileSubStatus;
    private final TextView mobileMeterText;
    private final ImageButton mmIconCopy;
    private final TextView lastCollectionDate;
    private final TextView lastCollectionTime;
    private final TextView collectionAmount;
    private final View mobileMeterDivider;
    private final View mobileMeterLayout;
    private final LinearLayout last2CollectionsLayout;
    /**
     * Receives the fetched collection list only when it holds more than one entry.
     */
    private final CollectionsListAdapter collectionsAdapter;
    private final LinearLayout lastCollectionAfterService;
    private final LinearLayout bagIdContainer;
    private final View bagIdDivider;
    private final TextView bagIdValue;
    private final TextView collectionProgressText;
    private final ProgressBar collectionProgress;
    private final TextView retryCountdownText;
    private final Button fwFlipButton;
    private final Button associateSpidButton;
    private final LinearLayout fwUpdateFront;
    private final LinearLayout fwUpdateBack;
    private final LinearLayout fwUpdateBox;
    private final TextView fwStatusText;
    private final LinearLayout assignedFwLayout;
    private final TextView fwProgressText;
    private final ProgressBar fwProgress;
    /**
     * Runs the one-second retry ticks; its callbacks are removed when the service is cancelled.
     */
    private final Handler retryHandler;
    private final String centSymbol;

    /**
     * Built on first need by startCollectionFlow and reused afterwards, with its bag id cleared
     * before each show.
     */
    private BagIdDialog bagIdDialog;
    /**
     * Refreshed from the singleton before the rename, the edit-focus check and the collection
     * flow, so those paths read the current account.
     */
    private AccountManager accountManager;

    public MachineBackOperatorLayout(Activity activity, PRDevice device, CardActionsListener cardActionsListener, CardInteractionListener interactionListener) {
        super(activity, device, cardActionsListener, interactionListener);
        deviceId = device.getDeviceId();

        accountManager = AccountManager.getInstance();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout; every
        // findViewById below depends on this inflation coming first.
        inflater.inflate(R.layout.layout_operator_machine_back, this, true);

        flipToFrontButton = findViewById(R.id.flip_to_front);
        machineIdTextView = findViewById(R.id.machine_id_textview);
        machineIdEditText = findViewById(R.id.machine_id_edittext);
        machineLocTextView = findViewById(R.id.machine_loc_textview);
        fwUpToDateText = findViewById(R.id.fw_up_to_date);
        fwDeviceIdText = findViewById(R.id.fw_device_id);
        currentFwText = findViewById(R.id.current_fw);
        assignedFwText = findViewById(R.id.assigned_fw);
        deviceImageButton = findViewById(R.id.device_image);
        deviceImageEditBottom = findViewById(R.id.device_image_edit_bottom);
        startCollectionButton = findViewById(R.id.start_collection_btn);
        collectionFlipOkButton = findViewById(R.id.collection_flip_ok_button);
        collectionFlipCancelButton = findViewById(R.id.collection_flip_cancel_button);
        updateFirmwareButton = findViewById(R.id.update_firmware_button);
        collectionInfoView = findViewById(R.id.collection_info_view);
        collectionFrontTile = findViewById(R.id.collection_front_tile);
        lastCollectionLayout = findViewById(R.id.last_collection_layout);
        uploadTxnsLayout = findViewById(R.id.upload_txns_layout);
        pendingTxnsCount = findViewById(R.id.pending_txns_count);
        collectionBackTile = findViewById(R.id.collection_back_tile);
        collectionFrontTileTitle = findViewById(R.id.collection_front_tile_title);
        collectionBackTileTitle = findViewById(R.id.collection_back_tile_title);
        collectionBackTileStatus = findViewById(R.id.collection_back_tile_status);
        progressDots = findViewById(R.id.progress_dots);
        collectionBackTileSubStatus = findViewById(R.id.collection_back_tile_sub_status);
        mobileMeterText = findViewById(R.id.mobile_meter);
        mmIconCopy = findViewById(R.id.mm_icon_copy);
        lastCollectionDate = findViewById(R.id.text_last_collection_date);
        lastCollectionTime = findViewById(R.id.text_last_collection_time);
        collectionAmount = findViewById(R.id.collection_amount);
        mobileMeterDivider = findViewById(R.id.mobile_meter_d);
        mobileMeterLayout = findViewById(R.id.mobile_meter_ll);
        last2CollectionsLayout = findViewById(R.id.last2collections);
        RecyclerView recyclerView = findViewById(R.id.collections_recycler_view);
        // The list keeps a fixed size, and the adapter is created once and reused by
        // fetchLastCollections.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        collectionsAdapter = new CollectionsListAdapter(getActivity());
        recyclerView.setAdapter(collectionsAdapter);
        lastCollectionAfterService = findViewById(R.id.last_collection_after_service);
        bagIdContainer = findViewById(R.id.bag_id_container);
        bagIdDivider = findViewById(R.id.bag_id_d);
        bagIdValue = findViewById(R.id.bag_id_value);
        collectionProgressText = findViewById(R.id.collection_progress_text);
        collectionProgress = findViewById(R.id.collection_progress);
        // Determinate bar; its maximum is set later from the service's message count or the
        // firmware progress maximum.
        collectionProgress.setIndeterminate(false);
        retryCountdownText = findViewById(R.id.retry_countdown);
        fwFlipButton = findViewById(R.id.fw_flip_button);
        associateSpidButton = findViewById(R.id.associate_spid_button);
        fwUpdateFront = findViewById(R.id.fw_update_front);
        fwUpdateBack = findViewById(R.id.fw_update_back);
        fwUpdateBox = findViewById(R.id.fw_update_box);
        fwStatusText = findViewById(R.id.fw_status_text);
        assignedFwLayout = findViewById(R.id.assigned_fw_layout);
        fwProgressText = findViewById(R.id.fw_progress_text);
        fwProgress = findViewById(R.id.fw_progress);
        fwProgress.setIndeterminate(false);
        editNameButton = findViewById(R.id.editNameButton);
        okNameButton = findViewById(R.id.okNameButton);

        // Listeners are bound only after every view field is assigned, because the listeners use
        // those views.
        bindClickListeners();

        // The latest collections are fetched only for operators with collections enabled;
        // otherwise the front tile offers a transaction upload instead.
        if (hasCollectionsEnabled()) {
            fetchLastCollections(false);
        }

        // A no-argument Handler binds to the looper of the constructing thread, so countdown ticks
        // run on that thread.
        retryHandler = new Handler();
        // Html.fromHtml turns the "&cent;" entity into the cent sign, which is appended to the
        // mobile meter amount.
        centSymbol = Html.fromHtml("&cent;").toString();
    }

    @Override
    public void updateServiceProgress(PRServiceType serviceType, int progressPercent, int maxProgressPercent) {
        // The base class handles the update first; after that, progress is dropped when the device
        // manager reports no service info.
        super.updateServiceProgress(serviceType, progressPercent, maxProgressPercent);

        PRServiceInfo serviceInfo = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo();
        if (serviceInfo != null) {
            // Example: a FIRMWARE_UPDATE_ONLY update with 30 of 120 goes to updateFwProgress. A
            // MOBILE_AND_CASH update also goes there while fwUpdateRequired is set; otherwise it
            // becomes a message count on the collection bar.
            if (PRServiceType.FIRMWARE_UPDATE_ONLY.equals(serviceType)) {
                updateFwProgress(progressPercent, maxProgressPercent);
            } else {
                // firmwareUpdateMode is false here, so updateFwProgress writes the percentage onto
                // the collection bar, not the firmware bar.
                if (fwUpdateRequired) {
                    updateFwProgress(progressPercent, maxProgressPercent);
                } else {
                    updateCollectionProgress(serviceInfo);
                }
            }
        }
    }

    @Override
    public void onServiceError(PRServiceError serviceError) {
        // Errors are ignored unless a service is active, so an error arriving after a cancel, a
        // reset or status case 17 does not overwrite the tile.
        if (serviceActive && device != null && serviceError != null) {
            int errorRes;
            switch (serviceError) {
                case START_COLLECTION_FAILED:
                    errorRes = R.string.start_service_failed;
                    break;
                case END_COLLECTION_FAILED:
                    errorRes = R.string.collection_failure_submessage;
                    break;
                case KEY_NOT_IN_ONE_BUTTON_MODE:
                    errorRes = R.string.bk_one_button_body1;
                    // This case shows the one-button dialog in addition to the failure message set
                    // below.
                    showOneButtonDialog();
                    break;
                case CONNECTION_FAILED_INSUFFICIENT_BALANCE:
                    errorRes = R.string.bk_not_connected_low_balance;
                    break;
                case SERVICE_FAILED:
                    // In firmware-only mode, the failure text is shown at once and the firmware
                    // tile flips back one second later through resetFwFlip.
                    if (firmwareUpdateMode) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetFwFlip();
                            }
                        }, 1000);
                        errorRes = R.string.firmware_update_failed;
                    } else {
                        // Example: if case 15 ran during a collection (fwUpdateRequired true) and
                        // no reboot wait followed, the failure is a firmware failure; once case 14
                        // set rebootPending, it is reported as a collection failure.
                        if (fwUpdateRequired && !rebootPending) {
                            errorRes = R.string.firmware_update_failed;
                        } else {
                            errorRes = R.string.collection_failed;
                        }
                    }
                    break;
                default:
                    errorRes = R.string.connecting_to_bk_failed;
            }
            // showServiceMessage routes the text to the firmware tile or to the collection tile,
            // depending on firmwareUpdateMode.
            showServiceMessage(errorRes);
        }
    }

    @Override
    public void setStatus(int deviceId, int connecting, String state) {
        // Nothing happens unless the device and its connection state exist; the method's own
        // arguments are not read.
        if (device != null && device.getConnectionState() != null) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("SERVICE_CONNECTION_TAG", device.getConnectionState().name());
            }
            // dispatch on the ordinal of the device connection state
            switch (device.getConnectionState().ordinal()) {
                // Cases 0 and 2 only change the status text, on the firmware tile in firmware-only
                // mode and with animated dots on the collection tile otherwise.
                case 0:
                    if (firmwareUpdateMode) {
                        fwStatusText.setText(R.string.connecting_to_bk);
                    } else {
                        setCollectionBackTileProgressStatus(R.string.connecting_to_bk);
                    }
                    break;
                case 2:
                    if (firmwareUpdateMode) {
                        fwStatusText.setText(R.string.initiating_data_transfer);
                    } else {
                        setCollectionBackTileProgressStatus(R.string.initiating_data_transfer);
                    }
                    break;
                case 11:
                    // isFwUpdateActive picks the message: true in firmware-only mode, or when a
                    // firmware update is required and no reboot wait is pending.
                    int resId = isFwUpdateActive() ? R.string.firmware_update_failed : R.string.collection_failed;
                    showServiceMessage(resId);
                    break;
                case 12:
                    // Clears all four flow flags without touching any view.
                    resetProgressState();
                    break;
                case 13:
                    onCollectionEnded();
                    break;
                case 14:
                    // Marks the reboot wait, shows its message and starts a 60-tick countdown.
                    // When it runs out, startCollectionFlow(false) reconnects without flipping the
                    // card.
                    rebootPending = true;
                    showCollectionMessageRes(R.string.waiting_for_bk_reboot, R.string.bk_reboot_subtext);
                    startRetryCountdown(BK_CONNECT_RETRY_COUNT);
                    break;
                case 15:
                    fwUpdateRequired = !firmwareUpdateMode;// outside firmware-only mode the update runs as part of the collection service
                    showFwUpdating();
                    break;
                case 16:
                    // Fills whichever progress bar is in use to its maximum and shows 100%.
                    showFwCompleted();
                    break;
                case 17:
                    // After this, onServiceError ignores further errors until a new connect sets
                    // the flag again.
                    serviceActive = false;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updateView(boolean animate) {
        // The whole refresh is skipped while the device has no info.
        if (device.getDeviceInfo() != null) {
            PRDeviceInfo deviceInfo = device.getDeviceInfo();
            // An empty or missing name falls back to the app name in both the label and the
            // editor, so editing starts from the text shown.
            machineIdTextView.setText(TextUtils.isEmpty(deviceInfo.getMachineName()) ? getResources().getString(R.string.app_name) : deviceInfo.getMachineName());
            machineIdEditText.setText(TextUtils.isEmpty(deviceInfo.getMachineName()) ? getResources().getString(R.string.app_name) : deviceInfo.getMachineName());

            // Only the first address line is shown; when the device has no address lines, the
            // label keeps its earlier text.
            if (deviceInfo.getDeviceLocation() != null && deviceInfo.getDeviceLocation().getAddressLines() != null &&
                    !deviceInfo.getDeviceLocation().getAddressLines().isEmpty()) {
                machineLocTextView.setText(deviceInfo.getDeviceLocation().getAddressLines().get(0));
            }
            int targetFwVersion = targetFirmwareVersion(deviceInfo);
            fwDeviceIdText.setText(getActivity().getString(R.string.dialog_techInfo_deviceID_colon, String.valueOf(device.getDeviceId())));
            currentFwText.setText(getActivity().getString(R.string.placeholder, "" + deviceInfo.getFirmwareVersion()));
            assignedFwText.setText(getActivity().getString(R.string.placeholder, "" + targetFwVersion));
            // Example: current 14 and target 14 hide the assigned version and the update button
            // and show the up-to-date text; current 12 and target 14 show both.
            if (deviceInfo.getFirmwareVersion() == targetFwVersion) {
                assignedFwLayout.setVisibility(View.GONE);
                updateFirmwareButton.setVisibility(View.GONE);
                fwUpToDateText.setVisibility(View.VISIBLE);
            } else {
                assignedFwLayout.setVisibility(View.VISIBLE);
                updateFirmwareButton.setVisibility(View.VISIBLE);
                fwUpToDateText.setVisibility(View.GONE);
            }
            // A camera bitmap set since the last refresh is kept; otherwise the stored image URL
            // is loaded.
            if (!isDeviceImageFromCamera()) {
                setMachineImage(deviceInfo.getMachineImageUrl());
            }
            // Cleared after the check, so only the refresh right after a camera image skips the
            // URL load.
            setDeviceImageSetFromCamera(false);
            updateTxnSection();

        }
    }

    @Override
    public void setMachineImage(Bitmap bitmap) {
        // Marks the image as camera-sourced, so the next updateView does not replace it with the
        // stored URL image.
        deviceImageButton.setImageBitmap(bitmap);
        setDeviceImageSetFromCamera(true);
    }

    /**
     * based on whether collections are enabled, show "collect/upload" button and related info
     */
    private void updateTxnSection() {
        // With collections, the button starts a collection and the last-two list shows. Without
        // them, the button uploads transactions and the front tile shows a rounded count of
        // pending transactions.
        if (hasCollectionsEnabled()) {
            uploadTxnsLayout.setVisibility(View.GONE);
            pendingTxnsCount.setText("");
            startCollectionButton.setText(R.string.start_collection);
            collectionFrontTileTitle.setText(R.string.label_collection);
            last2CollectionsLayout.setVisibility(View.VISIBLE);
        } else {
            uploadTxnsLayout.setVisibility(View.VISIBLE);
            lastCollectionLayout.setVisibility(View.GONE);
            pendingTxnsCount.setText(getPendingTransactionsMsg());
            startCollectionButton.setText(R.string.upload_transactions);
            collectionFrontTileTitle.setText(R.string.transactions);
            last2CollectionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * bind click listeners to the UI elements
     */
    private void bindClickListeners() {
        flipToFrontButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flipToFront();
            }
        });
        startCollectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startCollectionFlow(true);
            }
        });
        updateFirmwareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetProgressViews clears serviceActive, so serviceActive must be set after it;
                // the other order would make onServiceError ignore this update's errors.
                resetProgressViews();
                fwStatusText.setText(R.string.connecting_to_bk);
                // update only the firmware on service click
                firmwareUpdateMode = true;
                serviceActive = true;
                // The firmware-only service is requested without a service config.
                interactionListener.onConnect(deviceId, PRServiceType.FIRMWARE_UPDATE_ONLY, null);
                flipTiles(fwUpdateFront, fwUpdateBack, fwUpdateBox);
            }
        });
        fwFlipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision rests on the button's current text. showServiceMessage and
                // showFwCompleted change it to "done"; any other text skips the cancel step and
                // only flips back.
                boolean isCancelButtonClicked = fwFlipButton.getText().equals(getActivity().getString(R.string.cancel));

                if (isCancelButtonClicked) {
                    // Disconnects and, if the back tile is still visible, already flips it to the
                    // front before the flip below.
                    cancelServiceFlip();
                }
                // Resets the text to cancel, ready for the next firmware run.
                fwFlipButton.setText(R.string.cancel);

                flipTiles(fwUpdateBack, fwUpdateFront, fwUpdateBox);
                resetProgressViews();
            }
        });
        associateSpidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission(SPID_ACTION_CODE);
            }
        });
        collectionFlipOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button is visible only after showStartButton, meaning the service has
                // finished or failed; it flips the collection card back without disconnecting.
                flipTiles(collectionBackTile, collectionFrontTile, collectionInfoView);
                resetProgressViews();
            }
        });
        collectionFlipCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects, stops any retry countdown and flips the card back; progress views
                // are then cleared again.
                cancelServiceFlip();
                resetProgressViews();
            }
        });
        editNameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the label for the editor, focuses it and puts the cursor at the end of the
                // current name.
                machineIdEditText.setVisibility(View.VISIBLE);
                machineIdTextView.setVisibility(View.GONE);
                editNameButton.setVisibility(View.GONE);
                okNameButton.setVisibility(View.VISIBLE);
                machineIdEditText.requestFocus();
                machineIdEditText.setSelection(machineIdEditText.getText().length());
                setSoftInputAdjustResize();
            }
        });

        okNameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rename is committed only when the account has credentials; otherwise the
                // editor stays open and nothing is sent.
                accountManager = AccountManager.getInstance();
                if (accountManager.hasAuthCredentials()) {
                    String machineName = machineIdEditText.getText().toString();
                    machineIdTextView.setText(machineName);
                    okNameButton.setVisibility(View.GONE);
                    machineIdEditText.setVisibility(View.GONE);
                    machineIdTextView.setVisibility(View.VISIBLE);
                    editNameButton.setVisibility(View.VISIBLE);
                    hideKeyboard();
                    // The label already shows the new name; updateMachineName may later replace it
                    // with the server's value or the saved one.
                    updateMachineName(machineName);
                }
            }
        });

        machineIdEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // OK hides itself before the editor, so a name it already sent is not sent again.
                if (!hasFocus && okNameButton.getVisibility() == View.VISIBLE) {
                    okNameButton.setVisibility(View.GONE);
                    machineIdEditText.setVisibility(View.GONE);
                    machineIdTextView.setVisibility(View.VISIBLE);
                    editNameButton.setVisibility(View.VISIBLE);
                    accountManager = AccountManager.getInstance();
                    updateMachineName(machineIdEditText.getText().toString());
                }
            }
        });

        deviceImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both image controls request the camera with the image code and log the same
                // analytics event.
                requestCameraPermission(IMAGE_ACTION_CODE);
                logImageUpload();
            }
        });
        deviceImageEditBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission(IMAGE_ACTION_CODE);
                logImageUpload();
            }
        });
        mmIconCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy handler takes the amount out of the meter text built by
                // bindLastCollection.
                copyMobileMeter(mobileMeterText);
            }
        });

    }

    private void updateMachineName(String machineName) {
        // The update carries only the device id and the new name.
        PRDeviceInfo deviceUpdate = new PRDeviceInfo(String.valueOf(deviceId));
        deviceUpdate.setMachineName(machineName);
        // On error the saved name is shown again and a short message is displayed. On success the
        // server's name replaces it and is also written into the device info that updateView reads.
        CalvaNorSDK.INSTANCE.getApiManager().updateDevice(deviceUpdate, new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onError(PRBaseResponse baseResponse) {
                // Restores the name held in the device info, with the same app-name fallback that
                // updateView uses.
                String savedName = TextUtils.isEmpty(device.getDeviceInfo().getMachineName()) ? getResources().getString(R.string.app_name) : device.getDeviceInfo().getMachineName();
                machineIdEditText.setText(savedName);
                machineIdTextView.setText(savedName);
                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(PRDeviceInfo deviceInfo) {
                String updatedMachineName = deviceInfo.getMachineName();
                machineIdEditText.setText(updatedMachineName);
                machineIdTextView.setText(updatedMachineName);
                //also update the original device attribute
                device.getDeviceInfo().setMachineName(updatedMachineName);
            }
        });
    }

    /**
     * Sixty ticks at one second each give about a minute of waiting before the collection flow
     * retries.
     */
    private static final int BK_CONNECT_RETRY_COUNT = 60;

    private void cancelServiceFlip() {
        // The pending tick is removed first, so the countdown cannot restart the flow after the
        // disconnect.
        retryHandler.removeCallbacks(retryRunnable);
        retryCountdownText.setVisibility(View.GONE);
        interactionListener.onDisconnect(device.getDeviceId());
        resetProgressViews();
        // The card flips back only if its back tile is still visible, so a card already showing
        // its front is not flipped again.
        if (firmwareUpdateMode) {
            if (fwUpdateBack.getVisibility() == View.VISIBLE)
                flipTiles(fwUpdateBack, fwUpdateFront, fwUpdateBox);
        } else {
            if (collectionBackTile.getVisibility() == VISIBLE)
                flipTiles(collectionBackTile, collectionFrontTile, collectionInfoView);
        }
    }

    /**
     * method to connect to the box. If startService is true, the collection is started with the given bag id.
     */
    private void connectBk(boolean startService, String bagId) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("Collection", "BK Connect command");
        }
        // Without startService, the config stays null and the box is only connected, with no
        // collection.
        PRServiceConfig serviceConfig = null;
        if (startService) {
            serviceConfig = new PRServiceConfig();
            serviceConfig.setDoCollection(true);
            serviceConfig.setBagId(bagId);
            setCollectionBackTileProgressStatus(R.string.starting_service);
        } else {
            setCollectionBackTileProgressStatus(R.string.connecting_to_bk);
        }
        // Clears firmware-only mode, so status and progress from this connection go to the
        // collection tile.
        firmwareUpdateMode = false;
        serviceActive = true;
        interactionListener.onConnect(deviceId, PRServiceType.MOBILE_AND_CASH, serviceConfig);
    }

    private void copyMobileMeter(TextView textView) {
        if (textView.getText() != null) {
            // Example: "Mobile  :  1250 ¢" splits on colon plus two spaces into "Mobile  " and
            // "1250 ¢", then on a space into "1250" and "¢"; "1250" is copied. Text without both
            // parts copies nothing and shows no toast.
            String mobileSalesString [] = textView.getText().toString().split(":  ");
            if (mobileSalesString.length > 1) {
                String mobileSalesAmount[] = mobileSalesString[1].split(" ");
                if (mobileSalesAmount.length > 1) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Mobile meter", mobileSalesAmount[0]);
                    int intResource = R.string.try_again;
                    // With no clipboard service, nothing is copied and the toast says to try
                    // again.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        intResource = R.string.copied;
                    }
                    int toastMargin = getResources().getDimensionPixelSize(R.dimen.default_gutter);
                    Toast toast = Toast.makeText(getActivity(), intResource, Toast.LENGTH_SHORT);
                    // The toast is placed next to the meter text, offset by the default gutter.
                    Utils.positionToast(toast, textView, getActivity().getWindow(), 0, toastMargin);
                    toast.show();
                }
            }
        }
    }

    /**
     * flip the card to show/hide the related views
     */
    private void flipTiles(LinearLayout viewToRemove, LinearLayout viewToAdd, View container) {
        FlipAnimation flipAnimation = new FlipAnimation(viewToRemove, viewToAdd);
        // reverse() is called when viewToRemove is already GONE; otherwise the animation runs as
        // constructed.
        if (viewToRemove.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        // The animation runs on the container, not on the two tiles themselves.
        container.startAnimation(flipAnimation);
    }

    private void resetFwFlip() {
        flipTiles(fwUpdateBack, fwUpdateFront, fwUpdateBox);
        // The button text goes back to cancel for the next firmware run.
        fwFlipButton.setText(R.string.cancel);
    }

    private int targetFirmwareVersion(@NonNull PRDeviceInfo deviceInfo) {
        // A positive target version wins. Otherwise the larger of base and assigned is used; for
        // example, target 0, base 12 and assigned 15 give 15.
        if (deviceInfo.getTargetVersion() > 0) {
            return deviceInfo.getTargetVersion();
        } else {
            return deviceInfo.getFwBaseVersion() > deviceInfo.getAssignedVersion() ? deviceInfo.getFwBaseVersion() : deviceInfo.getAssignedVersion();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard and then forces the soft input state to always hidden;
            // setSoftInputAdjustResize switches it back to always visible.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getApplicationWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void showCancelButton() {
        // During a service, only cancel is offered; the OK button replaces it once the service
        // ends or fails.
        collectionFlipOkButton.setVisibility(View.GONE);
        collectionFlipCancelButton.setVisibility(View.VISIBLE);
    }

    private void showStartButton() {
        collectionFlipOkButton.setVisibility(View.VISIBLE);
        collectionFlipCancelButton.setVisibility(View.GONE);
    }

    private void startRetryCountdown(int retrySecs) {
        retryCountdown = retrySecs;
        // The starting number is shown at once; the first decrement comes one second later.
        retryCountdownText.setVisibility(View.VISIBLE);
        updateRetryText();
        scheduleRetryTick();
    }

    private void resetCollectionTile(boolean flipToFront) {
        // Every new flow starts with the cancel button. When the flag is set, the front tile is
        // flipped away for the back tile, and the post-service amount panel is hidden.
        showCancelButton();
        if (flipToFront)
            flipTiles(collectionFrontTile, collectionBackTile, collectionInfoView);
        lastCollectionAfterService.setVisibility(View.GONE);
    }

    private String getPendingTransactionsMsg() {
        PRDevice device = getPRDevice();
        if (device != null && device.getDeviceInfo() != null) {
            long pendingTxnsCount = device.getDeviceInfo().getPendingTransactionsCount();

            // Counts below 10 are shown exactly; larger counts are rounded down to a multiple of
            // 10, so 37 shows as 30 and 10 shows as 10, each through the n_plus string.
            if (pendingTxnsCount < 10) {
                return getActivity().getString(R.string.n_plus, pendingTxnsCount);
            }
            return getActivity().getString(R.string.n_plus, (pendingTxnsCount / 10) * 10);
        }
        // Without device info there is no count, and the pending label gets null text.
        return null;
    }

    private Runnable getRetryRunnable() {
        // Created once and reused, so every scheduled tick is the same object that
        // cancelServiceFlip removes.
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    // Example: from 60, each tick shows 59, 58 and so on; the tick that reaches 0
                    // hides the countdown and calls startCollectionFlow(false) instead of
                    // scheduling another.
                    retryCountdown = retryCountdown - 1;
                    updateRetryText();
                    if (retryCountdown > 0)
                        scheduleRetryTick();
                    else {
                        retryCountdownText.setVisibility(View.GONE);
                        startCollectionFlow(false);
                    }
                }
            };
        }
        return retryRunnable;
    }

    /**
     * start the collection flow for the device. When bag ids are enabled for the operator, the bag id
     * dialog is shown first and the box is connected once it is dismissed.
     */
    private void startCollectionFlow(boolean flipCard) {
        // Hides any countdown, whether this call came from the button or from the timer's last
        // tick.
        retryCountdownText.setVisibility(GONE);
        accountManager = AccountManager.getInstance();
        resetProgressViews();
        // Progress views are reset before connectBk sets serviceActive, so the new service's
        // errors are shown.
        resetCollectionTile(flipCard);

        PROperator operator = accountManager.getOperator();
        // If collections are disabled or there is no operator, the box is only connected, with no
        // collection.
        boolean useCollections = hasCollectionsEnabled() && operator != null;
        if (useCollections) {
            if (operator.isCollectionsBagIdEnabled()) {
                // The dialog is created once; later flows clear the previous bag id before showing
                // it again.
                if (bagIdDialog == null) {
                    bagIdDialog = new BagIdDialog(getContext(), new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String retVal) {
                            // connectBk runs with the dialog's returned value on every dismissal;
                            // the result argument is not read here.
                            connectBk(true, retVal);
                        }

                        @Override
                        public void onEvent(CalvaNorDialog dialog, String eventData) {
                            // The scan icon asks the listener for camera permission; the grant
                            // comes back through onCameraPermissionGranted, which opens the
                            // scanner.
                            if (eventData != null && eventData.equals("scan_icon_clicked") && interactionListener != null) {
                                interactionListener.getCameraPermission(deviceId);
                            }
                        }
                    });
                } else
                    bagIdDialog.setBagId(null);

                bagIdDialog.show();
            } else {
                // Bag ids are off for this operator, so the collection starts with no bag id.
                connectBk(true, null);
            }
        } else {
            // start the service without starting the collection
            connectBk(false, null);
        }
    }

    private void onCollectionEnded() {
        // The service info is read only by the branch without collections, for its message count.
        PRServiceInfo serviceInfo = CalvaNorSDK.INSTANCE.getDeviceManager().getServiceInfo();
        if (hasCollectionsEnabled()) {
            // The sub status is hidden (id 0) until fetchLastCollections replaces the message or
            // shows the start button.
            showCollectionMessageRes(R.string.collection_completed, 0);
            //update the amount after service completion data
            fetchLastCollections(true);
        } else {
            // The completion text reports the service's maximum message count as the number of
            // transactions.
            String completedMsg = getActivity().getString(R.string.transactions_colon_value, serviceInfo.getMaxMsgCount());
            showCollectionMessage(completedMsg, 0);
            showStartButton();
        }
    }

    private void updateCollectionProgress(PRServiceInfo serviceInfo) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d("SERVICE_CONNECTION_TAG", "Collection Progress Recieved");
        }
        if (serviceInfo == null) {
            return;
        }
        // One-time setup per service: the status switches to uploading and the count text appears.
        if (firstProgress) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("SERVICE_CONNECTION_TAG", "This is the first progress.");
            }
            firstProgress = false;
            setCollectionBackTileProgressStatus(R.string.uploading_transactions);
            collectionProgressText.setVisibility(View.VISIBLE);
            // When a base firmware update is required, the maximum is not set and the bar stays
            // hidden; only the raw count is shown.
            if (!serviceInfo.isBaseFWUpdateRequired()) {
                collectionProgress.setMax(serviceInfo.getMaxMsgCount());
                collectionProgress.setVisibility(View.VISIBLE);
            }
        }
        collectionProgress.setProgress(serviceInfo.getProgressCount());
        if (serviceInfo.isBaseFWUpdateRequired()) {
            collectionProgressText.setText(getContext().getString(R.string.placeholder, serviceInfo.getProgressCount() + ""));
        } else {
            // Example: progress 45 with a maximum of 200 shows "45 of 200" through the n_of_m
            // string.
            collectionProgressText.setText(getContext().getString(R.string.n_of_m, serviceInfo.getProgressCount(), collectionProgress.getMax()));
        }
        // Once the service reports success, the status changes to ending collection while the end
        // is awaited.
        if (serviceInfo.isServiceSuccess()) {
            setCollectionBackTileProgressStatus(R.string.ending_collection);
        }
    }

    private void resetProgressState() {
        // Resets all flow flags together so the next service starts from a clean state.
        firmwareUpdateMode = false;
        fwUpdateRequired = false;
        rebootPending = false;
        firstProgress = true;
    }

    private void updateFwProgress(int fwProgPercent, int fwProgMaxPercent) {
        // Multiplying before dividing keeps integer precision; 30 of 120 gives 3000 / 120 = 25,
        // shown as 25%.
        int logPercentage = (fwProgPercent * 100) / fwProgMaxPercent;
        String percentage = getContext().getString(R.string.n_percent, logPercentage, "%");
        // The same numbers go to the firmware bar in firmware-only mode and to the collection bar
        // otherwise.
        if (firmwareUpdateMode) {
            fwProgress.setMax(fwProgMaxPercent);
            fwProgress.setProgress(fwProgPercent);
            fwProgressText.setText(percentage);
        } else {
            collectionProgress.setMax(fwProgMaxPercent);
            collectionProgress.setProgress(fwProgPercent);
            collectionProgressText.setText(percentage);
        }
    }

    private void showFwCompleted() {
        // The view updates are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firmwareUpdateMode) {
                    fwStatusText.setText(R.string.firmware_update_completed);
                    fwFlipButton.setText(R.string.done);
                    fwProgress.setProgress(fwProgress.getMax());
                    fwProgressText.setText(getContext().getString(R.string.n_percent, 100, "%"));
                } else {
                    collectionProgress.setProgress(collectionProgress.getMax());
                    collectionProgressText.setText(getContext().getString(R.string.n_percent, 100, "%"));
                }
            }
        });
    }

    private void showServiceMessage(int msgResId) {
        // In firmware-only mode, the progress is hidden and the flip button reads done. Otherwise
        // the collection tile shows the message with a please-try-again line, and OK replaces
        // cancel.
        if (firmwareUpdateMode) {
            fwStatusText.setText(msgResId);
            fwFlipButton.setText(R.string.done);
            fwProgress.setVisibility(View.GONE);
            fwProgressText.setVisibility(View.GONE);
        } else {
            showCollectionMessageRes(msgResId, R.string.pleast_try_again);
            showStartButton();
        }
    }

    private void showFwUpdating() {
        // In firmware-only mode, the firmware tile starts at 0% with cancel. During a collection,
        // the collection tile explains that the collection needs a firmware update and shows its
        // bar.
        if (firmwareUpdateMode) {
            fwStatusText.setText(R.string.updating_firmware);
            fwProgressText.setText(getContext().getString(R.string.n_percent, 0, "%"));
            fwFlipButton.setText(R.string.cancel);
            fwProgress.setVisibility(View.VISIBLE);
            fwProgressText.setVisibility(View.VISIBLE);
        } else {
            showCollectionMessageRes(R.string.updating_firmware, R.string.collection_req_fw_update);
            collectionProgress.setVisibility(View.VISIBLE);
            collectionProgressText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgressViews() {
        // This clears serviceActive, so any flow must set it true only after calling this method.
        serviceActive = false;
        firstProgress = true;

        // Both bars and their texts are zeroed, emptied and hidden.
        collectionProgress.setProgress(0);
        collectionProgressText.setText("");
        collectionProgress.setVisibility(View.GONE);
        collectionProgressText.setVisibility(View.GONE);

        fwProgress.setProgress(0);
        fwProgressText.setText("");
        fwProgress.setVisibility(View.GONE);
        fwProgressText.setVisibility(View.GONE);
    }

    private void setMachineImage(String url) {
        // A null URL leaves the current image in place.
        if (url != null)
            Picasso.with(getContext()).load(url).into(deviceImageButton);
    }

    private void showCollectionMessageRes(int headerResId, int subHeaderResId) {
        // The header id is resolved to text here; the sub id is passed through, and 0 hides the
        // sub line.
        showCollectionMessage(getActivity().getString(headerResId), subHeaderResId);
    }

    private void showCollectionMessage(final String message, final int subMessageResId) {
        // The dots and the bar are hidden on the calling thread; the title and sub line changes
        // are posted to the UI thread.
        stopProgressAnimation();
        collectionProgress.setVisibility(View.GONE);
        collectionProgressText.setVisibility(View.GONE);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                collectionBackTileTitle.setVisibility(View.VISIBLE);
                collectionBackTileTitle.setText(message);
                collectionBackTileStatus.setVisibility(View.GONE);
                // Resource ids are positive, so 0 means no sub line.
                if (subMessageResId > 0) {
                    collectionBackTileSubStatus.setText(subMessageResId);
                    collectionBackTileSubStatus.setVisibility(View.VISIBLE);
                } else {
                    collectionBackTileSubStatus.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setCollectionBackTileProgressStatus(int status) {
        // Shows a progress status with no sub line.
        setCollectionTileStatus(status, 0);
    }

    private void setCollectionTileStatus(int mainMsgResId, int subMsgResId) {
        // The reverse of showCollectionMessage: the title is hidden and the status line with
        // animated dots is shown.
        collectionBackTileTitle.setVisibility(View.GONE);
        collectionBackTileStatus.setText(mainMsgResId);
        progressDots.setVisibility(View.VISIBLE);
        startProgressAnimation();
        collectionBackTileStatus.setVisibility(View.VISIBLE);
        if (subMsgResId > 0) {
            collectionBackTileSubStatus.setText(subMsgResId);
            collectionBackTileSubStatus.setVisibility(View.VISIBLE);
        } else {
            collectionBackTileSubStatus.setVisibility(View.GONE);
        }
    }

    private void startProgressAnimation() {
        // The progress dots' background is expected to be an AnimationDrawable; it is fetched once
        // and cached.
        if (progressDotsAnimation == null) {
            progressDotsAnimation = (AnimationDrawable) progressDots.getBackground();
        }
        // Stopping first lets start() run again even when the animation is already running.
        progressDotsAnimation.stop();
        progressDots.setVisibility(View.VISIBLE);
        progressDotsAnimation.start();
    }

    private void stopProgressAnimation() {
        // Does nothing if the animation was never started, so the dots' visibility is then left as
        // it is.
        if (progressDotsAnimation != null) {
            progressDotsAnimation.stop();
            progressDots.setVisibility(View.GONE);
        }
    }

    private void updateRetryText() {
        retryCountdownText.setText(getContext().getString(R.string.placeholder, "" + retryCountdown));
    }

    private void scheduleRetryTick() {
        // Queues the shared retry runnable one second ahead on the retry handler.
        retryHandler.postDelayed(getRetryRunnable(), 1000);
    }

    private void showOneButtonDialog() {
        if (oneButtonDialog == null) {
            oneButtonDialog = new CalvaNorDialog(getContext(), null) {
                @Override
                protected View initLayout() {
                    View dialogContent = LayoutInflater.from(getContext()).inflate(R.layout.dialog_one_button_mode, null);

                    Button dismissBtn = dialogContent.findViewById(R.id.dismiss_onebtn);
                    dismissBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    return dialogContent;
                }
            };
        }

        oneButtonDialog.show();
    }

    @SuppressWarnings("ConstantConditions")
    private void fetchLastCollections(boolean afterService) {
        // Asks for the device's 2 most recent collections.
        CalvaNorSDK.INSTANCE.getApiManager().fetchCollectionList(device.getDeviceId(), 2, new PRApiResultCallback<PRCollectionList>() {
            @Override
            public void onResponse(PRCollectionList prCollectionList) {
                // After a service, the start button is shown on any response, including one that
                // has an error flag.
                if (afterService) {
                    showStartButton();
                }
                // A response with an error flag leaves the collection views as they were.
                if (!prCollectionList.hasError()) {
                    LinearLayout last2CollectionsLayout = findViewById(R.id.last2collections);
                    TextView noDataMsg = findViewById(R.id.last_collection_reason);
                    // A non-empty reason replaces both the last-collection block and the last-two
                    // list with that text.
                    if (!TextUtils.isEmpty(prCollectionList.getReason())) {
                        noDataMsg.setText(prCollectionList.getReason());
                        lastCollectionLayout.setVisibility(View.GONE);
                        noDataMsg.setVisibility(View.VISIBLE);
                        last2CollectionsLayout.setVisibility(View.GONE);
                    } else {
                        noDataMsg.setVisibility(GONE);
                        lastCollectionLayout.setVisibility(View.VISIBLE);
                        List<PRCollection> collections = prCollectionList.getCollections();
                        if (collections != null && !collections.isEmpty()) {
                            // The first entry is treated as the latest collection.
                            PRCollection lastCollection = collections.get(0);
                            // bind the last collection data
                            bindLastCollection(lastCollection, afterService);

                            // The adapter is updated only when there are at least two entries;
                            // with one, the list keeps whatever data it had.
                            if (collections.size() > 1) {
                                // bind the last 2 collections data
                                collectionsAdapter.updateData(collections);
                                collectionsAdapter.notifyDataSetChanged();
                            }
                        } else {
                            last2CollectionsLayout.setVisibility(GONE);
                        }
                    }
                }
            }

            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                if (PRLog.ENABLE_LOGS) {
                    PRLog.d("Collection", "Failed to get the last 2 collection details");
                }
                // Failures are shown only right after a service, as completed with data not
                // available; an initial fetch fails silently.
                if (afterService) {
                    showCollectionMessageRes(R.string.collection_completed, R.string.data_not_available);
                    showStartButton();
                }
            }
        });
    }

    /**
     * bind the last collection data; if afterService is true and nothing was sold, show the
     * "no transactions" message
     */
    private void bindLastCollection(PRCollection lastCollection, boolean afterService) {
        if (lastCollection != null) {
            // The end time is taken as epoch seconds and formatted as date, then as 12-hour time
            // with zone.
            lastCollectionDate.setText(Utils.epochSecs2DateString(lastCollection.getEndTime(), "MMM dd, yyyy"));
            lastCollectionTime.setText(Utils.epochSecs2TimeString(lastCollection.getEndTime(), "hh:mm a z"));
            // After a service, a total of zero or less replaces the completion sub line with the
            // no-transactions message.
            if (afterService && lastCollection.getSales().getTotalSalesAmount() <= 0L) {
                showCollectionMessageRes(R.string.collection_completed, R.string.no_transactions_toupload);
            }
            // The amount panel appears only when a total-sales string exists; the bag id row
            // appears only when the collection has a bag id.
            if (!TextUtils.isEmpty(lastCollection.getSales().getTotalSales())) {
                collectionAmount.setText(lastCollection.getSales().getTotalSales());
                lastCollectionAfterService.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(lastCollection.getBagId())) {
                    bagIdContainer.setVisibility(View.VISIBLE);
                    bagIdDivider.setVisibility(View.VISIBLE);
                    bagIdValue.setText(lastCollection.getBagId());
                } else {
                    bagIdContainer.setVisibility(View.GONE);
                    bagIdDivider.setVisibility(View.GONE);
                }
            } else {
                lastCollectionAfterService.setVisibility(View.GONE);
            }

            // The meter line is built as label, two spaces, colon, two spaces, amount, space and
            // cent sign; copyMobileMeter depends on this layout.
            if (!TextUtils.isEmpty(lastCollection.getSalesTillDate().getMobileMeterLabel())) {
                mobileMeterLayout.setVisibility(View.VISIBLE);
                mobileMeterDivider.setVisibility(View.VISIBLE);
                mobileMeterText.setText(lastCollection.getSalesTillDate().getMobileMeterLabel() + "  :  " + lastCollection.getSalesTillDate().getMobileSalesAmount() + " " + centSymbol);
            } else {
                mobileMeterLayout.setVisibility(View.GONE);
                mobileMeterDivider.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCollectionsEnabled() {
        // The operator is read from the singleton on every call, so the answer follows the current
        // account.
        AccountManager accountManager = AccountManager.getInstance();
        PROperator operator = accountManager.getOperator();
        return operator != null && operator.isCollectionsEnabled();
    }

    private boolean isDeviceImageFromCamera() {
        return deviceImageSetFromCamera;
    }

    private boolean isFwUpdateActive() {
        // Example: firmware-only mode gives true; in a collection, fwUpdateRequired gives true
        // until rebootPending is set, and false after that.
        return firmwareUpdateMode || (fwUpdateRequired && !rebootPending);
    }

    private void setDeviceImageSetFromCamera(boolean deviceImageFromCamera) {
        this.deviceImageSetFromCamera = deviceImageFromCamera;
    }

    private void logImageUpload() {
        // Logs an analytics event with back-card as the source.
        FlurryManager.logEvent("EVENT_IMAGE_UPLOAD_LAUNCHED", FlurryManager.getDataMap("source", "back-card"));
    }

    private void setSoftInputAdjustResize() {
        // Forces the soft input state to always visible while the name is being edited.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void onCameraPermissionGranted() {
        // Expects bagIdDialog to exist, which happens once startCollectionFlow has shown it with
        // bag ids enabled.
        bagIdDialog.showScannerView();
    }
}
