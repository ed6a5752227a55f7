/*
 * Collects a PIN and uploads a photo for a device through DeviceImageUploadHelper, passing the
 * device id, the PIN and the upload type. OK becomes usable once the PIN has at least 4
 * characters; pressing it disables OK and shows progress while the upload runs. On error the
 * dialog closes and an alert shows the server message, or the error's string resource. On success
 * the dialog closes, uploadListener receives the photo id and a success alert is shown.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.DeviceImageUploadHelper;

public class UploadPhotoPinEntryDialog extends CalvaNorDialog implements View.OnClickListener {
    private final long deviceId;
    private final Bitmap photo;
    private final UploadPhotoPinEntryListener uploadListener;
    private Button okButton;

    private EditText pinEntry;
    private final int uploadType;

    public UploadPhotoPinEntryDialog(Context context, long deviceId, Bitmap photo, CalvaNorDialogListener listener, UploadPhotoPinEntryListener uploadListener, int uploadType) {
        super(context, listener);
        this.deviceId = deviceId;
        this.photo = photo;
        this.uploadListener = uploadListener;
        this.uploadType = uploadType;
    }

    private void uploadPhoto() {
        // Disabled so a second tap cannot start another upload while one is running.
        okButton.setEnabled(false);
        showProgress(R.string.dialog_upload_photo_uploading, R.string.progress_please_wait);
        new DeviceImageUploadHelper(deviceId, pinEntry.getText().toString(), uploadType).upload(photo, new DeviceImageUploadHelper.DeviceImageUploadListener() {
            @Override
            public void onError(int error, String message) {
                okButton.setEnabled(true);
                dismissProgress();
                dismiss();
                // An empty or null message means the error code is used as a string resource id
                // for the alert text.
                if (TextUtils.isEmpty(message)) message = getContext().getResources().getString(error);
                new AlertDialog(getContext(), message, getContext().getString(R.string.dialog_title_error)).show();
            }

            @Override
            public void onPhotoUploadSuccess(int photoId) {
                dismissProgress();
                dismiss();
                // uploadListener is called without a null check, so callers must supply one.
                uploadListener.onPhotoUploadSuccess(photoId);
                new AlertDialog(getContext(), R.string.dialog_upload_photo_success, R.string.success).show();
            }
        });
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainLayout = inflater.inflate(R.layout.dialog_upload_photo_pin_entry, null);
        TextWatcher pinWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // For example, "123" keeps OK disabled and "1234" enables it. Deleting back below
                // 4 characters disables it again.
                okButton.setEnabled(s.length() >= 4);
            }
        };

        pinEntry = mainLayout.findViewById(R.id.pin_entry);
        // The text is cleared before the watcher is attached, so this does not fire
        // afterTextChanged. That matters because okButton is not assigned until below, and OK
        // starts in whatever state the layout gives it.
        pinEntry.setText("");
        pinEntry.addTextChangedListener(pinWatcher);
        pinEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus.
                setAdjustResize();
            }
        });

        okButton = mainLayout.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        Button cancelButton = mainLayout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        return mainLayout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                cancel();
                break;

            case R.id.ok:
                uploadPhoto();
                break;
        }
    }

    /**
     * Callback for a finished upload, receiving the id the server gave the photo.
     */
    public interface UploadPhotoPinEntryListener {
        void onPhotoUploadSuccess(int imageId);
    }
}
