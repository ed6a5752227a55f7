/*
 * Binds a list of chart items to rows that each show an icon, a title and a value, with rounded
 * top and bottom backgrounds on the first and last rows. getView reuses recycled rows through a
 * holder kept in the view tag. update replaces the list contents in place from operator stats and
 * then tells the list to redraw.
 */
package com.calvanor.calvanor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.models.PRChartItem;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SalesSummaryListAdapter extends ArrayAdapter<PRChartItem> {

    private final Activity activity;
    /**
     * Same list that is handed to the superclass constructor; update changes it in place so the
     * adapter and this field keep seeing the same rows.
     */
    private List<PRChartItem> items;


    public SalesSummaryListAdapter(Activity activity, List<PRChartItem> items) {
        super(activity, R.layout.sales_activity_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Caches a row's child views and its original background, so a recycled row is rebound without
     * repeated findViewById calls.
     */
    static class SalesSummaryItemHolder {
        ImageView icon;
        TextView title;
        TextView value;
        Drawable background;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SalesSummaryItemHolder holder;

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            view = inflater.inflate(R.layout.sales_metric_item, parent, false);


            holder = new SalesSummaryItemHolder();
            holder.icon = view.findViewById(R.id.metric_image);
            holder.title = view.findViewById(R.id.metric_name);
            holder.value = view.findViewById(R.id.metric_value);
            // Saved before any rounded drawable is applied, so a middle row recycled from a first
            // or last row gets its plain background back.
            holder.background = view.getBackground();
            view.setTag(holder);
        } else {
            holder = (SalesSummaryItemHolder) view.getTag();
        }
        // With a single item, position 0 is also the last one and takes the top drawable.
        if (position == 0) {
            //noinspection deprecation
            view.setBackground(activity.getResources().getDrawable(R.drawable.round_gray_border_top));
        } else if (position == items.size() - 1) {
            //noinspection deprecation
            view.setBackground(activity.getResources().getDrawable(R.drawable.round_gray_border_bottom));
        } else {
            view.setBackground(holder.background);
        }
        PRChartItem model = items.get(position);

        // Null fields are skipped, so a recycled row keeps whatever it showed before for that
        // field.
        if (model.getTitle() != null) {
            holder.title.setText(model.getTitle());
        }

        if (model.getValue() != null) {
            holder.value.setText(model.getValue());
        }

        if (model.getIcon() != null) {
            Picasso.with(getContext()).load(model.getIcon()).into(holder.icon);
        }
        return view;
    }

    public void update(PROperatorStatsDetails details) {
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }
        if (details.getStatItems() != null && !details.getStatItems().isEmpty()) {
            items.addAll(details.getStatItems());
        }

        notifyDataSetChanged();
    }
}
