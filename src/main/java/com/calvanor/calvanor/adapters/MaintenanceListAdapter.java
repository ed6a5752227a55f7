/*
 * Binds a list of MaintenanceDevice entries to RecyclerView rows. Each row shows the machine image
 * and name, a coloured status icon, a status message, an optional progress bar, two info lines, a
 * selection checkbox and a right arrow. Callers replace the whole list or one entry through
 * updateData, which triggers a full or single-row redraw. The integer status of each device drives
 * both the icon colour and the alignment of the text lines, while the selected flag and readOnly
 * pick the checkbox icon. Row taps go to the OnItemClickListener with the adapter position unless
 * the adapter is read-only or the device has status 3.
 */
package com.calvanor.calvanor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.fragments.maintanence.MaintenanceDevice;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceListAdapter extends RecyclerView.Adapter<MaintenanceListAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * Owned by the adapter: updateData copies entries into this list, so later changes to the
     * caller's list are not seen until the next call.
     */
    private List<MaintenanceDevice> devices;
    private final OnItemClickListener listener;
    /**
     * When true, checkboxes use disabled icons and row taps are ignored.
     */
    private boolean readOnly;

    @SuppressLint("SimpleDateFormat")
    public MaintenanceListAdapter(Activity activity, OnItemClickListener listener) {

        this.activity = activity;
        this.listener = listener;

        devices = new ArrayList<>();
    }

    /**
     * Empties the list, refills it and redraws every row; the argument must not be null, as addAll
     * throws on null.
     */
    public void updateData(List<MaintenanceDevice> devices) {
        if (this.devices == null) {
            this.devices = new ArrayList<>();
        } else {
            this.devices.clear();
        }
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    /**
     * Replaces one entry and redraws only that row. It does nothing when the current entry at
     * position is null; position must lie inside the list, since get throws otherwise.
     */
    public void updateData(int position, MaintenanceDevice device) {
        if (this.devices == null || this.devices.get(position) == null) {
            return;
        }
        devices.set(position, device);
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row layout's root must be a LinearLayout, as the cast and the ViewHolder constructor
        // require.
        LinearLayout laundryViewItemLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.maintanence_machine_item, parent, false);
        return new ViewHolder(laundryViewItemLayout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MaintenanceDevice device = devices.get(position);
        if (device != null) {
            PRDevice prDevice = device.getDevice();
            if (prDevice != null) {
                PRDeviceInfo deviceInfo = prDevice.getDeviceInfo();
                // Defaults for a device without info: no image URL, an empty name and no id, so
                // the placeholder logo and a blank name show.
                String laundryImageUrl = null;
                String machineName = "";
                String machineId = null;
                if (deviceInfo != null) {
                    laundryImageUrl = prDevice.getDeviceInfo().getMachineImageUrl();
                    machineId = prDevice.getDeviceInfo().getMachineId();
                    machineName = prDevice.getDeviceInfo().getMachineName();
                }

                // The status icon is applied as the background of the status view;
                // getStatusIconRes gives the colour per status.
                int statusIconRes = getStatusIconRes(device);

                holder.statusText.setBackgroundResource(statusIconRes);

                Picasso.with(activity).load(laundryImageUrl).placeholder(R.drawable.calvanor_logo_only)
                        .into(holder.machineImage);

                // With both a name and an id the row shows them through the name_colon_id format
                // string; with an empty id only the name shows.
                if (!TextUtils.isEmpty(machineId)) {
                    holder.machineName.setText(activity.getString(R.string.name_colon_id, machineName, machineId));
                } else {
                    holder.machineName.setText(machineName);
                }

                // final msg takes precedent over progress mgs
                if (!TextUtils.isEmpty(device.getFinalMsg()) || !TextUtils.isEmpty(device.getProgressMsg())) {
                    holder.statusMsg.setText(!TextUtils.isEmpty(device.getFinalMsg()) ? device.getFinalMsg() : device.getProgressMsg());
                    holder.statusMsg.setVisibility(View.VISIBLE);
                } else {
                    holder.statusMsg.setVisibility(View.GONE);
                }

                // The bar shows only while a progress message exists and 0 < current < max:
                // current 5 of max 10 shows it, while 0 of 10 or 10 of 10 hides it.
                if (!TextUtils.isEmpty(device.getProgressMsg()) &&
                        device.getCurrentProgress() > 0 && device.getMaxProgress() > 0 &&
                        device.getCurrentProgress() < device.getMaxProgress()) {

                    holder.progressBar.setMax(device.getMaxProgress());
                    holder.progressBar.setProgress(device.getCurrentProgress());
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(device.getInfo1())) {
                    holder.info1.setText(device.getInfo1());
                    holder.info1.setVisibility(View.VISIBLE);
                } else {
                    holder.info1.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(device.getInfo2())) {
                    holder.info2.setText(device.getInfo2());
                    holder.info2.setVisibility(View.VISIBLE);
                } else {
                    holder.info2.setVisibility(View.GONE);
                }

                // now set info gravity to right if necessary
                switch (device.getStatus()) {
                    case 0:
                        holder.info1.setGravity(Gravity.END);
                        holder.info2.setGravity(Gravity.END);
                        holder.statusMsg.setGravity(Gravity.START);
                        break;
                    case 1:
                        holder.info1.setVisibility(View.GONE);
                        holder.info2.setVisibility(View.GONE);
                        // With the arrow shown the message stays left-aligned; otherwise it is
                        // centred.
                        if (device.isShowRightArrow()) {
                            holder.statusMsg.setGravity(Gravity.START);
                        } else {
                            holder.statusMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                        }
                        break;
                    case 3:
                        holder.info1.setGravity(Gravity.END);
                        holder.info2.setGravity(Gravity.END);
                        holder.statusMsg.setGravity(Gravity.START);
                        break;
                    default:
                        if (device.isFirmwareService()) {
                            holder.info1.setGravity(Gravity.END);
                            holder.info2.setGravity(Gravity.END);
                        } else {
                            holder.info1.setGravity(Gravity.START);
                            holder.info2.setGravity(Gravity.START);
                        }
                        holder.statusMsg.setGravity(Gravity.START);
                        break;
                }

                // Zero means the device gets no checkbox at all.
                int checkboxIconId = getSelectionIconRes(device);

                // The checkbox and the right arrow never show together: an arrow hides the
                // checkbox whatever its icon.
                if (!device.isShowRightArrow() && checkboxIconId > 0) {
                    holder.checkBox.setImageResource(checkboxIconId);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The spoken description follows the selected flag, so it matches the checked
                    // or unchecked icon.
                    holder.checkBox.setContentDescription(activity.getResources().getString(device.isSelected() ?
                            R.string.content_desc_checked : R.string.content_desc_unchecked));
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.checkBox.setContentDescription(activity.getResources().getString(R.string.content_desc_unchecked));
                }

                // Unselected rows get the disabled variant of the rounded details background.
                holder.machineDetails.setBackgroundResource(device.isSelected() ? R.drawable.round_corner_right :
                        R.drawable.round_corner_right_disabled);

                // machine details
                if (device.isShowRightArrow()) {
                    holder.rightArrow.setVisibility(View.VISIBLE);
                } else {
                    holder.rightArrow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picks the checkbox icon. A selected device always gets a checked icon. An unselected one
     * gets 0 (no checkbox) when its device does not support modes or its status is 4, and an empty
     * checkbox otherwise. readOnly swaps in the disabled variant of either icon.
     * device.getDevice() must be non-null, which onBindViewHolder checks before calling.
     */
    private int getSelectionIconRes(MaintenanceDevice device) {
        int resId;
        if (device.isSelected()) {
            resId = readOnly ? R.drawable.icon_checkbox_selected_disabled : R.drawable.icon_checkbox_selected;
        } else if (!device.getDevice().isModesSupported() || device.getStatus() == 4) {
            resId = 0;
        } else {
            resId = readOnly ? R.drawable.icon_checkbox_disabled : R.drawable.icon_checkbox;
        }
        return resId;
    }

    /**
     * Maps status to the icon colour: 3 red, 0 grey, 1 yellow, and every other value, 4 included,
     * green.
     */
    private int getStatusIconRes(MaintenanceDevice device) {
        int statusIconRes;
        switch (device.getStatus()) {
            case 3:
                statusIconRes = R.drawable.status_red;
                break;
            case 0:
                statusIconRes = R.drawable.status_grey;
                break;
            case 1:
                statusIconRes = R.drawable.status_yellow;
                break;
            default:
                statusIconRes = R.drawable.status_green;
                break;
        }
        return statusIconRes;
    }

    /**
     * Holds the row's views, looked up once, and makes the whole row the tap target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView statusText;
        private final ImageView machineImage;
        private final RelativeLayout machineDetails;
        private final ImageView rightArrow;
        private final TextView machineName;
        private final ImageView checkBox;
        private final TextView statusMsg;
        private final ProgressBar progressBar;
        private final TextView info1;
        private final TextView info2;

        ViewHolder(LinearLayout layout) {
            super(layout);

            statusText = layout.findViewById(R.id.status);
            machineImage = layout.findViewById(R.id.machine_image);
            machineDetails = layout.findViewById(R.id.machine_details);
            rightArrow = layout.findViewById(R.id.right_arrow);
            machineName = layout.findViewById(R.id.machine_name);
            checkBox = layout.findViewById(R.id.check_box);
            statusMsg = layout.findViewById(R.id.status_msg);
            info1 = layout.findViewById(R.id.info1);
            info2 = layout.findViewById(R.id.info2);
            progressBar = layout.findViewById(R.id.progress_bar);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while a data change is pending or the row was removed;
            // such taps are dropped.
            int position = getAdapterPosition();
            if (listener != null && !readOnly && position != RecyclerView.NO_POSITION) {
                MaintenanceDevice device = devices.get(position);
                // Rows with status 3, drawn with the red icon, do not respond to taps.
                if (device != null && device.getStatus() != 3) {
                    listener.onItemClick(view, position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public interface OnItemClickListener {
        /**
         * Receives the tapped row view and its current adapter position.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Only the next bind picks up the new icons; rows already on screen keep theirs until redrawn,
     * while taps are checked against the flag at once.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
