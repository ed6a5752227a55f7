/*
 * Registration step that collects the device serial, pin, machine id and machine position from
 * text fields and copies them to and from DeviceIdentityInfo. init inflates the layout, finds the
 * widgets and wires the scan and harness buttons to the hosting DeviceRegistration activity. For a
 * new registration it also suggests the next machine position from a per-operator shared
 * preference. updateUI and updateDeviceIdentityInfo fill the fields from server data or saved
 * info, and getDeviceIdentityInfo reads them back into a new object.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

@SuppressLint("ViewConstructor")
public class DeviceIdentityView extends BaseDeviceMetaView {
    /**
     * Prefix for a shared-preference key. The chosen operator id is appended, so each operator
     * keeps its own last registered position.
     */
    public static final String LAST_REGISTERED_MACHINE_POSITION_FOR_ = "LAST_REGISTERED_MACHINE_POSITION_FOR_";
    private EditText deviceSerialInput;
    private EditText devicePinInput;
    private EditText machineIdInput;
    private EditText machinePositionInput;
    private TextView harnessLink;
    private LinearLayout firstRow;
    private LinearLayout secondRow;
    private ImageButton scanButton;

    public DeviceIdentityView(DeviceRegistration activity, DeviceIdentityInfo identityInfo) {
        super(activity, identityInfo);
    }

    /**
     * Leaves the field untouched for 0 or negative positions, so an unset position never shows as
     * "0".
     */
    private void showMachinePosition(int position) {
        if (position > 0) {
            machinePositionInput.setText(getActivity().getString(R.string.int_placeholder, position));
        }
    }

    /**
     * Builds a new info object from the current text on each call and replaces the stored
     * identityInfo with it. The position text is converted by Utils.getNumber.
     */
    @Override
    public DeviceIdentityInfo getDeviceIdentityInfo() {
        identityInfo = new DeviceIdentityInfo(deviceSerialInput.getText().toString(),
                devicePinInput.getText().toString());
        identityInfo.setMachineId(machineIdInput.getText().toString());
        identityInfo.setMachinePosition(Utils.getNumber(machinePositionInput.getText().toString()));
        return identityInfo;
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_identity_info, this);

        harnessLink = findViewById(R.id.config_harness_link);
        harnessLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().showHarnessConfiguration();
            }
        });

        firstRow = findViewById(R.id.row1);
        secondRow = findViewById(R.id.row2);

        scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request codes 4002, 4003 and 4004 let the activity tell which scan button
                // started the camera request.
                getActivity().requestCameraforBarCodeScan(4002);
            }
        });
        ImageButton scanButton2 = findViewById(R.id.scan_button2);
        scanButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().requestCameraforBarCodeScan(4003);
            }
        });
        ImageButton scanButton3 = findViewById(R.id.scan_button3);
        scanButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().requestCameraforBarCodeScan(4004);
            }
        });
        deviceSerialInput = findViewById(R.id.device_serial_no);
        devicePinInput = findViewById(R.id.device_pin);

        machinePositionInput = findViewById(R.id.machine_position);
        AccountManager account = AccountManager.getInstance();
        // Only for a new registration with a chosen operator: it proposes the position after the
        // last one saved for that operator. For example, a stored 7 shows 8, and a stored value of
        // 0 or less shows nothing.
        if (!getActivity().isEdit() && account.getChosenOperatorId() != null) {
            int machinePosition = Utils.getSharedPrefInt(getActivity().getApplicationContext(), LAST_REGISTERED_MACHINE_POSITION_FOR_ + account.getChosenOperatorId());
            if (machinePosition > 0) {
                machinePosition += 1;
                showMachinePosition(machinePosition);
            }
        }
        machineIdInput = findViewById(R.id.machine_id);
    }

    @Override
    public int getTitle(boolean isEdit) {
        return isEdit ? R.string.dev_edit_step1_title : R.string.dev_reg_step1_title;
    }

    @Override
    public ViewSection getViewSection() {
        return ViewSection.IDENTITY;
    }

    /**
     * Only non-empty values and positive positions overwrite a field, so whatever the user already
     * typed stays when info is partial.
     */
    @Override
    public void updateDeviceIdentityInfo(DeviceIdentityInfo info) {
        if (info != null) {
            if (!TextUtils.isEmpty(info.getDeviceId())) {
                deviceSerialInput.setText(info.getDeviceId());
            }
            if (!TextUtils.isEmpty(info.getPin())) {
                devicePinInput.setText(info.getPin());
            }
            if (!TextUtils.isEmpty(info.getMachineId())) {
                machineIdInput.setText(info.getMachineId());
            }
            if (info.getMachinePosition() > 0) {
                showMachinePosition(info.getMachinePosition());
            }
        }
    }

    /**
     * In edit mode the serial field and the first scan button are disabled. With edit and value
     * both true, it greys the first row, hides the scan button and second row, and fills serial,
     * position and machine id from deviceInfo. It also shows the harness link only for the
     * "bksmart" auth type. Otherwise only the serial is copied. The keyboard is requested for the
     * serial field in every case.
     */
    @Override
    public void updateUI(PRDeviceInfo deviceInfo, boolean value) {
        boolean actionIsEdit = getActivity().isEdit();
        scanButton.setEnabled(!actionIsEdit);
        deviceSerialInput.setEnabled(!actionIsEdit);
        if (deviceInfo != null) {
            if (actionIsEdit && value) {
                firstRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey1));
                scanButton.setVisibility(View.GONE);
                deviceSerialInput.setText(deviceInfo.getId());
                showMachinePosition(deviceInfo.getMachinePosition());
                machineIdInput.setText(deviceInfo.getMachineId());

                secondRow.setVisibility(View.GONE);
                if ("bksmart".equals(deviceInfo.getAuthType())) {
                    harnessLink.setVisibility(VISIBLE);
                }
            } else {
                deviceSerialInput.setText(deviceInfo.getId());
            }
        }
        showKeyboard(deviceSerialInput);
    }
}
