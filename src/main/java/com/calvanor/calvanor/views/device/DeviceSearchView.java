/*
 * Shows the search step of device registration: a device id field with a scan button that asks the
 * activity for a barcode scan, passing 4002. The field is filled from identity info or from a
 * device, and getDeviceIdToSearch hands its text to the caller.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

@SuppressLint("ViewConstructor")
public class DeviceSearchView extends BaseDeviceMetaView {
    private EditText searchDeviceIdField;

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_search, this);
        searchDeviceIdField = findViewById(R.id.searchDeviceId);
        ImageView scanButton = findViewById(R.id.edit_scan_button);
        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().requestCameraforBarCodeScan(4002);
            }
        });
    }

    @Override
    public void updateDeviceIdentityInfo(DeviceIdentityInfo identityInfo) {
        // The identity is stored in the base view even when it is null. Only a non-null identity
        // fills the field.
        setDeviceIdentityInfo(identityInfo);
        if (identityInfo != null) {
            searchDeviceIdField.setText(identityInfo.getDeviceId());
        }
    }

    @Override
    public void updateUI(PRDeviceInfo deviceInfo, boolean isEditMode) {
        if (deviceInfo != null) {
            searchDeviceIdField.setText(deviceInfo.getId());
        }
        // The keyboard opens on every updateUI call, with or without a device, so the id can be
        // typed straight away.
        showKeyboard(searchDeviceIdField);
    }

    public DeviceSearchView(DeviceRegistration activity, DeviceIdentityInfo identityInfo) {
        super(activity, identityInfo);
    }

    public String getDeviceIdToSearch() {
        // Returns the raw field text, untrimmed and possibly empty.
        return searchDeviceIdField.getText().toString();
    }

    @Override
    public int getTitle(boolean editMode) {
        // The same title is used in both modes.
        return R.string.edit_device;
    }

    @Override
    public ViewSection getViewSection() {
        return DeviceSearchView.ViewSection.SEARCH;
    }
}
