/*
 * Shows maintenance diagnostics for a list of devices: a pie chart and a machine list, then a
 * detail screen with four check tiles for the selected device. devicesLoaded wraps each device,
 * and updateDeviceStatus scores it on registration, recent transactions, image and firmware while
 * tallying the healthy and attention counts that the chart draws. Opening a device builds the
 * tiles with buildDiagnoses and shows one with selectDiagnosis. Fixing a failed check goes through
 * activityListener or the API, and its callback re-scores the device and rebuilds the tiles.
 * Firmware updates are driven by connection events, service errors and progress callbacks, which
 * share the transferring and retryMode flags.
 */
package com.calvanor.calvanor.fragments.maintanence;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.DignosisListAdapter;
import com.calvanor.calvanor.adapters.MaintenanceListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.fragments.maintanence.Diagnosis.DiagnosisType;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Also handles clicks for every action button on the detail screen, dispatched by view id in
 * onClick.
 */
public class DiagnosticsTab extends BaseMaintenanceFragment implements View.OnClickListener {
	
	private static final int STATUS_UNKNOWN = 0;
	
	/**
	 * STATUS_OK and STATUS_FAILED control the firmware status line in showStatusMessage; callers
	 * pass 1 for plain progress messages.
	 */
	private static final int STATUS_OK = 2;
	
	private static final int STATUS_FAILED = 3;
	
	/**
	 * Four hours in seconds (4 × 3600 = 14400), the window within which the last mobile
	 * transaction counts as recent.
	 */
	private static final int RECENT_TRANSACTION_SECONDS = 4 * 60 * 60;

	private final String tag = this.getClass().getSimpleName();
	
	private WebView pieChartView;
	
	private RecyclerView machinesList;
	
	private MaintenanceListAdapter machinesAdapter;
	
	/**
	 * The list the machine adapter shows, through asMaintenanceDevices; positions in the adapter
	 * match indexes here.
	 */
	private List<DiagnosticDevice> devices;
	
	private DignosisListAdapter diagnosisAdapter;
	
	/**
	 * Replaced by each buildDiagnoses call; selectDiagnosis reads it, so tiles must be rebuilt
	 * before a tile is selected.
	 */
	private List<Diagnosis> diagnoses;
	
	private LinearLayout diagnosticScreen;
	
	private TextView diagnosisTitle;

	private TextView diagnosisInfo;
	
	private LinearLayout registrationFailureSection;

	private EditText deviceNameInput;

	private LinearLayout transactionFailureSection;
	
	private LinearLayout imageFailureSection;
	
	private LinearLayout imageProgressState;
	
	private Button uploadImageButton;
	
	private ImageView imagePreview;

	private Bitmap imageBitmap;

	private LinearLayout firmwareFailureSection;

	private LinearLayout firmwareStartState;
	
	private LinearLayout firmwareProgressState;

	private TextView currentFirmwareText;

	private TextView targetFirmwareText;

	private TextView firmwareProgressText;
	
	private ProgressBar firmwareProgressBar;
	
	private Button cancelUpdateButton;

	/**
	 * Index in devices of the open device; most detail-screen actions and the save and upload
	 * callbacks read it.
	 */
	private int selectedIndex;

	/**
	 * The two counts feed renderPie in the chart; both are zeroed in devicesLoaded and adjusted as
	 * checks are fixed.
	 */
	private int healthyCount;

	private int attentionCount;

	private Animation slideInAnimation;

	private CalvaNorDialog oneButtonDialog;

	/**
	 * True from CONNECTION_SUCCESS until the update ends or fails; closing the screen while it is
	 * set cancels the update.
	 */
	private boolean transferring;

	/**
	 * Set after a failed firmware step, so the cancel button retries instead of cancelling.
	 */
	private boolean retryMode;
	
	private void showStatusMessage(int status, int resID) {
		diagnosisInfo.setText(getString(resID));
		// Only a failure turns the cancel button into "try again" and unlocks the tiles; other
		// statuses just change the text.
		if(status == STATUS_FAILED) {
			retryMode = true;
			cancelUpdateButton.setText(R.string.try_again);
			setAdapterReadOnly(false);
		}
	}

