/*
 * Shows offers in a RecyclerView, wrapping each incoming PROffer in a UIOffer whose selected and
 * enabled flags control how its row is drawn and whether it reacts to taps. updateData replaces
 * the list, and when the given selected id matches one of the offers, that offer becomes selected
 * and every other one is disabled. selectedOffer and unSelectOffer later change those flags by
 * position. Offers received through updateData, and offers reported as displayed, are sent as
 * tracking events for their valid campaigns, but only while the account manager holds auth
 * credentials.
 */
package com.calvanor.calvanor.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROffer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OffersListAdapter extends RecyclerView.Adapter<OffersListAdapter.ViewHolder> {

    /**
     * Holds one row's views and is also its click listener, reading the enclosing adapter's offers
     * list and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final ImageView image;
        private final TextView desc;
        private final View imageSeparator;
        private final LinearLayout root;

        ViewHolder(LinearLayout view) {
            super(view);
            this.title = view.findViewById(R.id.offer_title);
            this.image = view.findViewById(R.id.offer_image);
            this.desc = view.findViewById(R.id.offer_desc);
            this.imageSeparator = view.findViewById(R.id.offer_image_separator);
            this.root = view;

            // The whole row is the click target, so a tap anywhere on the item reaches onClick.
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // While the list is changing, getAdapterPosition can return -1 (NO_POSITION), which
            // the range check below filters out.
            int position = getAdapterPosition();

            if (listener != null && position >= 0 && position < offers.size()) {
                UIOffer offer = offers.get(position);

                // Taps on disabled offers are dropped, so after a selection only the selected
                // offer still responds. The listener receives that offer's current selected flag,
                // e.g. true when the chosen offer is tapped again.
                if (offer != null && offer.isEnabled())
                    listener.onItemClick(v, getAdapterPosition(), offer.isSelected());
            }

        }
    }
    private final Context context;

    /**
     * Starts empty so getItemCount is 0 before the first updateData.
     */
    private List<UIOffer> offers;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {

        void onItemClick(View view, int position, boolean selected);

    }


    public OffersListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        offers = new ArrayList<>();
    }

    /**
     * Returns true only when a non-empty id equals getId of some offer; a null or empty id, a null
     * list or an empty list all give false.
     */
    private boolean containsOffer(List<PROffer> offers, String offerId) {
        if (TextUtils.isEmpty(offerId) || offers == null || offers.size() <= 0) return false;

        for (PROffer offer : offers) {
            if (offerId.equals(offer.getId()))
                return true;
        }

        return false;
    }

    /**
     * Appends to offers rather than replacing, so callers clear it first as updateData does. If
     * the selected id is in the list, each offer gets selected and enabled set to whether its id
     * matches: ids A, B, C with "B" leave B selected and enabled, and A and C unselected and
     * disabled. If the id is absent, every offer stays unselected and enabled. Null entries are
     * skipped, so adapter positions shift relative to the input list after a null.
     */
    private void addOffers(List<PROffer> list, String selectedOfferId) {
        boolean isContains = containsOffer(list, selectedOfferId);

        List<PREventTrackingData> trackingData = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                UIOffer uiOffer = new UIOffer(list.get(i), false);

                if (isContains) {
                    boolean isSelected = selectedOfferId.equals(list.get(i).getId());
                    uiOffer.setSelected(isSelected);
                    uiOffer.setEnabled(isSelected);
                }

                PROffer offer = list.get(i);
                if (offer != null) {
                    PRCampaign campaign = offer.getCampaign();

                    if (campaign != null && campaign.isValid())
                        trackingData.add(new PREventTrackingData("Offer",
                                "Offer Received",
                                campaign));
                }
                offers.add(uiOffer);
            }
        }

        // Events for all received offers go out as one batch, and nothing is sent without auth
        // credentials.
        if (trackingData.size() > 0 && AccountManager.getInstance().hasAuthCredentials())
            CalvaNorSDK.INSTANCE.getApiManager().trackEvents(trackingData, null);
    }

    /**
     * Mutable per-row state; enabled defaults to true, so an offer stays clickable unless a
     * selection disables it.
     */
    private class UIOffer {
        private final PROffer offer;
        private boolean selected;
        private boolean enabled = true;

        private UIOffer(PROffer offer, boolean selected) {
            this.offer = offer;
            this.selected = selected;
        }

        boolean isEnabled() {
            return enabled;
        }

        boolean isSelected() {
            return selected;
        }

        PROffer getOffer() {
            return offer;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Makes the offer at index the only selected and enabled one and disables all others, then
     * redraws every row. An index outside the list leaves every offer unselected and disabled.
     */
    public void selectedOffer(int index){
        for (int i=0;i<offers.size();i++){
            if(index==i){
                offers.get(i).setSelected(true);
                offers.get(i).setEnabled(true);
            }else {
                offers.get(i).setSelected(false);
                offers.get(i).setEnabled(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sends "Offer Displayed" events for positions start through end inclusive, e.g. a visible
     * range of 2 to 4 reports three offers. Nothing is sent when start is negative, when end is at
     * or past the list size, or when start is greater than end.
     */
    public void trackCampaignsDisplayed(int start, int end) {
        if (offers == null || offers.size() <= 0 || start < 0 || end >= offers.size())
            return;

        List<PREventTrackingData> trackingData = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            PROffer offer = offers.get(i).getOffer();
            if (offer != null) {
                PRCampaign campaign = offer.getCampaign();

                if (campaign != null && campaign.isValid())
                    trackingData.add(new PREventTrackingData("Offer",
                            "Offer Displayed",
                            campaign));
            }
        }

        if (trackingData.size() > 0 && AccountManager.getInstance().hasAuthCredentials())
            CalvaNorSDK.INSTANCE.getApiManager().trackEvents(trackingData, null);
    }

    /**
     * Clears every selection and re-enables all offers, giving the same state as an update whose
     * selected id matched nothing.
     */
    public void unSelectOffer(){
        for (int i=0;i<offers.size();i++){
            offers.get(i).setSelected(false);
            offers.get(i).setEnabled(true);
        }
        notifyDataSetChanged();
    }

    /**
     * The offers argument must be non-null, because addOffers reads its size. The existing list is
     * cleared in place before refilling.
     */
    public void updateData(List<PROffer> offers, String selectedOfferId) {
        if (this.offers == null)
            this.offers = new ArrayList<>();
        else
            this.offers.clear();

        addOffers(offers, selectedOfferId);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UIOffer uiOffer = offers.get(position);

        if (uiOffer != null) {
            PROffer offer = uiOffer.getOffer();

            if (offer != null) {
                Picasso.with(context)
                        .load(offer.getImage())
                        .placeholder(R.drawable.calvanor_logo_only)
                        .into(holder.image);

                holder.title.setText(uiOffer.getOffer().getBlurb());
                holder.desc.setText(uiOffer.getOffer().getLabel());

                if (uiOffer.isEnabled()) {
                    holder.root.setAlpha(1);
                } else {
                    holder.root.setAlpha(0.4f);
                }

                if (uiOffer.isSelected()) {
                    holder.root.setBackgroundResource(R.drawable.round_green_border);
                    holder.title.setBackgroundResource(R.color.highlight_green);
                    holder.imageSeparator.setBackgroundResource(R.color.highlight_green);
                    holder.title.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.root.setBackgroundResource(R.drawable.round_dark_gray_border);
                    holder.title.setBackgroundResource(R.color.white_grey);
                    holder.imageSeparator.setBackgroundResource(R.color.grey1);
                    holder.title.setTextColor(context.getResources().getColor(R.color.dark_grey));
                }
            }
        }
    }

    @Override
    public OffersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root must be a LinearLayout, since ViewHolder takes and stores one.
        // attachToRoot is false because the RecyclerView attaches the row itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }
}
