/*
 * Shows detailed sales stats: a header row at position 0 with one chart in a WebView and a
 * duration spinner, followed by one row per PRChartItem with an icon, a name and a value. update
 * rebuilds the item list with an empty placeholder at index 0 for the header, keeps the first
 * chart, and replaces the durations. Chart HTML is built from the raw pie or line templates in the
 * same way as in SalesActivityListAdapter. Picking a different duration in the spinner records it
 * and passes its value to the listener.
 */
package com.calvanor.calvanor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRChartItem;
import com.calvanor.payrangesdk.models.PRField;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;
import com.calvanor.payrangesdk.models.PRStatsChart;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SalesDetailsListAdapter extends ArrayAdapter<PRChartItem> implements AdapterView.OnItemSelectedListener {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_METRIC = 1;
    private static final int TYPE_COUNT = 2;

    private final String tag = this.getClass().getSimpleName();

    /**
     * This is the same list passed to the ArrayAdapter constructor, so update's changes also
     * change the rows the superclass counts.
     */
    private List<PRChartItem> items;
    private final OnDurationChange listener;
    private int step;
    private final Context context;
    /**
     * Holds the first chart from the latest update that had charts, and is kept when a later
     * update has none.
     */
    private PRStatsChart chart = null;
    private List<PRField> durations;
    private String selectedValue;
    /**
     * Stays -1 until getDurationLabels finds a duration whose value equals selectedValue.
     */
    private int selectedIndex = -1;

    public SalesDetailsListAdapter(Context context, List<PRChartItem> items,
                                   String selectedDuration,
                                   OnDurationChange listener) {

        super(context, R.layout.sales_metric_item, items);
        this.context = context;
        this.items = items;
        this.selectedValue = selectedDuration;
        this.listener = listener;
        durations = new ArrayList<>();
    }

    /**
     * Same template filling as in SalesActivityListAdapter, except that step is passed in as an
     * argument.
     */
    private String buildChartHtml(PRStatsChart stats, int step){
        String html = null;
        boolean isPieChart = isPieChart(stats.getType());

        try {
            html = Utils.readFile(isPieChart?
                    context.getResources().openRawResource(R.raw.piechart):
                    context.getResources().openRawResource(R.raw.linechart));

            html = isPieChart?
                    String.format(html, stats.getChartData().getData(), "%") :
                    String.format(html,
                            stats.getChartData().getTitle(),
                            stats.getChartData().getData(),
                            Utils.getCommaSeparatedStringsWithQuotes(stats.getChartData().getCategories()),
                            step,
                            stats.getChartData().getTick());

        } catch (Exception e) {
            if(PRLog.ENABLE_LOGS)
                PRLog.e(tag, e.getLocalizedMessage());
        }

        return html;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; every other position is a metric row.
        if(position == 0)
            return TYPE_ITEM;
        return TYPE_METRIC;
    }

    /**
     * Returns labels in duration order and also sets selectedIndex to the position whose value
     * equals selectedValue: values X and Y with selectedValue Y give 1. If nothing matches,
     * selectedIndex keeps its earlier value.
     */
    private String[] getDurationLabels(){
        String[] items = null;

        if(durations != null){
            items = new String[durations.size()];
            for(int i = 0; i < durations.size(); i++){
                PRField field = durations.get(i);
                items[i] = field.getLabel();

                // store index of selected duration
                if(field.getValue().equals(selectedValue)){
                    selectedIndex = i;
                }
            }
        }
        return items;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalesMetricItemHolder holder;
        if (convertView == null) {
            // The context given to the constructor must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            int layout = -1;
            switch (getItemViewType(position)){
                case TYPE_ITEM:
                    layout = R.layout.sales_metric_chart_item;
                    break;
                case TYPE_METRIC:
                    layout = R.layout.sales_metric_item;
                    break;
            }


            convertView = inflater.inflate(layout, parent, false);

            holder = new SalesMetricItemHolder();
            // Saves the layout's own background so a row recycled from the last position can
            // switch back to it.
            holder.background = convertView.getBackground();

            if(TYPE_ITEM == getItemViewType(position)) {
                holder.durationSelector = convertView.findViewById(R.id.duration_selector);
                // Spinner labels are read when the header is inflated and again on every bind.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        context,
                        android.R.layout.simple_spinner_item,
                        getDurationLabels());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.durationSelector.setAdapter(adapter);
                holder.durationSelector.setOnItemSelectedListener(this);
                holder.title = convertView.findViewById(R.id.detailed_metric_title);
                holder.chart = convertView.findViewById(R.id.detailed_metric_chart);
                holder.chart.getSettings().setJavaScriptEnabled(true);
            }
            else {
                holder.image = convertView.findViewById(R.id.metric_image);
                holder.name = convertView.findViewById(R.id.metric_name);
                holder.value = convertView.findViewById(R.id.metric_value);
            }
            convertView.setTag(holder);
        } else {
            holder = (SalesMetricItemHolder) convertView.getTag();
        }
        // The rounded bottom border is applied only to the last row, on every bind.
        convertView.setBackground(position == items.size() - 1 ?
                context.getResources().getDrawable(R.drawable.round_gray_border_bottom) : holder.background);


        // The header is drawn only when a chart is set, and the spinner is filled only when there
        // are durations. setSelection can trigger onItemSelected, but with the stored index that
        // call changes nothing.
        if(0 == position) {
            if(chart != null) {
                holder.title.setText(chart.getChartData().getTitle());
                String html = buildChartHtml(chart, step);
                holder.chart.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                if(!Utils.isEmpty(durations)){
                    holder.durationSelector.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            context,
                            android.R.layout.simple_spinner_item,
                            getDurationLabels());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.durationSelector.setAdapter(adapter);
                    holder.durationSelector.setSelection(selectedIndex);
                }
            }
        }
        else {
            // Null title and value clear the text so recycled rows do not show stale data. Without
            // an icon, any pending Picasso load into this ImageView is cancelled so it cannot land
            // after the image is cleared.
            PRChartItem item = items.get(position);
            if(item.getTitle() != null)
                holder.name.setText(item.getTitle());
            else
                holder.name.setText(null);
            if(item.getValue() != null)
                holder.value.setText(item.getValue());
            else
                holder.value.setText(null);
            if(item.getIcon() != null)
                Picasso.with(getContext())
                        .load(item.getIcon()).into(holder.image);
            else {
                Picasso.with(getContext()).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

        return convertView;
    }

    private boolean isPieChart(String type){
        return "pie".equals(type);
    }

    /**
     * The header placeholder is added only when there are stat items, so with none the list is
     * empty and no chart row appears. Durations are replaced only by a non-empty list; otherwise
     * the old ones stay.
     */
    public void update(PROperatorStatsDetails stats) {
        if(this.items != null)
            this.items.clear();
        else
            this.items = new ArrayList<>();

        if(stats != null) {
            step = stats.getStep();
            if(stats.getStatItems() != null && !stats.getStatItems().isEmpty()){
                items.add(new PRChartItem());
                items.addAll(stats.getStatItems());
            }

            if(stats.getStats() != null && !stats.getStats().isEmpty()){
                chart = stats.getStats().get(0);
            }

            if(!Utils.isEmpty(stats.getDurations())) {
                durations.clear();
                durations.addAll(stats.getDurations());
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Acts only when the position differs from the stored index and its value differs from
        // selectedValue, e.g. going from index 0 to 1 with a different value stores index 1 and
        // its value, then calls durationChanged. A null selectedValue blocks every change, and the
        // state is updated only when a listener exists.
        if(selectedIndex != position) {
            PRField duration = durations.get(position);
            if (selectedValue != null && duration != null && !selectedValue.equals(duration.getValue())) {
                if (listener != null) {
                    selectedValue = duration.getValue();
                    selectedIndex = position;
                    listener.durationChanged(selectedValue);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Header rows use durationSelector, title and chart; metric rows use image, name and value;
     * both use background.
     */
    static class SalesMetricItemHolder {

        Drawable background;
        Spinner durationSelector;
        TextView title;
        WebView chart;
        ImageView image;
        TextView name;
        TextView value;
    }

    public interface OnDurationChange {
        void durationChanged(String duration);
    }
}
