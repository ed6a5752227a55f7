/*
 * Shows a list of preset top-up amounts in cents, one button per row, using a holder cached on
 * each row view so recycled rows skip repeated view lookups. Each row's button label and tag are
 * refreshed from the amount at that position, and the click handler reads the amount back from the
 * tag. It then passes the amount to the selection listener. A non-positive amount is labelled with
 * the "other" string, and a popular amount shows an indicator text and a highlighted background.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CurrencyEntryDialog.PopularAmount;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.List;

public class PopularAmountListAdapter extends ArrayAdapter<PopularAmount> {
    private final Activity activity;
    private final List<PopularAmount> popularAmounts;
    private final PRCurrency currency;
    private final PopularAmountSelectionListener listener;

    /**
     * Row view references, stored as the row's tag when the row is inflated and read back when the
     * row is recycled.
     */
    private static class PopularAmountHolder {
        LinearLayout container;
        Button amountBtn;
        TextView popularIndicatingTxt;
    }

    /**
     * Receives the cents value of the tapped row; 0 is passed through unchanged for the "other"
     * row.
     */
    public interface PopularAmountSelectionListener {
        void amountSelected(int amount);
    }

    public PopularAmountListAdapter(Activity activity, List<PopularAmount> popularAmounts,
                                    PRCurrency currency, PopularAmountSelectionListener listener) {
        super(activity, R.layout.popular_amount_list_item, popularAmounts);
        this.activity = activity;
        this.popularAmounts = popularAmounts;
        this.currency = currency;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopularAmountHolder holder;
        // Only a fresh row is inflated and wired; a recycled convertView already has a holder and
        // a click listener from this branch.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.popular_amount_list_item,
                    parent, false);
            holder = new PopularAmountHolder();
            holder.container = convertView.findViewById(R.id.popular_amount_container);
            holder.amountBtn = convertView.findViewById(R.id.popular_amount_btn);
            // One listener per inflated row, not per position: it reads the button tag at click
            // time, so a recycled row reports the amount it currently shows.
            holder.amountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.amountSelected(((Integer)v.getTag()).intValue());
                    }
                }
            });
            holder.popularIndicatingTxt = convertView.findViewById(R.id.most_popular_text);
            convertView.setTag(holder);
        } else {
            holder = (PopularAmountHolder) convertView.getTag();
        }

        // update layout
        PopularAmount popularAmount = popularAmounts.get(position);
        // Both branches set visibility and background, because a recycled row may still carry the
        // highlight from a popular amount.
        if(popularAmount.isPopular()){
            holder.popularIndicatingTxt.setVisibility(View.VISIBLE);
            holder.container.setBackground(activity.getResources()
                    .getDrawable(R.drawable.box_light_blue_1dp));
        }
        else{
            holder.popularIndicatingTxt.setVisibility(View.GONE);
            holder.container.setBackground(null);
        }

        // amount
        if(popularAmount.getAmountInCents() > 0){
            holder.amountBtn.setText(Utils.formatValueToDollarsNoDecimals(
                    popularAmount.getAmountInCents(), currency));
        }
        else{
            holder.amountBtn.setText(activity.getString(R.string.other));
        }
        // The int is autoboxed to Integer here, which the click handler casts back; 0 reaches the
        // listener as the "other" choice.
        holder.amountBtn.setTag(popularAmount.getAmountInCents());

        return convertView;
    }
}
