/*
 * This tab runs a collection, or a plain transaction upload, over the nearby devices the user
 * selects, one device at a time. devicesLoaded builds the rows and preselects devices that have
 * pending transactions or an overdue collection. Start hands the first waiting device to the host
 * through connectForCollection. SDK callbacks then end that device through setDeviceStatus, which
 * bumps completedCount and starts the next waiting device. The counters selectedCount,
 * completedCount and successCount drive the progress bar, the header texts and which buttons show.
 * Row status codes are 0 waiting, 1 started, 2 succeeded, and 3 failed, cancelled or unsupported.
 */
package com.calvanor.calvanor.fragments.maintanence;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.MaintenanceListAdapter;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRCollectionList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectionsTab extends BaseMaintenanceFragment implements View.OnClickListener
{
    private final String logTag = this.getClass().getSimpleName();

    private TextView nearbyDevicesText;
    private TextView selectedDevicesText;
    private ImageView recordCheckbox;
    private Button startButton;
    private Button cancelButton;
    private Button retryButton;
    private Button doneButton;
    private LinearLayout recordCollectionRow;
    private LinearLayout overallProgressSection;
    private TextView overallProgressText;
    private ProgressBar overallProgressBar;
    private RecyclerView machinesList;
    private MaintenanceListAdapter listAdapter;
    /**
     * This holds the size of the last non-empty device list loaded, and is shown in the nearby
     * devices text.
     */
    private int nearbyDeviceCount;
    /**
     * This is the number of checked devices. It is recounted on load and moves by one per toggle,
     * and a run is complete once completedCount equals it.
     */
    private int selectedCount;
    /**
     * This counts the devices that ended with status 2 in the current run. Comparing it to
     * selectedCount decides whether retry is offered.
     */
    private int successCount;
    /**
     * This counts the devices that ended, successfully or not, in the current run. It is capped at
     * selectedCount.
     */
    private int completedCount;
    /**
     * This is true from start until done is pressed. It switches updateButtons between run mode
     * and selection mode.
     */
    private boolean collectionInProgress;
    /**
     * When true, each device records a collection and then fetches its sales summary. When false,
     * only transactions are uploaded. It also chooses the wording of most messages.
     */
    private boolean recordCollection = true;
    private boolean recordCollectionCapable;
    private SimpleDateFormat dateFormat;
    /**
     * The rows are shared with the adapter by position, so indexes from findDeviceIndex are also
     * adapter positions.
     */
    private List<MaintenanceDevice> devices;
    private String centSymbol;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View fragView = inflater.inflate(R.layout.fragment_collections, container, false);

        // This formats each row's last collection time with a two-digit year and a 12-hour clock
        // with AM/PM.
        dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");
        // The cent sign is built from its HTML entity. It is appended to the mobile sales amount
        // in loadDeviceSales.
        centSymbol = Html.fromHtml("&cent;").toString();

        nearbyDevicesText = fragView.findViewById(R.id.nearby_devices);
        selectedDevicesText = fragView.findViewById(R.id.selected_devices);
        recordCollectionRow = fragView.findViewById(R.id.record_collection);
        recordCheckbox = fragView.findViewById(R.id.record_collection_checkbox);

        recordCollectionCapable = AccountManager.getInstance().getOperator() != null &&
                AccountManager.getInstance().getOperator().isCollectionsEnabled();

        // Recording defaults on only for accounts with collections enabled. For other accounts the
        // row is hidden, so they cannot switch it on.
        recordCollection = recordCollectionCapable;

        updateRecordCheckbox(recordCollectionCapable);

        recordCollectionRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The row can only be clicked while visible, so passing true keeps it shown while
                // the checkbox icon swaps.
                recordCollection = !recordCollection;
                updateRecordCheckbox(true);
            }
        });

        startButton = fragView.findViewById(R.id.start_collection_btn);
        startButton.setOnClickListener(this);

        cancelButton = fragView.findViewById(R.id.cancel_collection_btn);
        cancelButton.setOnClickListener(this);

        retryButton = fragView.findViewById(R.id.retry_collection_btn);
        retryButton.setOnClickListener(this);

        doneButton = fragView.findViewById(R.id.done_collection_btn);
        doneButton.setOnClickListener(this);

        overallProgressSection = fragView.findViewById(R.id.overall_collection_progress_section);
        // The overall progress section stays hidden until a run starts.
        overallProgressSection.setVisibility(View.GONE);

        overallProgressText = fragView.findViewById(R.id.overall_collection_progress_text);
        overallProgressBar = fragView.findViewById(R.id.overall_collection_progress);

        machinesList = fragView.findViewById(R.id.machines_list);
        machinesList.setHasFixedSize(true);
        LinearLayoutManagerWithSmoothScroller linearLayoutManager =
                new LinearLayoutManagerWithSmoothScroller(getActivity());
        machinesList.setLayoutManager(linearLayoutManager);

        devices = new ArrayList<>();

        listAdapter = new MaintenanceListAdapter(getActivity(), new MaintenanceListAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // A row tap flips that device's selection and adjusts the selected count.
                toggleDeviceSelection(position);
            }
        });

        machinesList.setAdapter(listAdapter);
        return fragView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The texts and buttons are rebuilt from the counters, which persist for the life of this
        // fragment instance.
        updateNearbyCount();
        updateButtons();
    }

    @Override
    public void devicesLoaded(List<PRDevice> devices)
    {
        // A null or empty list is ignored, so the current rows and counters stay as they were.
        if (devices != null && !devices.isEmpty())
        {
            List<MaintenanceDevice> newList = new ArrayList<>();
            // The selected count restarts at zero and counts only the devices preselected below.
            selectedCount = 0;
            for (PRDevice d : devices)
            {
                if (d == null)
                {
                    continue;
                }

                MaintenanceDevice device = new MaintenanceDevice(d);

                // A device without mode support is shown as ended with status 3 and is never
                // preselected, so startNextDevice skips it.
                if (!d.isModesSupported())
                {
                    device.setSelected(false);
                    device.setFinalMsg(getString(R.string.firmware_not_supported));
                    device.setStatus(3);
                }
                else
                {
                    // A supported device starts waiting with status 0. It is checked only when
                    // isCollectionDue says a collection is due.
                    boolean collectionDue = isCollectionDue(d);

                    device.setSelected(collectionDue);

                    if (collectionDue)
                    {
                        selectedCount++;
                    }

                    device.setStatus(0);
                    device.setProgressMsg(getString(R.string.pending_transactions_colon, pendingTransactionsText(d)));
                }

                // The service end time is in seconds, hence the multiply by 1000 for Date. A time
                // of zero or less shows no last-collection line.
                if (recordCollectionCapable && d.getDeviceInfo() != null && d.getDeviceInfo().getLastServiceEndTime() > 0)
                {
                    device.setInfo1(getString(R.string.last_collection));
                    device.setInfo2(dateFormat.format(new Date(d.getDeviceInfo().getLastServiceEndTime() * 1000L)));
                }

                newList.add(device);
            }

            // The row list and nearby count are replaced only once the adapter exists.
            if (listAdapter != null)
            {
                listAdapter.setReadOnly(false);
                listAdapter.updateData(newList);
                this.devices = newList;
                nearbyDeviceCount = this.devices.size();
            }
            updateNearbyCount();
            updateButtons();
            updateOverallProgress(false);
        }
    }

    @Override
    public void onConnectionNotification(long deviceId, PRConnectionEvent prConnectionEvent)
    {
        if (PRLog.ENABLE_LOGS)
        {
            PRLog.d(this.logTag, "onConnectionNotification - " + prConnectionEvent + " for deviceId = " + deviceId);
        }

        // CONNECTING and CONNECTION_SUCCESS only change the row's progress text. Connection errors
        // and refused starts end the device as failed, which moves on to the next device. The
        // upload-ended event decides between success and failure. Other events are ignored.
        switch (prConnectionEvent)
        {
        case CONNECTING:
        {
            setDeviceProgressResource(findDeviceIndex(deviceId), R.string.connecting_to_bk);
            break;
        }
        case CONNECTION_ERROR:
        {
            onConnectionFailed(deviceId);
            break;
        }
        case CONNECTION_FAILED_INVALID_AUTHORIZATION:
        case CONNECTION_FAILED_INSUFFICIENT_BALANCE:
        case CONNECTION_FAILED_KEY_NOT_IN_ONE_BUTTON_MODE:
        {
            onStartFailed(deviceId);
            break;
        }
        case SERVICE_TRANSACTION_UPLOAD_ENDED:
        {
            handleUploadEnded(deviceId);
            break;
        }
        case CONNECTION_SUCCESS:
        {
            onDataTransferStarted(deviceId);
            break;
        }
        case CONNECTION_CANCELLED:
        {
            onDeviceCancelled(findDeviceIndex(deviceId));
            break;
        }
        }

    }

    @Override
    public void onServiceProgress(long deviceId, PRServiceType prServiceType, int progress, int maxProgress)
    {
        if (PRLog.ENABLE_LOGS)
        {
            PRLog.d(this.logTag, "onServiceProgress progress = " + progress + " max = " + maxProgress + " for deviceId = " + deviceId);
        }
        // The device id is mapped to its row position, which is used for every update below.
        final int index = findDeviceIndex(deviceId);
        final MaintenanceDevice device = devices.get(index);

        if (device == null)
        {
            return;
        }

        if (!device.isProcessingStarted())
        {
            // Device has started uploading.
            device.setProcessingStarted(true);
        }

        // Both counts are stored so handleUploadEnded can later check that the current progress
        // reached the maximum.
        device.setMaxProgress(maxProgress);
        device.setCurrentProgress(progress);
        device.setProgressMsg(getString(R.string.collection_progress, device.getCurrentProgress(), device.getMaxProgress()));

        deviceStatusUpdated(index, device);

        // When the last item arrives during a recorded collection, a post 10 ms later replaces the
        // count text with the ending message. The Handler is bound to the looper of the thread
        // running this callback.
        if (progress == maxProgress && recordCollection)
        {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    setDeviceProgressResource(index, R.string.ending_collection);
                    deviceStatusUpdated(index, device);
                }
            }, 10);
        }
    }

    @Override
    public void onServiceError(long deviceId, PRServiceError prServiceError, String errorMsg)
    {
        if (PRLog.ENABLE_LOGS)
        {
            PRLog.d(this.logTag, "onServiceError prServiceError = " + prServiceError + " for deviceId = " + deviceId);
        }

        // Start-stage errors fail the device with the start message. SERVICE_FAILED goes through
        // handleUploadEnded, so a device whose progress reached its maximum still counts as a
        // success. A failed end of collection and a lost connection each fail the device with
        // their own message. Any other error leaves the row unchanged.
        if (PRServiceError.AUTH_ERROR.equals(prServiceError) || PRServiceError.START_COLLECTION_FAILED.equals(prServiceError)
                || PRServiceError.CONNECTION_FAILED_INSUFFICIENT_BALANCE.equals(prServiceError))
        {
            onStartFailed(deviceId);
        }
        else if (PRServiceError.SERVICE_FAILED.equals(prServiceError))
        {
            handleUploadEnded(deviceId);
        }
        else if (PRServiceError.END_COLLECTION_FAILED.equals(prServiceError))
        {
            failDevice(findDeviceIndex(deviceId), 3
                    , R.string.failed_complete_collection);
        }
        else if (PRServiceError.CONNECTION_TIMEOUT.equals(prServiceError) || PRServiceError.LOST_DEVICE_ADDRESS.equals(prServiceError))
        {
            onConnectionFailed(deviceId);
        }
    }

    private void onDataTransferStarted(long deviceId)
    {
        int index = findDeviceIndex(deviceId);
        setDeviceProgressResource(index, R.string.initiating_data_transfer);
    }

    private void onStartFailed(long deviceId)
    {
        int index = findDeviceIndex(deviceId);
        // The failure text depends on the mode, naming either the collection or the transaction
        // upload.
        failDevice(index, 3, recordCollection
                ? R.string.failed_start_collection : R.string.failed_start_txn_upload);

    }

    private void onConnectionFailed(long deviceId)
    {
        int index = findDeviceIndex(deviceId);
        failDevice(index, 3, R.string.failed_connect_to_bk);
    }

    private void handleUploadEnded(long deviceId)
    {
        int index = findDeviceIndex(deviceId);
        MaintenanceDevice device = devices.get(index);

        // Success requires the current progress to equal the maximum: 25 of 25 passes, while 24 of
        // 25 fails the device. In record mode the success is finished asynchronously by
        // loadDeviceSales. Otherwise it is counted here, and the row shows the transaction count.
        if (device != null && device.getCurrentProgress() == device.getMaxProgress())
        {
            if (recordCollection)
            {
                loadDeviceSales(deviceId);
            }
            else
            {
                successCount++;
                // The last-collection lines are cleared because no collection was recorded in this
                // mode.
                device.setInfo1(null);
                device.setInfo2(null);
                setDeviceStatus(index, 2
                        , getString(R.string.transactions_colon_value, device.getCurrentProgress()));
            }
        }
        else
        {
            int resource = recordCollection ? R.string.failed_complete_collection : R.string.failed_upload_txns;
            failDevice(index, 3, resource);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.start_collection_btn:
        {
            startCollection();
            break;
        }
        case R.id.cancel_collection_btn:
        {
            cancelSelectedDevices();
            break;
        }
        case R.id.retry_collection_btn:
        {
            retrySelectedDevices();
            break;
        }
        case R.id.done_collection_btn:
        {
            // Done leaves run mode, zeroes every counter, makes the list editable again and asks
            // the host to reset.
            collectionInProgress = false;
            completedCount = 0;
            successCount = 0;
            selectedCount = 0;

            listAdapter.setReadOnly(false);
            updateOverallProgress(true);
            activityListener.reset(0);

            break;
        }
        }

        // Each button press ends by refreshing the count texts and the button set from the
        // counters it just changed.
        updateNearbyCount();
        updateButtons();
    }

    private void startCollection()
    {
        // The run counters are cleared, but selectedCount is kept because it is the run's target.
        collectionInProgress = true;
        completedCount = 0;
        successCount = 0;
        activityListener.updateProgressText(getString(recordCollection ? R.string.collection_in_progress
                : R.string.uploading_transactions), false);

        // The adapter is made read only for the run before the first waiting device is started.
        listAdapter.setReadOnly(true);
        listAdapter.notifyDataSetChanged();

        updateOverallProgress(true);
        startNextDevice();
    }

    private void updateButtons()
    {
        if (collectionInProgress)
        {
            recordCollectionRow.setVisibility(View.GONE);

            // Once every selected device has ended, done is shown. Retry is also shown when some
            // device did not succeed: 3 successes of 4 selected shows retry. Until the run ends,
            // only cancel is offered.
            if (isCollectionComplete())
            {
                if (successCount == selectedCount)
                {
                    retryButton.setVisibility(View.GONE);
                }
                else
                {
                    retryButton.setVisibility(View.VISIBLE);
                }
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
            else
            {
                cancelButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }

            startButton.setVisibility(View.GONE);
        }
        else
        {
            startButton.setVisibility(View.VISIBLE);
            // Outside a run, start is enabled only when at least one device is selected.
            if (selectedCount < 1)
            {
                startButton.setEnabled(false);
            }
            else
            {
                startButton.setEnabled(true);
            }

            if (recordCollectionCapable)
            {
                recordCollectionRow.setVisibility(View.VISIBLE);
            }

            cancelButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }

    }

    private void updateNearbyCount()
    {
        nearbyDevicesText.setText(getString(R.string.nearby_devices, nearbyDeviceCount));
        updateSelectedText();
    }

    private void updateOverallProgress(boolean show)
    {
        if (show)
        {
            // The bar's maximum is selectedCount, so 2 ended of 5 selected reads 2 of 5.
            overallProgressText.setText(getString(R.string.overall_progress, completedCount, selectedCount));
            overallProgressBar.setMax(selectedCount);
            overallProgressBar.setProgress(completedCount);
            overallProgressSection.setVisibility(View.VISIBLE);
        }
        else
        {
            overallProgressText.setText("");
            overallProgressBar.setMax(0);
            overallProgressBar.setProgress(100);
            overallProgressSection.setVisibility(View.GONE);
        }

    }

    private void incrementCompletedCount()
    {
        // completedCount is capped at selectedCount so that isCollectionComplete, which tests
        // equality, stays reachable.
        if (completedCount < selectedCount)
        {
            completedCount++;
        }

        updateOverallProgress(true);
    }

    private boolean isCollectionComplete()
    {
        // This needs a run in progress. With zero devices selected it is true as soon as the run
        // starts.
        return (collectionInProgress && completedCount == selectedCount);
    }

    private void failDevice(int index, int status, int resource)
    {
        // A failed device takes the same path as a success, so the run still moves to the next
        // device.
        setDeviceStatus(index, status, getString(resource));
    }

    /**
     * writeVisible decides whether the record row shows at all. When it is shown, the icon mirrors
     * recordCollection.
     */
    private void updateRecordCheckbox(boolean writeVisible)
    {
        if (writeVisible)
        {
            if (recordCollection)
            {
                recordCheckbox.setImageResource(R.drawable.icon_checkbox_selected);
            }
            else
            {
                recordCheckbox.setImageResource(R.drawable.icon_checkbox);
            }
            recordCollectionRow.setVisibility(View.VISIBLE);
        }
        else
        {
            recordCollectionRow.setVisibility(View.GONE);
        }
    }

    private void updateSelectedText()
    {
        // Once every selected device has ended, the text changes from the selected count to
        // successes out of selected, such as 3 of 4.
        if (selectedCount > 0 && selectedCount == completedCount)
        {
            selectedDevicesText.setText(getString(R.string.successful_devices, successCount, selectedCount));
        }
        else
        {
            selectedDevicesText.setText(getString(R.string.selected_devices, selectedCount));
        }
    }

    private void toggleDeviceSelection(int position)
    {
        MaintenanceDevice device = devices.get(position);

        if (device != null)
        {
            boolean checked = !device.isSelected();
            device.setSelected(checked);

            // The row is redrawn first. The count then moves by one per tap, so it matches the
            // checked rows as long as each tap flips exactly one row.
            deviceStatusUpdated(position, device);

            if (checked)
            {
                selectedCount++;
            }
            else
            {
                selectedCount--;
            }

            updateSelectedText();
            updateButtons();
        }
    }

    private void cancelSelectedDevices()
    {
        for (int index = 0; index < devices.size(); index++)
        {
            MaintenanceDevice device = devices.get(index);
            final boolean isSelected = device != null && device.isSelected();
            // Only selected devices that are still waiting (0) or started (1) are cancelled.
            // Devices that already ended keep their result.
            final boolean failUnstarted = isSelected && device.getStatus() == 0;
            final boolean failConnecting = isSelected && device.getStatus() == 1;
            if (failUnstarted || failConnecting)
            {
                // Only a started device has a service running, so the host is asked to cancel just
                // that one.
                if (failConnecting)
                {
                    activityListener.cancelService(device.getDevice().getDeviceId());
                }

                device.setStatus(3);
                device.setFinalMsg(getString(recordCollection ? R.string.collection_canceled
                        : R.string.uploading_transactions_canceled));
                device.setProgressMsg(null);
            }
        }

        // This marks the run as ended, so isCollectionComplete turns true and the buttons switch
        // to done and retry. successCount is untouched, so retry is offered unless every selected
        // device had already succeeded.
        completedCount = selectedCount;
        listAdapter.updateData(devices);
        listAdapter.notifyDataSetChanged();
        activityListener.updateProgressText(getString(recordCollection ? R.string.collection_summary
                : R.string.summary), false);
        updateOverallProgress(false);
    }

    private boolean isCollectionDue(PRDevice device)
    {
        Date now = new Date();

        if (device.getDeviceInfo() != null)
        {
            // Any pending transaction makes a device due. Failing that, with collections enabled,
            // a device is due once more than 86400 seconds have passed since its last service end.
            // For example, an end at second 100000 with now at second 200000 gives 100000, so it
            // is due. A device without info is never due.
            if (device.getDeviceInfo().getPendingTransactionsCount() > 0)
            {
                return true;
            }
            else if (AccountManager.getInstance().getOperator() != null && AccountManager.getInstance().getOperator()
                    .isCollectionsEnabled() && (now.getTime() / 1000) - device.getDeviceInfo().getLastServiceEndTime() >
                    (60 * 60 * 24) /* 24 hrs */)
            {
                return true;
            }
        }

        return false;
    }

    private void startNextDevice()
    {
        // This takes the first selected, waiting device in list order and hands exactly one device
        // to the host per call. The next call comes from setDeviceStatus when that device ends.
        // When the counters show every device has ended, the summary is shown instead.
        if (completedCount < selectedCount)
        {
            for (int index = 0; index < devices.size(); index++)
            {
                MaintenanceDevice device = devices.get(index);
                if (device != null && device.isSelected() && device.getStatus() == 0)
                {
                    // The device is marked started before connecting so that later calls skip it.
                    // The scroll below aims one row above it: index 5 scrolls to 4, and indexes 0
                    // and 1 scroll to the top.
                    device.setStatus(1);

                    // Scroll to current element
                    machinesList.smoothScrollToPosition(index < 2 ? 0 : index - 1);

                    if (recordCollection)
                    {
                        setDeviceProgressResource(index, R.string.starting_service);
                    }

                    activityListener.connectForCollection(device.getDevice().getDeviceId(), recordCollection);

                    break;
                }
            }
        }
        else
        {
            // All selected devices have ended, so the progress bar is hidden, the summary header
            // is set and the buttons switch to their end state.
            updateOverallProgress(false);
            activityListener.updateProgressText(getString(recordCollection ? R.string.collection_summary
                    : R.string.summary), false);
            updateSelectedText();
            updateButtons();
        }
    }

    @Override
    public void deviceStatusUpdated(int position, MaintenanceDevice device)
    {
        // This pushes a single row to the adapter, and does nothing before the view has been
        // created.
        if (listAdapter != null)
        {
            listAdapter.updateData(position, device);
        }
    }

    private void setDeviceStatus(int index, int status, String msg)
    {
        MaintenanceDevice device = devices.get(index);

        // The final message replaces the progress text on the row.
        if (device != null)
        {
            device.setStatus(status);
            device.setFinalMsg(msg);
            device.setProgressMsg(null);
            deviceStatusUpdated(index, device);
        }

        // Every ended device counts toward completion and triggers the next start, whether or not
        // its row was found. This chain is what moves the run forward.
        incrementCompletedCount();
        startNextDevice();
    }

    private void setDeviceProgressResource(int index, int resource)
    {
        setDeviceProgressMessage(index, getString(resource));
    }

    private void setDeviceProgressMessage(int index, String message)
    {
        MaintenanceDevice device = devices.get(index);

        // Only the progress text changes here. Status and counters are left alone.
        if (device != null)
        {
            device.setProgressMsg(message);
            deviceStatusUpdated(index, device);
        }
    }

    private int findDeviceIndex(long deviceId)
    {
        // This is a linear search by SDK device id. It returns -1 when no row matches, and it
        // expects every row to be non-null.
        for (int i = 0; i < devices.size(); i++)
        {
            MaintenanceDevice device = devices.get(i);
            if (device.getDevice().getDeviceId() == deviceId)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Callbacks this tab does not use are left empty.
     */
    @Override
    public void onBKConnectUpdated(String deviceBk, String deviceName)
    {
    }

    @Override
    public void onAllTransactionsUploaded(long deviceId)
    {
    }

    @Override
    public void onLaundryConfigAck(long deviceId)
    {
    }

    @Override
    public void onTransactionUploaded(long deviceId, String transactionUUID, String message, boolean isSuccessful)
    {
    }

    @Override
    public void onWiFiConfigAck(long deviceId)
    {
    }

    private void retrySelectedDevices()
    {
        for (MaintenanceDevice device : devices)
        {
            // Each failed or cancelled selected device goes back to waiting and is taken off
            // completedCount. For example, 4 ended with 1 failed leaves 3, so the run resumes and
            // completes again at 4.
            if (device != null && device.isSelected() && device.getStatus() == 3)
            {
                device.setStatus(0);
                device.setFinalMsg(null);
                completedCount--;
            }
        }

        listAdapter.updateData(devices);
        listAdapter.notifyDataSetChanged();
        activityListener.updateProgressText(getString(recordCollection ? R.string.collection_in_progress
                : R.string.uploading_transactions), false);
        updateOverallProgress(true);

        // Collection stays in progress from the earlier run, so this restarts the
        // one-device-at-a-time chain.
        startNextDevice();
    }

    private String pendingTransactionsText(PRDevice device)
    {
        String pending = null;

        if (device != null && device.getDeviceInfo() != null)
        {
            long transactionsPending = device.getDeviceInfo().getPendingTransactionsCount();
            // Counts under ten are shown exactly, and larger counts are rounded down to a multiple
            // of ten: 37 becomes 30 and 120 stays 120. Both use the plus format. Without device
            // info the result is null.
            if (device.getDeviceInfo().getPendingTransactionsCount() < 10)
            {
                pending = getString(R.string.n_plus, transactionsPending);
            }
            else
            {
                pending = getString(R.string.n_plus, (transactionsPending / 10) * 10);
            }
        }

        return pending;
    }

    private void loadDeviceSales(long deviceId)
    {
        // The sales fetch runs only when the account has stored credentials, and it asks for one
        // collection for the device.
        if (AccountManager.getInstance().hasAuthCredentials())
        {
            // The row index is found before the asynchronous call, and the callbacks reuse it.
            final int index = findDeviceIndex(deviceId);
            CalvaNorSDK.INSTANCE.getApiManager().fetchCollectionList(deviceId, 1,
                    new PRApiResultCallback<PRCollectionList>()
                    {
                        @Override
                        public void onResponse(PRCollectionList result)
                        {
                            successCount++;
                            // When a collection comes back, the row shows the total sales, plus
                            // the mobile meter label and amount followed by the cent sign. Either
                            // way the device then ends as a success through setDeviceStatus.
                            if (result != null && result.getCollectionAtIndex(0) != null)
                            {
                                PRCollection collection = result.getCollectionAtIndex(0);
                                MaintenanceDevice device = devices.get(index);
                                if (device != null)
                                {
                                    device.setStatus(2);
                                    device.setInfo1(getString(R.string.amount_colon_value, collection.getSales().getTotalSales()));
                                    device.setInfo2(collection.getSalesTillDate().getMobileMeterLabel() + "  :  " +
                                            collection.getSalesTillDate().getMobileSalesAmount() + " " + centSymbol);
                                }
                            }
                            setDeviceStatus(index, 2, null);
                        }

                        @Override
                        public void onError(PRBaseResponse error)
                        {
                            // The upload itself ended with every step, so the device still
                            // succeeds, only without collection details.
                            successCount++;
                            setDeviceStatus(index, 2, null);
                        }
                    });
        }
    }
}
