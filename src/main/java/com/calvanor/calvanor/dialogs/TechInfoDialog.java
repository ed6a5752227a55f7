/*
 * Shows a device's id, signal strength, installed firmware version and target version, then tracks
 * a firmware update through progress values pushed in by updateProgress. The target is the larger
 * of the min and max versions, fixed in the constructor. View fields are set in initLayout, and
 * both showFirmwareUpToDate and updateProgress rely on them. Clicks map to DONE, or to CONTINUE
 * with a code string, and the two CONTINUE buttons appear only when a listener exists.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class TechInfoDialog extends CalvaNorDialog implements View.OnClickListener {
    private final int maxVersion;
    private final int minVersion;
    private final int targetVersion;
    private final int installedVersion;
    private final String signalStrength;
    private final String deviceId;
    /**
     * True between update runs; the first updateProgress call of a run sets up the progress views
     * and clears it.
     */
    private boolean idle = true;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView targetVersionLabel;
    private TextView targetVersionView;
    private TextView firmwareVersionView;
    private ImageView firmwareCheckbox;

    public TechInfoDialog(Context context, int installedVersion, int minVersion, int maxVersion, String connectionStrength, String deviceId, CalvaNorDialogListener listener) {
        super(context, listener);
        this.installedVersion = installedVersion;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.signalStrength = connectionStrength;
        this.deviceId = deviceId;
        // For example, min 12 and max 15 give 15, min 20 and max 15 give 20, and equal values give
        // min.
        targetVersion = computeTargetVersion();
    }

    private void showFirmwareUpToDate() {
        // Treated as up to date when the target matches the installed version or is 0, for example
        // when min and max are both 0. Otherwise the views are left as the layout defines them.
        if (targetVersion == installedVersion || targetVersion == 0) {
            targetVersionLabel.setVisibility(View.GONE);
            targetVersionView.setVisibility(View.GONE);
            firmwareCheckbox.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainLayout = inflater.inflate(R.layout.dialog_tech_info, null);
        TextView deviceIdView = mainLayout.findViewById(R.id.deviceid);
        deviceIdView.setText(deviceId);
        TextView signalStrengthView = mainLayout.findViewById(R.id.signal);
        signalStrengthView.setText(signalStrength);
        firmwareVersionView = mainLayout.findViewById(R.id.firmware);
        // "" + installedVersion turns the int into the string the placeholder format takes.
        firmwareVersionView.setText(getContext().getString(R.string.placeholder, "" + installedVersion));
        targetVersionLabel = mainLayout.findViewById(R.id.target_version_label);
        targetVersionView = mainLayout.findViewById(R.id.target_version);
        targetVersionView.setText(getContext().getString(R.string.placeholder, "" + targetVersion));

        firmwareCheckbox = mainLayout.findViewById(R.id.fw_checkbox);

        Button okButton = mainLayout.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this);

        progressBar = mainLayout.findViewById(R.id.fwupdate_progress_bar);
        progressBar.setIndeterminate(false);

        progressText = mainLayout.findViewById(R.id.fwupdate_progress_text);

        showFirmwareUpToDate();

        Button takePictureButton = mainLayout.findViewById(R.id.dialog_takePicture);
        // Without a listener there is nobody to receive the CONTINUE results, so both buttons are
        // hidden.
        if (getListener() != null) {
            takePictureButton.setOnClickListener(this);
        } else {
            takePictureButton.setVisibility(View.GONE);
        }

        Button updateSpidButton = mainLayout.findViewById(R.id.associate_spid_button);
        if (getListener() != null) {
            updateSpidButton.setOnClickListener(this);
        } else {
            updateSpidButton.setVisibility(View.GONE);
        }

        return mainLayout;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.dialog_ok){
            notifyDismiss(Result.DONE, null);
        } else if (view.getId() == R.id.dialog_takePicture){
            // The strings "1" and "3" tell the two actions apart under the same Result.CONTINUE.
            notifyDismiss(Result.CONTINUE, "1");
        } else if (view.getId() == R.id.associate_spid_button){
                notifyDismiss(Result.CONTINUE, "3");
        }
    }

    public void updateProgress(int progress, int maxValue) {
        // The max value is read only on the first call of a run; later calls with a different
        // maxValue do not change the bar's maximum.
        if (idle) {
            progressBar.setMax(maxValue);
            idle = false;
            targetVersionLabel.setText(R.string.dialog_techInfo_updatingto);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);

        // Completion needs progress to equal maxValue exactly. Otherwise percent is computed with
        // integer division, for example 37 of 150 gives 3700/150 = 24. A maxValue of 0 is safe
        // only when progress is also 0, which takes the completion branch.
        if (progress == maxValue) {
            idle = true;
            // showFirmwareUpToDate may change nothing when the target differs from the installed
            // version, so the following lines set the completed state explicitly and show the
            // target as the installed firmware.
            showFirmwareUpToDate();
            targetVersionLabel.setVisibility(View.GONE);
            targetVersionView.setVisibility(View.GONE);
            firmwareCheckbox.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText(getContext().getString(R.string.n_percent, 100, "%"));
            firmwareVersionView.setText(getContext().getString(R.string.placeholder, "" + targetVersion));
        } else {
            int percent = (progress * 100 / maxValue);
            progressText.setText(getContext().getString(R.string.n_percent, percent, "%"));
        }
    }

    private int computeTargetVersion() {
        return maxVersion > minVersion ? maxVersion : minVersion;
    }
}
