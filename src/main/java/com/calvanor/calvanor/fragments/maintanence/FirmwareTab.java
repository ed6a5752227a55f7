/*
 * Shows nearby devices in a list and runs firmware updates on the selected ones, one device at a
 * time. devicesLoaded turns each device into a MaintenanceDevice row, and startUpdate puts the
 * screen into run mode. startNextDevice then marks the first waiting selected row as in progress
 * and asks activityListener to connect to it. Connection and service callbacks either change that
 * row's progress text or finish the row through finishDevice, which counts it and starts the next
 * row. The shared counters selectedCount, progressCount and successCount decide the button set,
 * the labels and the overall progress bar.
 */
package com.calvanor.calvanor.fragments.maintanence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.MaintenanceListAdapter;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class FirmwareTab extends BaseMaintenanceFragment implements View.OnClickListener {

	/**
	 * True from startUpdate until the Done button is pressed. While true, updateButtons shows the
	 * run-mode buttons instead of the update button.
	 */
	private boolean updating;
	private TextView overallProgressText;
	private ProgressBar overallProgressBar;
	private LinearLayout overallProgressSection;
	private MaintenanceListAdapter adapter;
	private List<MaintenanceDevice> devices;
	/**
	 * Number of rows whose selected flag is set. Toggling a row adjusts it, devicesLoaded and the
	 * Done button recount it, and it is the target that progressCount runs up to.
	 */
	private int selectedCount;
	/**
	 * Rows that finished with STATUS_GREEN in the current run. It is compared with selectedCount
	 * to decide whether Retry is offered.
	 */
	private int successCount;
	/**
	 * Selected rows that have reached a final state. incrementProgress keeps it at or below
	 * selectedCount, cancelUpdate jumps it to selectedCount, and retryUpdate lowers it by one for
	 * each failed row it requeues.
	 */
	private int progressCount;
	/**
	 * Size of the last loaded row list, shown in the nearby-devices label.
	 */
	private int totalDevices;
    private TextView nearbyDevicesLabel;
    private TextView selectedDevicesLabel;
    private RecyclerView devicesList;
    private Button updateFirmwareButton;
    private Button cancelButton;
    private Button retryButton;
    private Button doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware, container, false);

        nearbyDevicesLabel = view.findViewById(R.id.nearby_devices);
        selectedDevicesLabel = view.findViewById(R.id.selected_devices);
        updateFirmwareButton = view.findViewById(R.id.update_firmware_button);
        updateFirmwareButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.cancel_fw_update_btn);
        cancelButton.setOnClickListener(this);
        retryButton = view.findViewById(R.id.retry_fw_update_btn);
        retryButton.setOnClickListener(this);
        doneButton = view.findViewById(R.id.done_fw_update_btn);
        doneButton.setOnClickListener(this);
        overallProgressSection = view.findViewById(R.id.overall_fw_progress_section);
        overallProgressSection.setVisibility(View.GONE);
        overallProgressText = view.findViewById(R.id.overall_fw_progress_text);
        overallProgressBar = view.findViewById(R.id.overall_fw_progress);
        devicesList = view.findViewById(R.id.machines_list);
        // Rows are started one after another by position, and startNextDevice scrolls to each row
        // in turn.
        devicesList.setHasFixedSize(true);

        devicesList.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        devices = new ArrayList<>();
        adapter = new MaintenanceListAdapter(getActivity(), new MaintenanceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                toggleSelection(position);
            }
        });
        devicesList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNearbyText();
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.update_firmware_button:
            startUpdate();
            break;
        case R.id.cancel_fw_update_btn:
            cancelUpdate();
            break;
        case R.id.retry_fw_update_btn:
            retryUpdate();
            break;
        case R.id.done_fw_update_btn:
            // Leaves run mode: counters are cleared and rows become editable again. The selection
            // flags on the rows are not cleared, so the selected count is recounted from them.
            updating = false;
            progressCount = 0;
            successCount = 0;
            selectedCount = 0;
            for (MaintenanceDevice device : devices) {
                if (device != null && device.isSelected()) {
                    selectedCount++;
                }
            }
            adapter.setReadOnly(false);
            updateOverallProgress(false);
            activityListener.reset(1);
            break;
        }
        updateNearbyText();
        updateButtons();
    }

    @Override
    public void devicesLoaded(List<PRDevice> devices) {
        // A null or empty list returns early, so the rows, counters and labels from the previous
        // load stay in place.
        if (devices == null || devices.isEmpty()) {
            return;
        }

        List<MaintenanceDevice> bkList = new ArrayList<>();
        // The selection is rebuilt from scratch because every row below is created new.
        selectedCount = 0;

        for (PRDevice device : devices) {
            if (device == null) {
                continue;
            }
            MaintenanceDevice fwDevice = new MaintenanceDevice(device);
            // Fills the row's version lines and reports whether an update applies. A device
            // without device info yields false here.
            boolean needsFirmwareUpdate = prepareDeviceInfo(fwDevice);
            fwDevice.setFirmwareService(true);
            // Rows fall into three groups. Unsupported devices become red and unselected.
            // Up-to-date devices become STATUS_IM_COOL, which toggleSelection refuses to change.
            // All other devices wait at STATUS_INIT.
            if (!device.isModesSupported()) {
                fwDevice.setSelected(false);
                fwDevice.setFinalMsg(getString(R.string.firmware_not_supported));
                fwDevice.setStatus(MaintenanceDevice.STATUS_RED);
            } else if (!needsFirmwareUpdate) {
                fwDevice.setSelected(false);
                fwDevice.setFinalMsg(getString(R.string.fwupdate_not_required));
                fwDevice.setStatus(MaintenanceDevice.STATUS_IM_COOL);
            } else {
                // Both checks inside needsUpdate have already passed in this branch, so the row
                // starts selected and counts toward selectedCount.
                boolean selected = needsUpdate(device);
                fwDevice.setSelected(selected);
                if (selected) {
                    selectedCount++;
                }
                fwDevice.setStatus(MaintenanceDevice.STATUS_INIT);
            }
            bkList.add(fwDevice);
        }
        // The new rows are only kept once onCreateView has created the adapter. Before then the
        // labels are refreshed from the old list and counts.
        if (adapter != null) {
            adapter.setReadOnly(false);
            adapter.updateData(bkList);
            this.devices = bkList;
            totalDevices = bkList.size();
        }
        updateNearbyText();
        updateButtons();
        updateOverallProgress(false);
    }

    @Override
    public void onServiceError(long id, PRServiceError error, String failureMsg) {
        // Service errors go to the same finishing paths as connection events. Start, authorisation
        // and balance failures are reported as a failed start. A failed service run is judged by
        // its recorded progress in onFirmwareUpdateEnded. Timeouts and a lost address count as
        // connection errors. Any other error is ignored.
        if (PRServiceError.AUTH_ERROR.equals(error) ||
                PRServiceError.START_COLLECTION_FAILED.equals(error) ||
                PRServiceError.CONNECTION_FAILED_INSUFFICIENT_BALANCE.equals(error)) {
            onStartFailed(id);
        } else if (PRServiceError.END_COLLECTION_FAILED.equals(error)) {
            int deviceIndex = findDeviceIndex(id);
            finishDeviceWithResource(deviceIndex, MaintenanceDevice.STATUS_RED, R.string.failed_complete_collection);
        } else if (PRServiceError.SERVICE_FAILED.equals(error)) {
            onFirmwareUpdateEnded(id);
        } else if (PRServiceError.CONNECTION_TIMEOUT.equals(error) ||
                PRServiceError.LOST_DEVICE_ADDRESS.equals(error)) {
            onConnectionError(id);
        }
    }

    // Service progress notification
    @Override
    public void onServiceProgress(long id, PRServiceType type, int progress,
                                  int maxProgress) {
        // The row is looked up by device id each time, because callbacks carry only the id.
        int deviceIndex = findDeviceIndex(id);
        MaintenanceDevice device = devices.get(deviceIndex);

        if (device != null) {
            // The maximum is taken from the first progress event and kept, so later events with a
            // different maxProgress do not rescale the percentage.
            if (!device.isProcessingStarted()) {
                device.setMaxProgress(maxProgress);
                device.setProcessingStarted(true);
            }
            device.setCurrentProgress(progress);
            int latchedMax = device.getMaxProgress();
            // Integer percentage of the stored maximum, for example progress 30 with a maximum of
            // 120 gives 3000 / 120 = 25. A stored maximum of zero or less gives 0 rather than a
            // division by zero.
            int percent = latchedMax > 0 ? progress * 100 / latchedMax : 0;
            device.setProgressMsg(getString(R.string.fwupdate_progress, percent, "%"));
            deviceStatusUpdated(deviceIndex, device);
        }
    }

    @Override
    public void onTransactionUploaded(long deviceId, String orderId, String receiptCode, boolean success) {
        // no actions.
    }

    @Override
    public void onAllTransactionsUploaded(long deviceId) {
        // no actions.
    }

    @Override
    public void onConnectionNotification(long deviceId, PRConnectionEvent eventType) {
        int deviceIndex = findDeviceIndex(deviceId);

        // CONNECTING, CONNECTION_SUCCESS and FIRMWARE_UPDATE_STARTED only change the row's
        // progress text. Failed, error and ended events finish the row, which also moves the queue
        // on.
        switch (eventType) {
        case CONNECTING:
            setDeviceProgressResource(deviceIndex, R.string.connecting_to_bk);
            break;
        case CONNECTION_FAILED_INVALID_AUTHORIZATION:
        case CONNECTION_FAILED_INSUFFICIENT_BALANCE:
        case CONNECTION_FAILED_KEY_NOT_IN_ONE_BUTTON_MODE:
            onStartFailed(deviceId);
            break;
        case CONNECTION_CANCELLED:
            onDeviceCancelled(deviceIndex);
            break;
        case CONNECTION_ERROR:
            onConnectionError(deviceId);
            break;
        case CONNECTION_SUCCESS:
            onConnectionSuccess(deviceId);
            break;
        case FIRMWARE_UPDATE_STARTED:
            onUpdatingStarted(deviceId);
            break;
        case FIRMWARE_UPDATE_ENDED:
            onFirmwareUpdateEnded(deviceId);
            break;
        default:
            break;
        }
    }

    @Override
    public void deviceStatusUpdated(int position, MaintenanceDevice device) {
        if (adapter != null) {
            adapter.updateData(position, device);
        }
    }

    private boolean needsUpdate(PRDevice device) {
        // The modes check is repeated here on top of isFirmwareOutdated.
        return device.isModesSupported() && isFirmwareOutdated(device);
    }

    private boolean isFirmwareOutdated(PRDevice device) {
        // With no device info the device is never treated as outdated. Otherwise the current and
        // target versions are compared with !=.
        return device.getDeviceInfo() != null &&
                (device.getDeviceInfo().getFirmwareVersion() != device.getDeviceInfo().getTargetVersion());
    }

    private boolean allDone() {
        // The run counts as finished once every selected row has reached a final state, and never
        // outside run mode.
        return updating && progressCount == selectedCount;
    }

    private void cancelUpdate() {
        // Only rows that are still waiting (INIT) or in flight (YELLOW) are cancelled, and the
        // in-flight row also gets cancelService. Rows that already succeeded or failed keep their
        // result.
        for (int i = 0; i < devices.size(); i++) {
            MaintenanceDevice device = devices.get(i);
            if (device != null && device.isSelected()) {
                if (device.getStatus() != MaintenanceDevice.STATUS_INIT && device.getStatus() != MaintenanceDevice.STATUS_YELLOW) {
                    continue;
                }
                if (device.getStatus() == MaintenanceDevice.STATUS_YELLOW) {
                    activityListener.cancelService(device.getDevice().getDeviceId());
                }
                device.setStatus(MaintenanceDevice.STATUS_RED);
                device.setFinalMsg(getString(R.string.fwupdate_canceled));
                device.setProgressMsg(null);
            }
        }
        // Jumping to selectedCount makes allDone true and stops startNextDevice from starting
        // another row. It also makes incrementProgress ignore any late finish event from the
        // cancelled device.
        progressCount = selectedCount;
        adapter.updateData(devices);
        adapter.notifyDataSetChanged();
        activityListener.updateProgressText(getString(R.string.fwupdate_summary), false);
        updateOverallProgress(false);
    }

    private void retryUpdate() {
        // Every selected red row is requeued, which includes rows that were cancelled as well as
        // rows that failed. Each one takes a step back off progressCount, for example 4 selected
        // with 1 success and 3 red goes from 4 to 1, so startNextDevice runs the 3 again.
        // successCount is kept, so earlier successes still count.
        for (MaintenanceDevice device : devices) {
            if (device != null && device.isSelected()) {
                if (device.getStatus() == MaintenanceDevice.STATUS_RED) {
                    device.setStatus(MaintenanceDevice.STATUS_INIT);
                    device.setFinalMsg(null);
                    progressCount--;
                }
            }
        }
        adapter.updateData(devices);
        adapter.notifyDataSetChanged();
        activityListener.updateProgressText(getString(R.string.fwupdate_in_progress), false);
        updateOverallProgress(true);
        startNextDevice();
    }

    private void updateButtons() {
        // In run mode, Cancel is shown while rows remain. When all rows are done, Done is shown,
        // plus Retry if any selected row did not succeed. Outside run mode only the update button
        // shows, and it is enabled only when at least one row is selected.
        if (updating) {
            if (allDone()) {
                if (successCount == selectedCount) {
                    retryButton.setVisibility(View.GONE);
                } else {
                    retryButton.setVisibility(View.VISIBLE);
                }
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
            updateFirmwareButton.setVisibility(View.GONE);
        } else {
            updateFirmwareButton.setVisibility(View.VISIBLE);
            if (selectedCount < 1) {
                updateFirmwareButton.setEnabled(false);
            } else {
                updateFirmwareButton.setEnabled(true);
            }
            cancelButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
    }

    private void updateNearbyText() {
        nearbyDevicesLabel.setText(getString(R.string.nearby_devices, totalDevices));
        updateSelectedText();
    }

    private boolean prepareDeviceInfo(MaintenanceDevice fwDevice) {
        PRDevice device = fwDevice.getDevice();
        boolean needsFirmwareUpdate = false;

        // Without a device or device info, the row's version lines are left untouched and the
        // method returns false.
        if (device != null && device.getDeviceInfo() != null) {
            PRDeviceInfo deviceInfo = device.getDeviceInfo();
            needsFirmwareUpdate = isFirmwareOutdated(device);

            // An outdated device shows its current version and the available target. An up-to-date
            // device clears the first line and shows only its current version on the second.
            if (needsFirmwareUpdate) {
                fwDevice.setInfo1(getString(R.string.current_version_colon, deviceInfo.getFirmwareVersion()));
                fwDevice.setInfo2(getString(R.string.update_available_colon, deviceInfo.getTargetVersion()));
            } else {
                fwDevice.setInfo1(null);
                fwDevice.setInfo2(getString(R.string.current_version_colon, deviceInfo.getFirmwareVersion()));
            }
        }
        return needsFirmwareUpdate;
    }

    private void onConnectionError(long deviceId) {
        int index = findDeviceIndex(deviceId);
        finishDeviceWithResource(index, MaintenanceDevice.STATUS_RED, R.string.failed_connect_to_bk);
    }

    private void onConnectionSuccess(long deviceId) {
        int deviceIndex = findDeviceIndex(deviceId);
        setDeviceProgressResource(deviceIndex, R.string.initiating_data_transfer);
    }

    private void onUpdatingStarted(long deviceId) {
        int deviceIndex = findDeviceIndex(deviceId);
        setDeviceProgressResource(deviceIndex, R.string.updating_firmware);
    }

    private void onFirmwareUpdateEnded(long deviceId) {
        int deviceIndex = findDeviceIndex(deviceId);
        MaintenanceDevice device = devices.get(deviceIndex);
        if (device == null) {
            return;
        }
        // The update is judged by how close the last progress came to the stored maximum. For
        // example, a maximum of 100 with a last progress of 99 gives a gap of 1 and counts as
        // success. A last progress of 98 gives a gap of 2 and counts as failure. SERVICE_FAILED
        // errors take this same path.
        int progressDiff = device.getMaxProgress() - device.getCurrentProgress();
        if (progressDiff > 1) {
            device.setStatus(MaintenanceDevice.STATUS_RED);
            finishDeviceWithResource(deviceIndex, MaintenanceDevice.STATUS_RED, R.string.failed_firmware_upgrade);
        } else {
            ++successCount;
            device.setStatus(MaintenanceDevice.STATUS_GREEN);
            // After success the stored firmware version is set to the target, so prepareDeviceInfo
            // now shows the device as up to date.
            if(device.getDevice().getDeviceInfo() != null)
                device.getDevice().getDeviceInfo().setFirmwareVersion(device.getDevice().getDeviceInfo().getTargetVersion());
            prepareDeviceInfo(device);
            finishDeviceWithResource(deviceIndex, MaintenanceDevice.STATUS_GREEN, R.string.fwupdate_successful);
        }
    }

    private void finishDeviceWithResource(int deviceIndex, int finishType, int stringResource) {
        finishDevice(deviceIndex, finishType, getString(stringResource));
    }

    private void setDeviceProgressResource(int deviceIndex, int stringResource) {
        setDeviceProgressMessage(deviceIndex, getString(stringResource));
    }

    /**
     * Writes the final message, clears the progress text and sets the status. It then counts the
     * row and starts the next one. The counting and the next start happen even when the row is
     * null.
     */
    private void finishDevice(int position, int status, String finalMsg) {
        MaintenanceDevice device = devices.get(position);
        if (device != null) {
            device.setFinalMsg(finalMsg);
            device.setProgressMsg(null);
            device.setStatus(status);
            deviceStatusUpdated(position, device);
        }
        incrementProgress();
        startNextDevice();
    }

    private void setDeviceProgressMessage(int position, String progressMsg) {
        MaintenanceDevice device = devices.get(position);
        if (device != null) {
            device.setProgressMsg(progressMsg);
            deviceStatusUpdated(position, device);
        }
    }

    private void startNextDevice() {
        // Picks the first selected row still at STATUS_INIT in list order, marks it YELLOW and
        // connects to it. Only one device is started per call, and the next one is started by
        // finishDevice. Once every selected row is counted, the summary and final buttons are
        // shown instead.
        if (progressCount < selectedCount) {
            for (int i = 0; i < devices.size(); i++) {
                MaintenanceDevice device = devices.get(i);
                if (device != null && device.isSelected()) {
                    if (device.getStatus() != MaintenanceDevice.STATUS_INIT) {
                        continue;
                    }
                    device.setStatus(MaintenanceDevice.STATUS_YELLOW);
                    // Scrolls to the row one above the started row so the row before it stays in
                    // view. For example, index 5 scrolls to 4, while index 0 or 1 scrolls to 0.
                    devicesList.smoothScrollToPosition(i >= 2 ? (i - 1) : 0);
                    activityListener.connectForFirmwareUpdate(device.getDevice().getDeviceId());
                    return;
                }
            }
        } else {
            updateOverallProgress(false);
            activityListener.updateProgressText(getString(R.string.fwupdate_summary), false);
            updateSelectedText();
            updateButtons();
        }
    }

    private void onStartFailed(long deviceId) {
        int deviceIndex = findDeviceIndex(deviceId);
        finishDeviceWithResource(deviceIndex, MaintenanceDevice.STATUS_RED, R.string.failed_start_fw_update);
    }

    private int findDeviceIndex(long deviceId) {
        for (int i = 0; i < devices.size(); i++) {
            MaintenanceDevice device = devices.get(i);
            if (device.getDevice().getDeviceId() == deviceId) {
                return i;
            }
        }
        // No row matches the id.
        return -1;
    }

    private void startUpdate() {
        // successCount and progressCount restart from zero, but selectedCount stays as chosen by
        // the user.
        updating = true;
        progressCount = 0;
        successCount = 0;
        activityListener.updateProgressText(getString(R.string.fwupdate_in_progress), false);
        // The adapter is set to read-only for the whole run and is set back to editable by the
        // Done button or by a new device load.
        adapter.setReadOnly(true);
        adapter.notifyDataSetChanged();
        updateOverallProgress(true);
        startNextDevice();
    }


    @Override
    void onDeviceCancelled(int deviceIndex) {
        super.onDeviceCancelled(deviceIndex);
    }

    @Override
    public void onBKConnectUpdated(String serialNumber, String firmwareVersion) {
        // no actions
    }

    @Override
    public void onWiFiConfigAck(long deviceId) {
        // no actions
    }

    @Override
    public void onLaundryConfigAck(long deviceId) {
        // no actions
    }

    private void updateOverallProgress(boolean visible) {
        if (visible) {
            overallProgressText.setText(getString(R.string.overall_progress, progressCount, selectedCount));
            overallProgressBar.setMax(selectedCount);
            overallProgressBar.setProgress(progressCount);
            overallProgressSection.setVisibility(View.VISIBLE);
        } else {
            overallProgressText.setText("");
            overallProgressBar.setMax(0);
            overallProgressBar.setProgress(100);
            overallProgressSection.setVisibility(View.GONE);
        }
    }

    private void incrementProgress() {
        // Capped at selectedCount, so a finish event that arrives after a cancel cannot push the
        // count past the total.
        if (progressCount < selectedCount) {
            progressCount++;
        }
        updateOverallProgress(true);
    }

    private void updateSelectedText() {
        // After a run has counted every selected row, the label switches from the selected count
        // to successes out of selected, for example successCount 3 and selectedCount 4. Before
        // that, and when nothing is selected, it shows the selected count.
        if (selectedCount > 0 && selectedCount == progressCount) {
            selectedDevicesLabel.setText(getString(R.string.successful_devices, successCount, selectedCount));
        } else {
            selectedDevicesLabel.setText(getString(R.string.selected_devices, selectedCount));
        }
    }

    private void toggleSelection(int position) {
        MaintenanceDevice device = devices.get(position);
        // Up-to-date rows cannot be selected. Every other non-null row, including unsupported red
        // ones, can be toggled, and each toggle moves selectedCount by one.
        if (device == null || device.getStatus() == MaintenanceDevice.STATUS_IM_COOL) {
            return;
        }
        boolean updatedValue = !device.isSelected();
        device.setSelected(updatedValue);
        deviceStatusUpdated(position, device);
        if (updatedValue) {
            selectedCount += 1;
        } else {
            selectedCount -= 1;
        }
        updateSelectedText();
        updateButtons();
    }
}
