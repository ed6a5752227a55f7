/*
 * Binds a list of settings items to a RecyclerView and routes taps on the rows back to those
 * items. The ordinal of each item's type picks one of four row layouts and holder subclasses in
 * onCreateViewHolder. onBindViewHolder then casts the holder back to that subclass to fill in the
 * label, value, switch, sub-text and info icon. Click listeners set up in the holder constructors
 * look up the item at the holder's current adapter position in the shared items list. They then
 * call the item's onClick, onSwitchChanged or onInfoClicked, passing this adapter so the item can
 * redraw the list.
 */
package com.calvanor.settings;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.settings.types.SettingsBaseItem;
import com.calvanor.settings.types.SettingsClickableItem;
import com.calvanor.settings.types.SettingsDisplayItem;
import com.calvanor.settings.types.SettingsToogleItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * These values are compared against the ordinal of each item's type, so they must follow the
     * declaration order of that enum; reordering the enum without updating them changes which
     * layout and holder every item gets.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DISPLAY = 1;
    private static final int TYPE_CLICKABLE = 2;
    private static final int TYPE_TOGGLE = 3;

    /**
     * Backing list read by binding and by every click listener; updateData clears and refills it
     * rather than swapping in the caller's list.
     */
    private List<SettingsBaseItem> items = new ArrayList<>();

    @SuppressLint("SimpleDateFormat")
    public SettingsAdapter() {}

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is used directly as the view type: an item whose type has ordinal 3
        // gets TYPE_TOGGLE and therefore the toggle layout and holder.
        return items.get(position).getItemType().ordinal();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ViewHolder(LinearLayout v) {
            super(v);
        }
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't reach the adapter, and then redraws every row; the argument must be non-null because
     * addAll throws on null.
     */
    public void updateData(List<SettingsBaseItem> settingsItems) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        items.addAll(settingsItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        SettingsBaseItem item = items.get(position);
        // The view type is recomputed here and decides which holder subclass to cast to, so it
        // must agree with what onCreateViewHolder built for the same position.
        int itemViewType = getItemViewType(position);
        if (item != null) {
            if (itemViewType == TYPE_HEADER) {
                ((HeaderViewHolder) holder).labelView.setText(item.getLabelResourceId());
            } else {
                // Every non-header holder extends ClickableItemViewHolder, so this cast holds for
                // display, toggle and clickable rows; a non-empty text label takes precedence over
                // the resource id.
                if (!TextUtils.isEmpty(item.getLabel())) {
                    ((ClickableItemViewHolder) holder).labelView.setText(item.getLabel());
                } else {
                    ((ClickableItemViewHolder) holder).labelView.setText(item.getLabelResourceId());
                }
                if (itemViewType == TYPE_DISPLAY) {
                    SettingsDisplayItem displayItem = (SettingsDisplayItem) item;
                    // An empty display value leaves the value view's current text unchanged.
                    if (!TextUtils.isEmpty(displayItem.getDisplayValue())) {
                        ((DispalyItemViewHolder) holder).valueView.setText(displayItem.getDisplayValue());
                    }
                } else if (itemViewType == TYPE_TOGGLE) {
                    SettingsToogleItem toggle = (SettingsToogleItem) item;
                    ToggleItemViewHolder toggleHolder = (ToggleItemViewHolder) holder;
                    toggleHolder.switchView.setChecked(toggle.isChecked());
                    toggleHolder.infoIconView.setVisibility(toggle.hasInfoIcon() ? View.VISIBLE : View.GONE);
                    // Visibility is set in both branches so that a recycled holder does not keep
                    // sub-text from the row it showed before.
                    if (!TextUtils.isEmpty(toggle.getSubText())) {
                        ((ToggleItemViewHolder) holder).subTextView.setText(toggle.getSubText());
                        ((ToggleItemViewHolder) holder).subTextView.setVisibility(View.VISIBLE);
                    } else {
                        ((ToggleItemViewHolder) holder).subTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Holder for TYPE_HEADER rows; it sets no click listener, so header rows ignore taps.
     */
    private class HeaderViewHolder extends ViewHolder {
        private final TextView labelView;
        private HeaderViewHolder(LinearLayout v) {
            super(v);
            this.labelView = v.findViewById(R.id.settings_header_textview);
        }
    }

    /**
     * Base holder for every non-header row. Its constructor makes the whole row clickable, but
     * onClick dispatches only for the clickable and display types. Toggle rows inherit this
     * listener, and a tap outside their switch does nothing.
     */
    private class ClickableItemViewHolder extends ViewHolder implements View.OnClickListener {
        private final TextView labelView;
        private final LinearLayout linearLayout;

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than captured at bind time, so it stays
            // right after items move; NO_POSITION comes back while the row is being removed or a
            // data change has not been laid out yet.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            SettingsBaseItem item = items.get(position);
            if (item != null) {
                switch (item.getItemType().ordinal()) {
                    case TYPE_CLICKABLE:
                        SettingsClickableItem clickableItem = (SettingsClickableItem) item;
                        // The item receives the adapter so it can call notifyDataSetChanged after
                        // changing what it shows.
                        clickableItem.onClick(SettingsAdapter.this);
                        break;
                    case TYPE_DISPLAY:
                        SettingsDisplayItem displayItem = (SettingsDisplayItem) item;
                        displayItem.onClick(SettingsAdapter.this);
                        break;
                }
            }
        }

        private ClickableItemViewHolder(LinearLayout v) {
            super(v);
            this.labelView = v.findViewById(R.id.settings_label);
            linearLayout = v;
            linearLayout.setOnClickListener(this);
        }
    }

    private class DispalyItemViewHolder extends ClickableItemViewHolder {
        private final TextView valueView;

        private DispalyItemViewHolder(LinearLayout v) {
            super(v);
            this.valueView = v.findViewById(R.id.settings_item_value);
        }
    }

    /**
     * Holder for TYPE_TOGGLE rows: the switch and the optional info icon each get their own
     * listener, while taps elsewhere on the row reach the inherited onClick and are ignored.
     */
    private class ToggleItemViewHolder extends ClickableItemViewHolder {
        private final ToggleButton switchView;
        private final TextView subTextView;
        private final ImageView infoIconView;
        private ToggleItemViewHolder(LinearLayout v) {
            super(v);
            this.switchView = v.findViewById(R.id.settings_switch);
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    SettingsBaseItem item = items.get(position);
                    if (item != null) {
                        SettingsToogleItem toggleItem = (SettingsToogleItem) item;
                        // The ToggleButton has already flipped its own state when its click
                        // listener runs, so that state is copied into the item first; later
                        // rebinds then show the same value that onSwitchChanged receives.
                        toggleItem.setChecked(switchView.isChecked());
                        toggleItem.onSwitchChanged(toggleItem.isChecked());
                    }
                }
            });
            subTextView = v.findViewById(R.id.sub_text);
            infoIconView = v.findViewById(R.id.info_icon);
            // The info icon is optional in the layout, so a listener is attached only when the
            // view exists.
            if (infoIconView != null) {
                infoIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        SettingsBaseItem item = items.get(position);
                        if (item != null) {
                            ((SettingsToogleItem) item).onInfoClicked();
                        }
                    }
                });
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v;
        // Any view type other than header, display or toggle, including TYPE_CLICKABLE, falls
        // through to the plain clickable layout.
        switch (viewType){
            case TYPE_HEADER:
                // Inflating with attachToRoot false lets RecyclerView attach the row itself while
                // still applying the parent's layout params; each layout's root must be a
                // LinearLayout for the cast to hold.
                v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.settings_header, parent, false);
                return new HeaderViewHolder(v);
            case TYPE_DISPLAY:
                v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.settings_display_item, parent, false);
                return new DispalyItemViewHolder(v);
            case TYPE_TOGGLE:
                v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.settings_toggle_button_item, parent, false);
                return new ToggleItemViewHolder(v);
            default:
                v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.settings_clickable_item, parent, false);
                return new ClickableItemViewHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
