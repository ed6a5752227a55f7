/*
 * Lists past collections in a RecyclerView, one card per collection with its end date and time,
 * sales labels and amounts, an optional mobile meter line and an optional bag ID. updateData swaps
 * the list contents in place and redraws every row. Each row's copy button puts that collection's
 * mobile sales amount on the clipboard and shows a short toast beside the button.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRSales;

import java.util.ArrayList;
import java.util.List;

public class CollectionsListAdapter extends RecyclerView.Adapter<CollectionsListAdapter.ViewHolder> {
    private final Activity activity;
    private List<PRCollection> collections;
    /**
     * The cent symbol is decoded once from the HTML entity and appended to the mobile meter amount
     * in every bound row.
     */
    private final String centSign;


    public CollectionsListAdapter(Activity context) {
        activity = context;
        collections = new ArrayList<>();
        centSign = Html.fromHtml("&cent;").toString();
    }

    /**
     * Clears and refills the same list object rather than replacing it; the full refresh redraws
     * every row because no per-item change is reported.
     */
    public void updateData(List<PRCollection> collections) {
        if (this.collections == null) {
            this.collections = new ArrayList<>();
        } else {
            this.collections.clear();
        }
        this.collections.addAll(collections);

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView dateView;
        private final TextView timeView;
        private final TextView mobileSalesLabel;
        private final TextView mobileSalesValue;
        private final TextView cashSalesLabel;
        private final TextView cashSalesValue;
        private final TextView cardSalesValue;
        private final TextView cardSalesLabel;
        private final TextView totalSalesLabel;
        private final TextView totalSalesValue;
        private final TextView bagIdValue;
        private final TextView mobileMeterValue;
        private final ImageButton mobileMeterCopyButton;
        private final LinearLayout bagIdContainer;
        private final LinearLayout mobileMeterContainer;

        ViewHolder(LinearLayout container) {
            super(container);
            dateView = container.findViewById(R.id.title1);
            timeView = container.findViewById(R.id.title2);
            mobileSalesLabel = container.findViewById(R.id.mobile_sales_label);
            mobileSalesValue = container.findViewById(R.id.mobile_sales_value);
            cashSalesLabel = container.findViewById(R.id.cash_sales_label);
            cashSalesValue = container.findViewById(R.id.cash_sales_value);
            cardSalesValue = container.findViewById(R.id.card_sales_value);
            cardSalesLabel = container.findViewById(R.id.card_sales_label);
            totalSalesLabel = container.findViewById(R.id.total_sales_label);
            totalSalesValue = container.findViewById(R.id.total_sales_value);
            bagIdValue = container.findViewById(R.id.bag_id_value);
            mobileMeterValue = container.findViewById(R.id.mobile_meter_value);
            mobileMeterCopyButton = container.findViewById(R.id.mobile_meter_copy);
            // The holder itself handles copy clicks, and the row is looked up at click time, so a
            // recycled holder copies for whichever collection it currently shows.
            mobileMeterCopyButton.setOnClickListener(this);
            bagIdContainer = container.findViewById(R.id.bag_id_ll);
            mobileMeterContainer = container.findViewById(R.id.mobile_meter_ll);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the holder is not tied to a data row, for example
            // during a pending removal or full refresh, and then the click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            PRCollection collection = collections.get(position);
            if (collection != null) {
                ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // Copies only the raw mobile sales amount from sales-till-date as plain text,
                    // without the label or cent sign shown in the row; the clip label comes from
                    // the mobile meter string resource.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.mobile_meter_text), String.valueOf(collection.getSalesTillDate().getMobileSalesAmount())));
                }

                // The default gutter size in pixels is passed as the dy offset, with no horizontal
                // offset, when placing the toast relative to the copy button.
                int dy = activity.getResources().getDimensionPixelSize(R.dimen.default_gutter);
                Toast toast = Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT);
                Utils.positionToast(toast, mobileMeterCopyButton, activity.getWindow(), 0, dy);
                toast.show();
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        PRCollection collection = collections.get(position);
        if (collection != null) {
            // Both lines come from the same end time in epoch seconds, one with a date pattern and
            // one with a 12-hour clock and time zone pattern.
            holder.dateView.setText(Utils.epochSecs2DateString(collection.getEndTime(), "MMM dd, yyyy"));
            holder.timeView.setText(Utils.epochSecs2DateString(collection.getEndTime(), "hh:mm a z"));
            holder.mobileSalesLabel.setText(collection.getSales().getMobileSalesLabel());
            holder.cashSalesLabel.setText(collection.getSales().getCashSalesLabel());
            holder.cardSalesLabel.setText(collection.getSales().getCardSalesLabel());
            holder.totalSalesLabel.setText(collection.getSales().getTotalSalesLabel());

            holder.mobileSalesValue.setText(collection.getSales().getMobileSales());
            holder.cashSalesValue.setText(collection.getSales().getCashSales());
            holder.totalSalesValue.setText(collection.getSales().getTotalSales());

            // The meter line shows only when its label is non-empty; for label "Meter" and amount
            // 1250 the text reads "Meter  :  1250 ¢". Visibility is set in both branches because
            // holders are reused.
            if (!TextUtils.isEmpty(collection.getSalesTillDate().getMobileMeterLabel())) {
                holder.mobileMeterContainer.setVisibility(View.VISIBLE);
                holder.mobileMeterValue.setText(collection.getSalesTillDate().getMobileMeterLabel() + "  :  " + collection.getSalesTillDate().getMobileSalesAmount() + " " + centSign);
            } else {
                holder.mobileMeterContainer.setVisibility(View.GONE);
            }


            PRSales sales = collection.getSales();
            // Card sales fall back to the text "0" when the sales object or its card amount is
            // null, or when the amount exactly equals one of the two zero-amount strings checked
            // here; any other value is shown as given.
            if (sales != null && sales.getCardSales() != null && !"C$0.00".equals(sales.getCardSales()) && !"$0.00".equals(sales.getCardSales())) {
                holder.cardSalesValue.setText(sales.getCardSales());
            } else {
                holder.cardSalesValue.setText("0");
            }

            String bagId = collection.getBagId();
            // Null or empty bag IDs hide the row; both states are set explicitly so a reused
            // holder does not keep the previous row's visibility.
            if (TextUtils.isEmpty(bagId)) {
                holder.bagIdContainer.setVisibility(View.GONE);
            } else {
                holder.bagIdContainer.setVisibility(View.VISIBLE);
                holder.bagIdValue.setText(bagId);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated layout must have a LinearLayout root, since it is cast and handed to the
        // ViewHolder.
        LinearLayout cv = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_list_item, parent, false);
        ViewHolder vh = new ViewHolder(cv);
        return vh;
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }
}
