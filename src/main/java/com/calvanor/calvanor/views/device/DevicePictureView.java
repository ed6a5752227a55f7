/*
 * Shows the picture step of device registration, where the device is represented either by a photo
 * or by a panel with its machine position number, never both at once. The choice is kept in a
 * DevicePictureInfo that callers read through getPictureInfo: updateImage supplies a camera
 * bitmap, updateUI supplies an image URL and a machine position, and a flag records whether the
 * position is in use. localImageSet records that the user chose locally. After that, updateUI
 * follows the user's choice instead of the server data.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.squareup.picasso.Picasso;

@SuppressLint("ViewConstructor")
public class DevicePictureView extends BaseDeviceRegistrationView {

    private TextView positionNumber;
    private ImageView machineImage;
    private LinearLayout machinePositionLayout;
    private TextView resetLink;

    private DevicePictureInfo pictureInfo;
    /**
     * Set by updateImage and by the reset link, and never cleared here. Once it is true, updateUI
     * stops preferring the server image and follows isUseMachinePosition instead.
     */
    private boolean localImageSet;

    public DevicePictureView(DeviceRegistration activity, DevicePictureInfo pictureInfo) {
        super(activity);
        this.pictureInfo = pictureInfo;
    }

    /**
     * Switches between the photo and the position panel so that exactly one is visible, then
     * recomputes whether the reset link shows.
     */
    private void showMachinePosition(boolean show) {
        if (show) {
            machineImage.setVisibility(GONE);
            machinePositionLayout.setVisibility(VISIBLE);
        } else {
            machineImage.setVisibility(VISIBLE);
            machinePositionLayout.setVisibility(GONE);
        }
        updateResetLinkVisibility();
    }

    /**
     * The link offers a way back to the machine position, so it shows only when a valid position
     * exists but a picture is currently in use.
     */
    private void updateResetLinkVisibility() {
        if (pictureInfo != null && pictureInfo.hasValidMachinePosition() && !pictureInfo.isUseMachinePosition()) {
            resetLink.setVisibility(VISIBLE);
        } else {
            resetLink.setVisibility(GONE);
        }
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_picture, this);

        machineImage = findViewById(R.id.machine_image);
        machinePositionLayout = findViewById(R.id.machine_position_layout);
        positionNumber = findViewById(R.id.position_number);
        resetLink = findViewById(R.id.preview_reset_link);
        resetLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any camera bitmap and switches to the position panel. The choice is marked
                // local so that later updateUI calls keep showing the position instead of
                // reloading the server image.
                if (pictureInfo != null && pictureInfo.hasValidMachinePosition()) {
                    localImageSet = true;
                    pictureInfo.setLocalImageBitmap(null);
                    positionNumber.setText(pictureInfo.getNormalizedMachinePosition());
                    showMachinePosition(true);
                    updateResetLinkVisibility();
                    pictureInfo.setUseMachinePosition(true);
                }
            }
        });
        Button takePicButton = findViewById(R.id.take_picture);
        takePicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().requestCameraforPicture();
            }
        });
    }

    @Override
    public void onViewResume() {
        super.onViewResume();
        // The keyboard is hidden 100 ms later through a Handler on the current thread, so the hide
        // runs after this call has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(machineImage);
            }
        }, 100);
    }

    /**
     * Creates pictureInfo when needed, stores the bitmap and turns the machine position off. A
     * null bitmap leaves the previous image in the ImageView, but it still switches to the image
     * view and still counts as a local choice.
     */
    public void updateImage(final Bitmap bmp) {
        if (null == pictureInfo) {
            pictureInfo = new DevicePictureInfo();
        }
        pictureInfo.setLocalImageBitmap(bmp);
        pictureInfo.setUseMachinePosition(false);

        if (bmp != null) {
            try {
                machineImage.setImageBitmap(bmp);
                machineImage.invalidate();
            } catch (Exception e) {
                PRLog.d("test", e.toString());
            }
        }
        hideKeyboard(machineImage);
        showMachinePosition(false);
        localImageSet = true;
    }

    /**
     * Copies the device's image URL and position into pictureInfo, then picks what to show.
     * Without a local choice, the URL wins, then a valid position, otherwise an empty image view.
     * After a local choice with no bitmap, the position is shown if it is flagged and valid;
     * otherwise the URL is reloaded and the flag is cleared. When a bitmap exists, the image set
     * by updateImage stays on screen.
     */
    @Override
    public void updateUI(final PRDeviceInfo deviceInfo, boolean isEditMode) {
        hideKeyboard(machineImage);
        if (deviceInfo != null) {
            if (pictureInfo == null) {
                pictureInfo = new DevicePictureInfo();
            }
            pictureInfo.setImageUrl(deviceInfo.getMachineImageUrl());
            pictureInfo.setMachinePosition(deviceInfo.getMachinePosition());
        }

        if ((!localImageSet && pictureInfo != null && pictureInfo.getLocalImageBitmap() == null)) {
            if (!TextUtils.isEmpty(pictureInfo.getImageUrl())) {
                loadImageFromUrl(pictureInfo.getImageUrl());
                showMachinePosition(false);
            } else if (pictureInfo.hasValidMachinePosition()) {
                positionNumber.setText(pictureInfo.getNormalizedMachinePosition());
                showMachinePosition(true);
            } else {
                showMachinePosition(false);
            }
        } else if (pictureInfo != null && pictureInfo.getLocalImageBitmap() == null) {
            if (pictureInfo.isUseMachinePosition() && pictureInfo.hasValidMachinePosition()) {
                positionNumber.setText(pictureInfo.getNormalizedMachinePosition());
                showMachinePosition(true);
            } else {
                loadImageFromUrl(pictureInfo.getImageUrl());
                pictureInfo.setUseMachinePosition(false);
                showMachinePosition(false);
            }
        } else if (pictureInfo != null && pictureInfo.getLocalImageBitmap() != null) {
            showMachinePosition(false);
        }
    }

    private void loadImageFromUrl(String url) {
        // Picasso loads the URL asynchronously and fills machineImage when the load finishes, so
        // the image can appear after updateUI has returned.
        Picasso.with(getContext()).load(url).into(machineImage);
    }

    public DevicePictureInfo getPictureInfo() {
        return pictureInfo;
    }

    @Override
    public ViewSection getViewSection() {
        return DevicePictureView.ViewSection.PICTURE;
    }

    @Override
    public int getTitle(boolean editMode) {
        // Both titles belong to the third step and are chosen by edit mode.
        return editMode ? R.string.dev_edit_step3_title : R.string.dev_reg_step3_title;
    }
}
