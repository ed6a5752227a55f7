/*
 * Lists sales charts, one row per PRStatsChart, each drawing its chart as HTML in a WebView above
 * its current and previous values, with a footnote row at the end. update refills the shared list
 * and appends a null placeholder so the last position becomes the footnote, and getItemViewType
 * picks the layout from that position. Chart HTML comes from a raw pie or line template filled in
 * with String.format. Releasing a touch on a chart reports that chart's id, stored in the
 * WebView's tag, to the listener.
 */
package com.calvanor.calvanor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PROperatorStats;
import com.calvanor.payrangesdk.models.PRStatsChart;

import java.util.ArrayList;
import java.util.List;

public class SalesActivityListAdapter extends ArrayAdapter<PRStatsChart> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTNOTE = 1;
    /**
     * With two view types, the ListView recycles item rows and the footnote row separately.
     */
    private static final int TYPE_COUNT = 2;

    private final String tag = this.getClass().getSimpleName();

    /**
     * This is the same list object passed to the ArrayAdapter constructor, so when it is non-null,
     * changes made by update also change the rows the superclass counts.
     */
    private List<PRStatsChart> stats;
    private final OnItemClick listener;
    /**
     * Taken from the latest stats and passed only to the line chart template.
     */
    private int step;
    private String footNote;
    private final Activity activity;
    private final int greyColor;

    public SalesActivityListAdapter(Activity activity, List<PRStatsChart> items, OnItemClick listener) {
        super(activity, R.layout.sales_activity_list_item, items);
        this.activity = activity;
        this.stats = items;
        this.listener = listener;
        greyColor = activity.getResources().getColor(R.color.chart_grey);
    }

    /**
     * The pie template receives the data and a literal "%". The line template receives the title,
     * data, quoted categories, step and tick, in that order, so the templates' format specifiers
     * must match these orders. If reading or formatting throws, the method returns null after
     * optional logging.
     */
    private String buildChartHtml(PRStatsChart stats){
        String html = null;
        boolean isPieChart = isPieChart(stats.getType());

        try {
            html = Utils.readFile(isPieChart?
                    getContext().getResources().openRawResource(R.raw.piechart):
                    getContext().getResources().openRawResource(R.raw.linechart));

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
        // The last position is always the footnote, e.g. with three charts update makes the size
        // 4, so position 3 is the footnote.
        if(stats != null && stats.size() == position + 1)
            return TYPE_FOOTNOTE;
        return TYPE_ITEM;
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);
        int layout = -1;

        switch (type){
            case TYPE_ITEM:
                layout = R.layout.sales_activity_list_item;
                break;
            case TYPE_FOOTNOTE:
                layout = R.layout.sales_footnote;
                break;
        }

        // At the footnote position this is the null placeholder, and it is used only in the item
        // branch.
        PRStatsChart item = stats.get(position);
        SalesActivityItemHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
            holder = new SalesActivityItemHolder();

            if(TYPE_FOOTNOTE == type) {
                holder.footNote = convertView.findViewById(R.id.footnote);
            }
            else {
                holder.itemName = convertView.findViewById(R.id.item_name);
                holder.chart = convertView.findViewById(R.id.item_chart);
                holder.chart.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the release of a touch counts, and only when the tag holds an id;
                        // rows without chart data clear the tag, so they report nothing.
                        if (event.getAction() == MotionEvent.ACTION_UP &&
                                listener != null &&
                                v.getTag() != null) {
                            listener.itemClicked((String) v.getTag());
                        }

                        // the chart consumes all touches
                        return true;
                    }
                });
                // Set once when the WebView is inflated, and kept when the row is recycled.
                holder.chart.getSettings().setJavaScriptEnabled(true);
                holder.currentName = convertView.findViewById(R.id.current_item_name);
                holder.currentValue = convertView.findViewById(R.id.current_item_value);
                holder.pastName = convertView.findViewById(R.id.past_item_name);
                holder.pastValue = convertView.findViewById(R.id.past_item_value);
            }

            convertView.setTag(holder);
        } else {
            holder = (SalesActivityItemHolder) convertView.getTag();
        }

        if(TYPE_FOOTNOTE == type) {
            if(footNote != null)
                holder.footNote.setText(footNote);
        }
        else {
            if(item.getChartData() != null && item.getChartData().getTitle() != null) {
                holder.itemName.setText(item.getChartData().getTitle());
            }
            if(item.getChartData() != null) {
                // Cleared before loading so a recycled WebView does not keep showing the previous
                // chart; the grey background is set before each load.
                holder.chart.clearView();
                holder.chart.setBackgroundColor(greyColor);
                String html = buildChartHtml(item);
                holder.chart.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                // This tag is the id the touch listener sends to itemClicked.
                holder.chart.setTag(item.getId());
            } else {
                holder.chart.clearView();
                holder.chart.setTag(null);
            }
            if(item.getCurrentData() != null) {
                holder.currentName.setText(item.getCurrentData().getLabel());
                holder.currentValue.setText(item.getCurrentData().getValue());
            }
            if(item.getPrevData() != null) {
                holder.pastName.setText(item.getPrevData().getLabel());
                holder.pastValue.setText(item.getPrevData().getValue());
            }
        }

        return convertView;
    }

    private boolean isPieChart(String type){
        return "pie".equals(type);
    }

    /**
     * A null or empty chart list adds no footnote placeholder, leaving no rows at all. step and
     * footNote are still read from a non-null stats with no charts, but when stats is null they
     * keep their previous values.
     */
    public void update(PROperatorStats stats) {
        if(this.stats != null)
            this.stats.clear();
        else
            this.stats = new ArrayList<>();

        if(stats != null) {
            step = stats.getStep();
            if(stats.getStats() != null && !stats.getStats().isEmpty()){
                this.stats.addAll(stats.getStats());
                // add footnote placeholder
                this.stats.add(null);
            }

            footNote = stats.getFootNote();
        }

        notifyDataSetChanged();
    }

    static class SalesActivityItemHolder {
        TextView itemName;
        WebView chart;
        TextView currentName;
        TextView currentValue;
        TextView pastName;
        TextView pastValue;
        TextView footNote;
    }

    public interface OnItemClick {
        void itemClicked(String itemId);
    }
}
