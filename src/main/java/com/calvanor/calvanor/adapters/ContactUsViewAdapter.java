/*
 * Shows support categories as an expandable list, where tapping a category header opens its nested
 * list of support items and closes every other category. Categories come from the public config
 * held by AccountManager, and guest sessions see only categories flagged for guests. Each category
 * is wrapped in a SupportItem that keeps its open flag and its own nested adapter; binding a row
 * attaches that adapter to the row's inner RecyclerView and fills or empties it according to the
 * flag. Tapping a nested item passes the matching support item to the ActionListener.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRSupportCategory;
import com.calvanor.payrangesdk.models.PRSupportItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactUsViewAdapter extends RecyclerView.Adapter<ContactUsViewAdapter.ViewHolder> {

    private final Activity activity;
    private final ActionListener actionListener;

    public interface ActionListener {
        void onSupportItemSelect(PRSupportItem selectedItem);
    }

    /**
     * One SupportItem per shown category, in config order; indexes here match RecyclerView
     * positions.
     */
    private final List<SupportItem> items;

    public ContactUsViewAdapter(Activity activity, ActionListener actionListener) {

        this.activity = activity;
        this.actionListener = actionListener;
        items = new ArrayList<>();
    }

    /**
     * Rotates the arrow from 0 to the given angle around its centre over 100 ms; fillAfter keeps
     * the final angle on screen after the animation ends, since the view itself is not rotated.
     */
    private void rotateArrow(ImageView arrow, float to) {
        RotateAnimation animation = new RotateAnimation(0, to, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(100);
        animation.setFillAfter(true);
        arrow.startAnimation(animation);
    }

    /**
     * Does nothing when the config or its category list is missing or empty, so existing rows stay
     * as they are; otherwise rebuilds the list from scratch, skipping null categories, and every
     * category starts closed because new SupportItems are created.
     */
    private void populateItems() {
        PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();

        if (publicConfig != null && publicConfig.getSupportCategories() != null && publicConfig.getSupportCategories().size() > 0) {

            items.clear();

            if (AccountManager.getInstance().isGuestSession()) {
                for (PRSupportCategory category: publicConfig.getSupportCategories()) {
                    if (category != null && category.isGuestCategory()) {
                        items.add(new SupportItem(category));
                    }
                }
            } else {
                for (PRSupportCategory category: publicConfig.getSupportCategories()) {
                    if (category != null) {
                        items.add(new SupportItem(category));
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * With no config yet, only getPublicConfigJSON is called and the list is left unchanged; rows
     * are built only by a later call made when a config is present.
     */
    public void updateItems() {
        if (AccountManager.getInstance().getPublicConfig() != null) {
            populateItems();
        } else {
            AccountManager.getInstance().getPublicConfigJSON();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Guards against a position past the end of the list by returning without binding.
        if (items.size() <= position) {
            return;
        }

        SupportItem supportItem = items.get(position);
        PRSupportCategory category = supportItem.getSupportCategory();
        if (category != null) {

            // A missing icon URL makes the logo INVISIBLE rather than GONE, so it still takes up
            // its space in the layout.
            if (!TextUtils.isEmpty(category.getIconUrl())) {
                Picasso.with(activity)
                        .load(category.getIconUrl())
                        .into(holder.logo);
                holder.logo.setVisibility(View.VISIBLE);
            } else {
                holder.logo.setVisibility(View.INVISIBLE);
            }

            holder.nameView.setText(category.getName());
            holder.descView.setText(category.getDescription());

            // The category name is the tag the header click handler compares against to find which
            // category was tapped.
            holder.container.setTag(category.getName());
            holder.arrow.setImageResource(R.drawable.chevron_blue);

            // Each SupportItem owns its nested adapter, so a recycled holder is switched to the
            // adapter of the category now bound. An open row re-runs the 0 to 90 degree rotation
            // on every rebind, and a closed row clears the animation, which returns the arrow to
            // 0.
            holder.subCategoriesList.setAdapter(supportItem.getSubCategoriesAdapter());
            if (supportItem.open) {
                rotateArrow(holder.arrow, 90);
                supportItem.subCategoriesAdapter.setItems(category.getSupportItems());
            } else {
                holder.arrow.clearAnimation();
                supportItem.subCategoriesAdapter.setItems(null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout cv = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactus_list_item, parent, false);
        ViewHolder vh = new ViewHolder(cv);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RelativeLayout container;
        private final ImageView logo;
        private final TextView nameView;
        private final TextView descView;
        private final ImageView arrow;
        private final RecyclerView subCategoriesList;

        private ViewHolder(LinearLayout container) {
            super(container);
            logo = container.findViewById(R.id.category_logo);
            nameView = container.findViewById(R.id.category_name);
            descView = container.findViewById(R.id.category_desc);
            arrow = container.findViewById(R.id.category_arrow);
            subCategoriesList = container.findViewById(R.id.subcategories_listview);
            this.container = container.findViewById(R.id.category_container);

            LinearLayoutManager manager = new LinearLayoutManagerWithSmoothScroller(activity);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            subCategoriesList.setLayoutManager(manager);

            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Walks every item: the one whose name equals the tapped header's tag flips its open
            // flag and all others close, so at most one category is open when names differ. With A
            // open and B closed, tapping B closes A and opens B; tapping B again leaves none open.
            // The full refresh then rebinds every row to show the new states.
            if (v.getTag() != null) {
                for (int i = 0; i < items.size(); i++) {
                    SupportItem supportItem = items.get(i);
                    if (v.getTag().equals(supportItem.getSupportCategory().getName())) {
                        boolean open = supportItem.isOpen();
                        items.get(i).setOpen(!open);
                    } else {
                        items.get(i).setOpen(false);
                    }
                }

                notifyDataSetChanged();
            }
        }
    }

    /* Support item pojo */
    class SupportItem {
        private PRSupportCategory supportCategory;
        private boolean open;
        /**
         * Created once per category and reused across binds; onBindViewHolder fills it when the
         * category is open and empties it when closed.
         */
        private SubCategoriesAdapter subCategoriesAdapter;

        SupportItem(PRSupportCategory supportCategory) {
            this.supportCategory = supportCategory;
            this.open = false;
            this.subCategoriesAdapter = new SubCategoriesAdapter();
        }

        public SubCategoriesAdapter getSubCategoriesAdapter() {
            return this.subCategoriesAdapter;
        }

        public PRSupportCategory getSupportCategory() {
            return supportCategory;
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean selected) {
            this.open = selected;
        }
    }

    // Inner adapter to display subcategories
    class SubCategoriesAdapter extends RecyclerView.Adapter<SubCategoriesAdapter.ViewHolder> {

        /**
         * Shadows the outer adapter's items, so inside this class and its holder, items means the
         * nested support items.
         */
        private final List<PRSupportItem> items;

        SubCategoriesAdapter() {
            items = new ArrayList<>();
        }

        /**
         * Copies the given entries into this adapter's own list; null empties it, which is how a
         * closed category hides its nested rows.
         */
        void setItems(List<PRSupportItem> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if (items.size() <= position) {
                return;
            }

            PRSupportItem subCategory = items.get(position);
            holder.label.setText(subCategory.getName());
            // The item id is the tag the nested click handler matches on.
            holder.container.setTag(subCategory.getId());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_support_list_item, parent, false);
            return new ViewHolder(listItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView label;
            private final View container;

            private ViewHolder(RelativeLayout itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.label);
                container = itemView;
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                if (v.getTag() != null) {

                    // Looks up the tapped entry by id among this adapter's items and reports only
                    // the first match; nothing happens if no entry has that id or no listener was
                    // given.
                    for (PRSupportItem subcategory : items) {
                        if (v.getTag().equals(subcategory.getId())) {
                            if (actionListener != null) {
                                actionListener.onSupportItemSelect(subcategory);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
