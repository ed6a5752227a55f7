/*
 * Shows diagnosis entries as selectable tiles with a health icon, name and image, with one
 * selected entry at a time. Tapping a tile marks it as the only selected entry, redraws all rows
 * and reports the tapped position to the listener; read-only mode blocks taps and disables the
 * tiles. The list passed to the constructor is kept and updated in place.
 */
package com.calvanor.calvanor.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.fragments.maintanence.Diagnosis;

import java.util.ArrayList;
import java.util.List;

public class DignosisListAdapter extends RecyclerView.Adapter<DignosisListAdapter.ViewHolder>{

    private List<Diagnosis> diagnoses;
    private boolean readOnly;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int itemId);
    }

    @SuppressLint("SimpleDateFormat")
    public DignosisListAdapter(List<Diagnosis> diagnoses, OnItemClickListener listener) {

        this.listener = listener;
        this.diagnoses = diagnoses;
    }

    /**
     * Sets the selected flag on the entry at index and clears it on every other one; an index
     * outside the list, such as -1, clears them all.
     */
    private void selectItem(int index) {
        for (int i=0; i<diagnoses.size(); i++) {
            if (i == index) {
                diagnoses.get(i).setSelected(true);
            } else {
                diagnoses.get(i).setSelected(false);
            }
        }

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LinearLayout content;
        private final ImageView statusIcon;
        private final ImageView image;
        private final TextView nameView;
        private final RelativeLayout container;

        ViewHolder(RelativeLayout container) {
            super(container);
            content = container.findViewById(R.id.diagnosis_content);
            statusIcon = container.findViewById(R.id.diagnosis_status);
            image = container.findViewById(R.id.diagnosis_image);
            nameView = container.findViewById(R.id.diagnosis_name);
            this.container = container;
            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null && !readOnly) {
                // The value passed to onItemClick is the adapter position, not an id from the
                // entry; it is NO_POSITION, -1, when the holder has no data row, which deselects
                // every entry.
                int position = this.getAdapterPosition();
                selectItem(position); // select the clicked item
                listener.onItemClick(position);
            }
        }
    }

    /**
     * Clears and refills the current list object, so the list given to the constructor or to the
     * last call changes too; a new list is made only if none was held.
     */
    public void updateData(List<Diagnosis> diagnoses) {
        if (this.diagnoses == null) {
            this.diagnoses = new ArrayList<>();
        } else {
            this.diagnoses.clear();
        }
        this.diagnoses.addAll(diagnoses);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Diagnosis diagnosis = diagnoses.get(position);
        if (diagnosis != null) {
            // Healthy entries get the green icon and others the yellow one; the selected state
            // picks both the entry's image resource and the blue or gray border.
            holder.statusIcon.setImageResource(diagnosis.isHealthy() ? R.drawable.icon_diagnostic_green : R.drawable.icon_diagnostic_yellow);
            holder.nameView.setText(diagnosis.getName());

            if (diagnosis.isSelected()) {
                holder.image.setImageResource(diagnosis.getSelectedResId());
                holder.content.setBackgroundResource(R.drawable.box_blue_5dp);
            } else {
                holder.image.setImageResource(diagnosis.getDefaultResId());
                holder.content.setBackgroundResource(R.drawable.gray_border_box);
            }

            holder.container.setEnabled(!readOnly);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.diagnosis_list_item, parent, false);
        ViewHolder vh = new ViewHolder(listItem);
        return vh;
    }

    @Override
    public int getItemCount() {
        return diagnoses.size();
    }

    /**
     * Takes effect for clicks at once, but shown tiles keep their enabled state until they are
     * bound again, since no refresh is requested here.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