	/**
	 * Shows the success text for the tile's check; the failure sections are already hidden by
	 * selectDiagnosis.
	 */
	private void showHealthyDiagnosis(Diagnosis diagnosis) {
		diagnosisTitle.setText(diagnosis.getName());
		switch (diagnosis.getType()) {
			case Registration:
				diagnosisInfo.setText(R.string.diagnosis_registration_success);
				break;
			case Transaction:
				diagnosisInfo.setText(R.string.diagnosis_transaction_success);
				break;
			case Image:
				diagnosisInfo.setText(R.string.diagnosis_image_success);
				break;
			case Firmware:
				diagnosisInfo.setText(R.string.diagnosis_firmware_success);
				break;
		}
		diagnosisInfo.setVisibility(View.VISIBLE);
	}
	
	private void showOneButtonDialog() {
		// The dialog is built once on first use and reused on later calls.
		if(oneButtonDialog == null) {
			oneButtonDialog = new CalvaNorDialog(getContext(), null) {
				
				@Override
				protected View initLayout() {
					View layout = LayoutInflater.from(getContext()).inflate(
							R.layout.dialog_one_button_mode, null);

					Button dismiss = (Button) layout
							.findViewById(R.id.dismiss_onebtn);
					dismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});

					return layout;
				}
			};
		}
		
		oneButtonDialog.show();
	}
	
	private void selectDiagnosis(int position) {
		// Out-of-range positions are ignored, so selecting tile 0 on the empty list from
		// buildDiagnoses(null) does nothing.
		if (position > -1 && position < diagnoses.size()) {
			Diagnosis diagnosis = diagnoses.get(position);
			if (diagnosis != null) {
				diagnosis.setSelected(true);
				// All four failure sections are hidden first so that only the one for the chosen
				// tile can reappear.
				registrationFailureSection.setVisibility(View.GONE);
				transactionFailureSection.setVisibility(View.GONE);
				imageFailureSection.setVisibility(View.GONE);
				firmwareFailureSection.setVisibility(View.GONE);
				if (diagnosis.isHealthy()) {
					showHealthyDiagnosis(diagnosis);
				} else {
					showFailedDiagnosis(diagnosis);
				}
			}
		}
	}
	
	private void showFailedDiagnosis(Diagnosis diagnosis) {
		diagnosisTitle.setText(diagnosis.getName());
		switch (diagnosis.getType()) {
		case Registration:
			diagnosisInfo.setText(R.string.diagnosis_registration_failure);
			registrationFailureSection.setVisibility(View.VISIBLE);
			// The name field is cleared each time the registration failure is shown.
			deviceNameInput.setText("");
			break;
		case Transaction:
			diagnosisInfo.setText(R.string.diagnosis_transaction_failure);
			transactionFailureSection.setVisibility(View.VISIBLE);
			break;
		case Image:
			diagnosisInfo.setText(R.string.diagnosis_image_failure);
			diagnosisInfo.setVisibility(View.VISIBLE);
			imageFailureSection.setVisibility(View.VISIBLE);
			uploadImageButton.setVisibility(View.VISIBLE);
			imageProgressState.setVisibility(View.GONE);
			break;
		case Firmware:
			diagnosisInfo.setText(R.string.diagnosis_firmware_failure);
			
			// Version lines come from the open device; without device info both lines are hidden.
			MaintenanceDevice device = devices.get(selectedIndex);
			
			if(device != null &&
					device.getDevice() != null &&
					device.getDevice().getDeviceInfo() != null) {
				currentFirmwareText.setText(getString(R.string.current_version_colon, device.getDevice().getDeviceInfo().getFirmwareVersion()));
				targetFirmwareText.setText(getString(R.string.update_available_colon, device.getDevice().getDeviceInfo().getTargetVersion()));
			} else {
				currentFirmwareText.setVisibility(View.GONE);
				targetFirmwareText.setVisibility(View.GONE);
			}
			
			firmwareStartState.setVisibility(View.VISIBLE);
			firmwareProgressState.setVisibility(View.GONE);
			firmwareFailureSection.setVisibility(View.VISIBLE);
			break;
		}
		diagnosisInfo.setVisibility(View.VISIBLE);
	}
	
	private void openDevice(int position) {
		selectedIndex = position;
		DiagnosticDevice device = devices.get(position);

		// Nothing opens for a device with no device info, so no detail screen is shown for it.
		if(device != null && device.getDevice() != null && device.getDevice().getDeviceInfo() != null) {
			activityListener.updateProgressText(device.getDevice().getDeviceInfo().getMachineName(), true);
			diagnosticScreen.setVisibility(View.VISIBLE);
			diagnosticScreen.startAnimation(slideInAnimation);
			pieChartView.setVisibility(View.GONE);
			machinesList.setVisibility(View.GONE);

			// Builds the tiles with Registration marked selected, then shows tile 0, which is
			// Registration.
			diagnosisAdapter.updateData(buildDiagnoses(device, DiagnosisType.Registration));
			selectDiagnosis(0);
		}
	}

	private void startFirmwareUpdate() {
		MaintenanceDevice device = devices.get(selectedIndex);
		if (device != null) {
			PRDevice d = device.getDevice();
			// Hands the connection to the activity; progress comes back through
			// onConnectionNotification and onServiceProgress.
			activityListener.connectForFirmwareUpdate(d.getDeviceId());
			firmwareStartState.setVisibility(View.GONE);
			firmwareProgressState.setVisibility(View.VISIBLE);
			// Locks the tiles so the user cannot switch checks while the update runs.
			setAdapterReadOnly(true);
		}
	}
	
	private void saveDeviceName() {
		if(AccountManager.getInstance().hasAuthCredentials()) {
			MaintenanceDevice device = devices.get(selectedIndex);
			if(device != null && device.getDevice() != null) {
				// The numeric id is turned into the string PRDeviceInfo expects.
				String deviceId = "" + device.getDevice().getDeviceId();
				final String name = deviceNameInput.getText().toString().trim();
				PRDeviceInfo info = new PRDeviceInfo(deviceId);
				info.setMachineName(name);
				// Only the machine name is set on the update; on success the local name is changed
				// to match.
				CalvaNorSDK.INSTANCE.getApiManager().updateDevice(info, new PRApiResultCallback<PRDeviceInfo>() {
					
					@Override
					public void onResponse(PRDeviceInfo apiInfo) {
						Utils.hideKeyboard(getActivity(), diagnosticScreen);
						// Reads the device at selectedIndex as it is when the response arrives.
						DiagnosticDevice device = devices.get(selectedIndex);
						if(device != null) {
							device.getDevice().getDeviceInfo().setMachineName(name);
							// Removes this device's earlier attention tally; updateDeviceStatus
							// then counts it again as healthy or attention, so the chart stays
							// correct.
							attentionCount--;
							updateDeviceStatus(devices.get(selectedIndex));
							diagnosisAdapter.updateData(buildDiagnoses(device, Diagnosis.DiagnosisType.Registration));
							// Registration is tile 0.
							selectDiagnosis(0);
						}
					}
					
					@Override
					public void onError(PRBaseResponse response) {
						new ErrorDialog(getActivity(), getString(R.string.error_sorry), getString(R.string.try_again), null).show();
					}
				});
			}
		}
	}
	
	// Device status values: 1 needs attention, STATUS_OK healthy
	private void updateDeviceStatus(DiagnosticDevice device) {
		PRDevice d = device.getDevice();
		PRDeviceInfo info = d.getDeviceInfo();
		
		// A device with no info is left unscored and counted in neither tally.
		if(info == null) {
			return;
		}
		
		boolean needsAttention = false;

		if (info.getFirmwareVersion() != info.getTargetVersion()) {
			device.setFirmwareStatus(1);
			needsAttention = true;
		} else {
			device.setFirmwareStatus(STATUS_OK);
		}

		if (TextUtils.isEmpty(info.getMachineImageUrl())) {
			device.setImageStatus(1);
			needsAttention = true;
		} else {
			device.setImageStatus(STATUS_OK);
		}

		// Compares whole seconds. With now at 100000 and the last transaction at 90000, the gap of
		// 10000 is at most 14400, so the check passes.
		if ((System.currentTimeMillis() / 1000) - info.getLastMobileTransTime() <= RECENT_TRANSACTION_SECONDS) {
			device.setTransactionStatus(STATUS_OK);
		} else {
			device.setTransactionStatus(1);
			needsAttention = true;
		}

		// A name that is empty or just the device id counts as unregistered, e.g. device 1234
		// named "1234".
		if(TextUtils.isEmpty(info.getMachineName()) ||
				(info.getMachineName()).equals(String.valueOf(d.getDeviceId()))) {
			device.setRegisterStatus(1);
			needsAttention = true;
		} else {
			device.setRegisterStatus(STATUS_OK);
		}

		// Any one failing check marks the whole device for attention; each call adds one to one of
		// the two counts.
		if(needsAttention) {
			device.setStatus(1);
			attentionCount++;
		} else {
			device.setStatus(STATUS_OK);
			healthyCount++;
		}
	}

	private void cancelFirmwareUpdate() {
		// In retry mode the same button starts the update again and gets its cancel label back.
		if(retryMode) {
			retryMode = false;
			startFirmwareUpdate();
			cancelUpdateButton.setText(R.string.cancel);
		} else {
			DiagnosticDevice device = devices.get(selectedIndex);
			if(device != null) {
				activityListener.cancelService(device.getDevice().getDeviceId());
				firmwareProgressState.setVisibility(View.GONE);
				firmwareProgressBar.setProgress(0);
				firmwareProgressText.setText(null);
				firmwareStartState.setVisibility(View.VISIBLE);
				// Takes back this device's attention tally before re-scoring it, as in
				// saveDeviceName, then shows tile 3, Firmware.
				attentionCount--;
				updateDeviceStatus(devices.get(selectedIndex));
				diagnosisAdapter.updateData(buildDiagnoses(device, Diagnosis.DiagnosisType.Firmware));
				selectDiagnosis(3);
			}

			setAdapterReadOnly(false);
		}
	}
	
	private void requestImageUpload() {
		MaintenanceDevice device = devices.get(selectedIndex);
		if(device != null && device.getDevice() != null) {
			// The activity gets camera permission and returns the picture through onBitmap.
			activityListener.aquireCameraPermission(device.getDevice().getDeviceId());
		}
	}
	
	private void loadPieChart() {
		String html = readPieChartHtml();

		// The chart script can only be called once the page has loaded, so the counts are sent
		// from onPageFinished.
		WebViewClient webViewClient = new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// We finished loading now we remove the client callback.
				pieChartView.setWebViewClient(null);
				
				// With no devices the page shows its empty state; otherwise it gets the two
				// counts, e.g. renderPie(3,2).
				if (devices == null || devices.size() == 0) {
					pieChartView.loadUrl("javascript:showNoData()");
				} else {
					pieChartView.loadUrl("javascript:renderPie("
							+ healthyCount + ","
							+ attentionCount + ")");
				}
			}
		};

		pieChartView.setWebViewClient(webViewClient);
		// The HTML is loaded from a string with no base URL; JavaScript was enabled in
		// onCreateView.
		pieChartView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
	
	private String readPieChartHtml() {
		String html = null;
		// Returns null if the raw resource cannot be read; the error is logged only when SDK logs
		// are on.
		try {
			html = Utils.readFile(getResources().openRawResource(R.raw.diagnostics_pie_chart));
		} catch (Exception e) {
			if(PRLog.ENABLE_LOGS) PRLog.e(tag, e.getLocalizedMessage());
		}
		
		return html;
	}
	
	/**
	 * Linear scan that returns the first matching position, or -1 when no device has the id.
	 */
	private int findDeviceIndex(long id) {
		int deviceIndex = -1;
		for(int i = 0; i < devices.size(); i++) {
			PRDevice d = devices.get(i).getDevice();
			if(d.getDeviceId() == id) {
				deviceIndex = i;
				break;
			}
		}
		
		return deviceIndex;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_diagnostics, container, false);

		pieChartView = layout.findViewById(R.id.pie_chart_view);
		
		WebSettings settings = pieChartView.getSettings();
		// Needed for the chart page's script and the javascript: calls in loadPieChart.
		settings.setJavaScriptEnabled(true);
		
		machinesList = layout.findViewById(R.id.machines_list);
		machinesList.setHasFixedSize(true);
		machinesList.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// Starts empty; devicesLoaded swaps in the loaded list.
		devices = new ArrayList<>();
		machinesAdapter = new MaintenanceListAdapter(getActivity(), new MaintenanceListAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View v, int position) {
				openDevice(position);
			}
		});
		
		machinesList.setAdapter(machinesAdapter);
		
		diagnosticScreen = layout.findViewById(R.id.diagnostic_screen);
		
		diagnosisTitle = diagnosticScreen.findViewById(R.id.diagnosis_title);

		diagnosisInfo = diagnosticScreen.findViewById(R.id.diagnosis_info);
		
		RecyclerView diagnosisGridView = layout.findViewById(R.id.diagnosis_grid_view);
		diagnosisGridView.setHasFixedSize(true);
		// The four check tiles are laid out in two columns.
		diagnosisGridView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		// Starts with the empty list from a null device; real tiles are built when a device opens.
		diagnosisAdapter = new DignosisListAdapter(buildDiagnoses(null, Diagnosis.DiagnosisType.Registration),
				new DignosisListAdapter.OnItemClickListener() {
					
					@Override
					public void onItemClick(int position) {
						selectDiagnosis(position);
					}
				});
		diagnosisGridView.setAdapter(diagnosisAdapter);
		
		registrationFailureSection = diagnosticScreen.findViewById(R.id.registration_failure_section);
		deviceNameInput = registrationFailureSection.findViewById(R.id.device_name);
		Button saveDeviceNameBtn = registrationFailureSection.findViewById(R.id.save_device_name_btn);
		saveDeviceNameBtn.setOnClickListener(this);
		
		transactionFailureSection = diagnosticScreen.findViewById(R.id.transaction_failure_section);
		
		imageFailureSection = diagnosticScreen.findViewById(R.id.image_failure_section);
		uploadImageButton = imageFailureSection.findViewById(R.id.upload_image_btn);
		uploadImageButton.setOnClickListener(this);
		
		imageProgressState = imageFailureSection.findViewById(R.id.image_progress_state);
		imagePreview = imageProgressState.findViewById(R.id.image_preview);
		
		Button cancelPreviewBtn = imageProgressState.findViewById(R.id.preview_cancel_btn);
		cancelPreviewBtn.setOnClickListener(this);
		
		Button saveImageBtn = imageProgressState.findViewById(R.id.save_image_btn);
		saveImageBtn.setOnClickListener(this);
		
		firmwareFailureSection = diagnosticScreen.findViewById(R.id.firmware_failure_section);
		firmwareStartState = diagnosticScreen.findViewById(R.id.fw_start_state);
		currentFirmwareText = firmwareStartState.findViewById(R.id.current_fw);
		targetFirmwareText = firmwareStartState.findViewById(R.id.target_fw);
		Button upgradeFwBtn = firmwareStartState.findViewById(R.id.update_firmware_btn);
		upgradeFwBtn.setOnClickListener(this);
		
		firmwareProgressState = firmwareFailureSection.findViewById(R.id.fw_progress_state);
		firmwareProgressText = firmwareProgressState.findViewById(R.id.fw_progress_text);
		firmwareProgressBar = firmwareProgressState.findViewById(R.id.fw_progress_bar);
		
		cancelUpdateButton = firmwareProgressState.findViewById(R.id.cancel_firmware_update_btn);
		cancelUpdateButton.setOnClickListener(this);
		
		// Played each time the detail screen slides in from openDevice.
		slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);

		return layout;
	}
	
	private List<Diagnosis> buildDiagnoses(DiagnosticDevice device, DiagnosisType selection) {
		// The order fixes the tile positions used elsewhere: 0 Registration, 1 Transaction, 2
		// Image, 3 Firmware.
		diagnoses = new ArrayList<>();
		
		if(device != null) {
			Diagnosis diagnosis = new Diagnosis(DiagnosisType.Registration,
					getString(R.string.registration),
					device.getRegisterStatus() == STATUS_OK,
					R.drawable.icon_diagnostic_registration,
					R.drawable.icon_diagnostic_registration_filled,
					selection == DiagnosisType.Registration);
			diagnoses.add(diagnosis);
			
			diagnosis = new Diagnosis(DiagnosisType.Transaction,
					getString(R.string.transaction),
					device.getTransactionStatus() == STATUS_OK,
					R.drawable.icon_diagnostic_transaction,
					R.drawable.icon_diagnostic_transaction_filled,
					selection == DiagnosisType.Transaction);
			diagnoses.add(diagnosis);
			
			diagnosis = new Diagnosis(DiagnosisType.Image,
					getString(R.string.image),
					device.getImageStatus() == STATUS_OK,
					R.drawable.icon_diagnostic_image,
					R.drawable.icon_diagnostic_image_filled,
					selection == DiagnosisType.Image);
			diagnoses.add(diagnosis);
			
			diagnosis = new Diagnosis(DiagnosisType.Firmware,
					getString(R.string.firmware),
					device.getFirmwareStatus() == STATUS_OK,
					R.drawable.icon_diagnostic_firmware,
					R.drawable.icon_diagnostic_firmware_filled,
					selection == DiagnosisType.Firmware);
			diagnoses.add(diagnosis);
		}
		
		return diagnoses;
	}
	
	/**
	 * Called from outside to leave the detail screen.
	 */
	public void closeDiagnosisScreen() {
		// Stops a running firmware transfer before the screen is hidden.
		if(transferring) {
			cancelFirmwareUpdate();
		}
		
		diagnosticScreen.setVisibility(View.GONE);
		pieChartView.setVisibility(View.VISIBLE);
		machinesList.setVisibility(View.VISIBLE);
		// Refreshes the list and reloads the chart so that fixes made on the detail screen show
		// up.
		machinesAdapter.notifyDataSetChanged();
		loadPieChart();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.save_device_name_btn:
			saveDeviceName();
			break;
		case R.id.update_firmware_btn:
			startFirmwareUpdate();
			break;
		case R.id.cancel_firmware_update_btn:
			cancelFirmwareUpdate();
			break;
		case R.id.upload_image_btn:
			requestImageUpload();
			break;
		case R.id.preview_cancel_btn:
			// Leaves the preview and restores the image failure state; the last bitmap stays
			// stored.
			diagnosisTitle.setText(R.string.image);
			imageFailureSection.setVisibility(View.VISIBLE);
			diagnosisInfo.setVisibility(View.VISIBLE);
			uploadImageButton.setVisibility(View.VISIBLE);
			imageProgressState.setVisibility(View.GONE);
			break;
		case R.id.save_image_btn:
			MaintenanceDevice device = devices.get(selectedIndex);
			// Saving needs a bitmap from onBitmap; without one the button does nothing.
			if(device != null && imageBitmap != null) {
				activityListener.uploadMachineImageForDevice(device.getDevice().getDeviceId(), imageBitmap);
			}
			break;
		}
	}

	@Override
	public void onBitmap(long deviceId, Bitmap bitmap) {
		if(bitmap != null) {
			// Stored so the save button can upload it later.
			imageBitmap = bitmap;
			diagnosisTitle.setText(R.string.image_preview);
			imagePreview.setImageBitmap(bitmap);
			uploadImageButton.setVisibility(View.GONE);
			imageProgressState.setVisibility(View.VISIBLE);
			diagnosisInfo.setVisibility(View.GONE);
		} else {
			new ErrorDialog(getActivity(), getString(R.string.error_sorry), getString(R.string.try_again), null).show();
		}
	}

	@Override
	public void onConnectionNotification(long deviceId, PRConnectionEvent event) {
		// The index is used only for cancellation; the other events act on the open device's
		// screen.
		int index = findDeviceIndex(deviceId);
		
		switch(event) {
		case CONNECTION_CANCELLED:
			onDeviceCancelled(index);
			break;
		case CONNECTING:
			// Status 1 only updates the text, with no retry.
			showStatusMessage(1, R.string.connecting_to_bk);
			break;
		case CONNECTION_SUCCESS:
			onTransferStarted();
			break;
		case CONNECTION_ERROR:
		case CONNECTION_FAILED_KEY_NOT_IN_ONE_BUTTON_MODE:
			onFirmwareConnectFailed();
			break;
		case CONNECTION_FAILED_INVALID_AUTHORIZATION:
		case CONNECTION_FAILED_INSUFFICIENT_BALANCE:
			onFirmwareStartFailed();
			break;
		case FIRMWARE_UPDATE_STARTED:
			onFirmwareUpdateStarted();
			break;
		case FIRMWARE_UPDATE_ENDED:
			onFirmwareUpdateEnded(deviceId);
			break;
		}
	}
	
	private void onFirmwareConnectFailed() {
		transferring = false;
		showStatusMessage(STATUS_FAILED, R.string.failed_connect_to_bk);
	}
	
	private void onTransferStarted() {
		transferring = true;
		showStatusMessage(1, R.string.initiating_data_transfer);
	}
	
	private void onFirmwareStartFailed() {
		transferring = false;
		showStatusMessage(STATUS_FAILED, R.string.failed_start_fw_update);
	}
	
	private void onFirmwareUpdateStarted() {
		showStatusMessage(1, R.string.updating_firmware);
		firmwareProgressState.setVisibility(View.VISIBLE);
		firmwareFailureSection.setVisibility(View.VISIBLE);
		firmwareStartState.setVisibility(View.GONE);
	}
	
	private void onFirmwareUpdateEnded(long deviceId) {
		int index = findDeviceIndex(deviceId);
		// Finds the device by id, which may differ from selectedIndex.
		DiagnosticDevice device = devices.get(index);
		if (device != null) {
			// Success means progress reached the max recorded at the first progress callback;
			// anything less is reported as a failed upgrade.
			if(device.getMaxProgress() == device.getCurrentProgress()) {
				if(device.getDevice().getDeviceInfo() != null) {
					// The local version is set to the target so that updateDeviceStatus scores
					// firmware as OK.
					device.getDevice().getDeviceInfo().setFirmwareVersion(device.getDevice().getDeviceInfo().getTargetVersion());
				}
				
				attentionCount--;
				updateDeviceStatus(devices.get(selectedIndex));
				diagnosisAdapter.updateData(buildDiagnoses(device, Diagnosis.DiagnosisType.Firmware));
				selectDiagnosis(3);
				setAdapterReadOnly(false);
			} else {
				showStatusMessage(STATUS_FAILED, R.string.failed_firmware_upgrade);
			}
		}

		// Cleared on both success and failure.
		transferring = false;
	}

	private void setAdapterReadOnly(boolean readonly) {
		diagnosisAdapter.setReadOnly(readonly);
		// A full refresh so every tile picks up the new read-only state.
		diagnosisAdapter.notifyDataSetChanged();
	}

	@Override
	public void devicesLoaded(List<PRDevice> devs) {
		// Both counts are zeroed even when the input is empty; the early return then leaves the
		// list and chart as they were.
		attentionCount = healthyCount = 0;

		if(devs == null || devs.isEmpty()) {
			return;
		}
		
		List<DiagnosticDevice> diagnosticDevices = new ArrayList<>();
		for(PRDevice device : devs) {
			if(device != null) {
				DiagnosticDevice d = new DiagnosticDevice(device);
				// Every device is shown with an arrow and marked selected before it is scored.
				d.setShowRightArrow(true);
				d.setSelected(true);
	
				// Adds this device to healthyCount or attentionCount.
				updateDeviceStatus(d);
	
				if(d.getStatus() == 1) {
					d.setProgressMsg(getString(R.string.needs_attention));
				}
	
				diagnosticDevices.add(d);
			}
		}

		// The list is swapped in and the chart drawn only once the view exists.
		if (machinesAdapter != null) {
			machinesAdapter.setReadOnly(false);
			devices = diagnosticDevices;
			machinesAdapter.updateData(asMaintenanceDevices(diagnosticDevices));
			loadPieChart();
		}
	}

	@Override
	public void deviceStatusUpdated(int index, MaintenanceDevice device) {
		// Updates one row by position; the devices list itself is not touched here.
		if(machinesAdapter != null) {
			machinesAdapter.updateData(index, device);
		}
	}
	
	// Hands the same list to the adapter, viewed as its supertype.
	@SuppressWarnings("unchecked")
	private List<MaintenanceDevice> asMaintenanceDevices(List<DiagnosticDevice> devices) {
		// Generic lists are invariant, so the cast goes through List<?>; the adapter must not add
		// other MaintenanceDevice types through this view, since it is the same list as devices.
		return (List<MaintenanceDevice>) (List<?>) devices;
	}

	@Override
	public void onBKConnectUpdated(String message, String detail) {
		// Do nothing
	}

	@Override
	public void onImageUpload(long deviceId, String filename) {
		// The base class handles the upload first; an empty filename means no upload and nothing
		// changes here.
		super.onImageUpload(deviceId, filename);
		if(!TextUtils.isEmpty(filename)) {
			DiagnosticDevice device = devices.get(selectedIndex);
			if(device != null) {
				if(device.getDevice().getDeviceInfo() != null) {
					device.getDevice().getDeviceInfo().setMachineImageUrl(filename);
				}
				// Same re-scoring as the other fixes, then shows tile 2, Image.
				attentionCount--;
				updateDeviceStatus(devices.get(selectedIndex));
				diagnosisAdapter.updateData(buildDiagnoses(device, Diagnosis.DiagnosisType.Image));
				selectDiagnosis(2);
			}
		}
	}

	@Override
	public void onServiceError(long deviceId, PRServiceError error, String message) {
		// Maps each service error to the matching firmware failure path; errors not listed here
		// are ignored.
		if (PRServiceError.AUTH_ERROR.equals(error) ||
				PRServiceError.CONNECTION_FAILED_INSUFFICIENT_BALANCE.equals(error)) {
			onFirmwareStartFailed();
		} else if (PRServiceError.SERVICE_FAILED.equals(error)) {
			// A failed service takes the end path, where progress short of the max is reported as
			// a failure.
			onFirmwareUpdateEnded(deviceId);
		} else if (PRServiceError.CONNECTION_TIMEOUT.equals(error) ||
				PRServiceError.LOST_DEVICE_ADDRESS.equals(error)) {
			onFirmwareConnectFailed();
		} else if (PRServiceError.KEY_NOT_IN_ONE_BUTTON_MODE.equals(error)) {
			showOneButtonDialog();
		}
	}

	/**
	 * NOTE: We only listen to progress updates for a firmware update.
	 */
	@Override
	public void onServiceProgress(long deviceId, PRServiceType service, int progress, int max) {
		int index = findDeviceIndex(deviceId);
		DiagnosticDevice device = devices.get(index);
		if (device != null) {
			// The max is stored only on the first callback, and it is the value
			// onFirmwareUpdateEnded compares against.
			if (!device.isProcessingStarted()) {
				device.setMaxProgress(max);
				device.setProcessingStarted(true);
			}
			device.setCurrentProgress(progress);
			firmwareProgressBar.setMax(max);
			firmwareProgressBar.setProgress(progress);
			// Integer percent: 37 of 120 gives 3700 / 120 = 30.
			firmwareProgressText.setText(getString(R.string.fwupdate_progress, ((progress * 100) / max), "%"));
		}
	}

	@Override
	public void onTransactionUploaded(long deviceId, String transactionId, String message, boolean isSuccess) {
		// Do nothing
	}

	@Override
	public void onAllTransactionsUploaded(long deviceId) {
		// Do nothing
	}

	@Override
	public void onLaundryConfigAck(long deviceId) {
		// Do nothing
	}

	@Override
	public void onWiFiConfigAck(long deviceId) {
		// Do nothing
	}

}
