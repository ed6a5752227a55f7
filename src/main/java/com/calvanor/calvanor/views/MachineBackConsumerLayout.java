/*
 * Back side of a machine card for consumers, showing the machine's status, first address line and
 * the offers from its device info. Tapping an offer fills an OfferDetails panel and slides a
 * ViewFlipper to it; choosing the offer there slides back, highlights it, may ask the user to
 * confirm a UPC scan, then records the offer id through interactionListener and logs analytics.
 * Tapping an already selected offer unselects it and clears the id. Offers on screen are reported
 * when scrolling stops and when the back side is shown. A tech-info dialog shows firmware and
 * signal data, receives service progress, and on CONTINUE asks the activity for camera permission.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.OffersListAdapter;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.TechInfoDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROffer;

import java.util.Collections;
import java.util.List;

public class MachineBackConsumerLayout extends MachineBackLayout implements OfferDetails.OfferInteractionListener {

    private final TextView statusText;
    private final TextView noOffersView;
    /**
     * The same PRDevice handed to the superclass; every device read in this class goes through it.
     */
    private final PRDevice device2;
    private TextView locationText;
    private final OfferDetails offerDetails;
    private final ViewFlipper flipper;
    private final RecyclerView offersRecyclerView;

    private final OffersListAdapter offersAdapter;
    /**
     * Last list read from device info, null until device info exists; adapter positions index
     * straight into it.
     */
    private List<PROffer> offers;
    /**
     * Null until showTechInfoDialog runs with device info present, and replaced by a new dialog on
     * each such call.
     */
    private TechInfoDialog techInfoDialog = null;

    public MachineBackConsumerLayout(Activity activity, PRDevice device, CardActionsListener actionsListener, CardInteractionListener interactionListener) {
        super(activity, device, actionsListener, interactionListener);
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.layout_consumer_machine_back, this, true);
        this.device2 = device;
        locationText = findViewById(R.id.textView_machine_location);

        locationText = findViewById(R.id.textView_machine_location);
        statusText = findViewById(R.id.textViewMachineStatus);
        // Runs on every touch event reaching the status text (down, move, up), reporting a card
        // tap each time, and returns false so the text view still handles the event itself.
        statusText.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (interactionListener != null) {
                    interactionListener.onCardTap(device2);
                }
                return false;
            }
        });
        statusText.setVisibility(VISIBLE);
        noOffersView = findViewById(R.id.noOffersView);
        ImageButton flipBtn = findViewById(R.id.flip_to_front);
        flipBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                flipToFront();
            }
        });

        offersRecyclerView = findViewById(R.id.offers_loyalty_rview);
        offersRecyclerView.setHasFixedSize(true);
        // The top-snapping manager makes a smooth scroll to an offer leave it at the top of the
        // list.
        offersRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        offersAdapter = new OffersListAdapter(getActivity(), new OffersListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean isSelected) {
                onOfferItemClick(position, isSelected);
            }
        });
        offersRecyclerView.setAdapter(offersAdapter);
        offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Tracking only when scrolling comes to rest reports each settled set of visible
                // offers once, rather than once per scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackDisplayedOffers();
                }
            }
        });

        offerDetails = findViewById(R.id.offer_details_view);
        flipper = findViewById(R.id.loyalty_flipper);
        // refreshOffers uses the adapter, the recycler and the no-offers view, so it has to run
        // after all of them are assigned.
        refreshOffers();
    }

    /**
     * Slides forward with right-to-left animations; closeOfferDetails and selectedOfferAtPosition
     * use the mirrored animations and showPrevious to come back.
     */
    private void showOfferDetails() {
        flipper.setInAnimation(getActivity(), R.anim.slide_in_right);
        flipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
        flipper.showNext();
        (offerDetails.findViewById(R.id.offer_details_container))
                .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    private void confirmOfferSelection(final int selectedIndex) {
        // Ignores a null list, -1, an index past the end or a null entry; with 3 offers, index 3
        // does nothing.
        if (offers != null && selectedIndex != -1 && selectedIndex < offers.size() && offers.get(selectedIndex) != null) {
            final PROffer offer = offers.get(selectedIndex);
            // An offer needing at least one UPC must be confirmed first: OK selects it, Cancel
            // logs the cancel and clears the adapter highlight. Being non-cancelable, the dialog
            // can only be closed through one of the two buttons.
            if (offer.getConditions().getUpcCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CalvaNorAppCompatDialog);
                builder.setTitle(getContext().getString(R.string.title_upc_scan_required));
                builder
                        .setMessage(getContext().getString(R.string.upc_scan_required))
                        .setCancelable(false)
                        .setPositiveButton(getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                selectOffer(offer);
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FlurryManager.logEvent("EVENT_OFFER_SELECTION_CANCELED");
                                offersAdapter.unSelectOffer();
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                // When the activity is gone or destroyed, no dialog shows, so the offer is neither
                // selected nor cancelled and the adapter highlight stays.
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    alert.show();
                }
            } else {
                selectOffer(offer);
            }
        }
    }

    /**
     * Reports the adapter positions from first to last visible to the adapter, only while this
     * layout is VISIBLE; with no items LinearLayoutManager returns NO_POSITION (-1) for both, and
     * those are passed on as they are.
     */
    private void trackDisplayedOffers() {
        LinearLayoutManager rviewLayoutManager = (LinearLayoutManager) offersRecyclerView.getLayoutManager();
        if (rviewLayoutManager != null && getVisibility() == VISIBLE) {
            int firstVisiblePosition = rviewLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = rviewLayoutManager.findLastVisibleItemPosition();
            offersAdapter.trackCampaignsDisplayed(firstVisiblePosition, lastVisiblePosition);
        }
    }

    /**
     * With no device info, nothing changes and the previous offers and views stay. When
     * Utils.isEmpty reports the list empty, the no-offers view replaces the list; otherwise the
     * adapter gets the list and the device's current offer id, or null when that id is empty.
     */
    private void refreshOffers() {
        if (device2.getDeviceInfo() != null) {
            offers = device2.getDeviceInfo().getOffers();

            if (Utils.isEmpty(offers)) {
                offersRecyclerView.setVisibility(GONE);
                noOffersView.setVisibility(VISIBLE);
            } else {
                noOffersView.setVisibility(GONE);
                offersRecyclerView.setVisibility(VISIBLE);
                String offerSelectedId = null;
                // Keep the previously selected offer (if any) highlighted.
                if (!TextUtils.isEmpty(device2.getOfferId())) {
                    offerSelectedId = device2.getOfferId();
                }
                offersAdapter.updateData(offers, offerSelectedId);
            }
        }
    }

    private void selectOffer(PROffer offerToSelect) {
        if (offerToSelect != null) {
            // The offer id is stored against this device's id before the event is logged and the
            // campaign is tracked.
            interactionListener.setOfferId(device2.getDeviceId(), offerToSelect.getId());
            FlurryManager.logEvent("EVENT_OFFER_SELECTED");
            PRCampaign campaign = offerToSelect.getCampaign();
            // If the user is logged in and the selected offer is part of a campaign, we'll send
            // an event to track the campaign selected/authorized.
            if (AccountManager.getInstance().hasAuthCredentials() && campaign != null && campaign.isValid()) {
                PREventTrackingData eventData = new PREventTrackingData("Offer", "Offer Authorized", campaign);
                CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(eventData), null);
            }
        }
    }

    /**
     * When the adapter reports the tapped item as selected, the tap clears both the highlight and
     * the device's offer id (set to null); otherwise it opens the details for that position.
     */
    private void onOfferItemClick(int position, boolean isSelected) {
        if (isSelected) {
            offersAdapter.unSelectOffer();
            interactionListener.setOfferId(device2.getDeviceId(), null);
            FlurryManager.logEvent("EVENT_OFFER_UNSELECTED");
        } else {
            // Loyalty points are shown in details only when the device has a loyalty config with
            // the program enabled.
            if (offers != null && offers.size() > position) {
                boolean enableLoyaltyPoints = device2.getDeviceInfo().getLoyaltyPointsConfig() != null && device2.getDeviceInfo().getLoyaltyPointsConfig().isLoyaltyPointsProgramEnabled();
                offerDetails.setValues(this, offers.get(position), position, enableLoyaltyPoints);
                showOfferDetails();
            }
        }
    }

    @Override
    public void cardSlidingDown() {
        if (techInfoDialog != null && techInfoDialog.isShowing()) {
            techInfoDialog.dismiss();
        }
    }

    @Override
    public void closeOfferDetails(boolean isFirstLevelDetails) {
        flipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
        flipper.setInAnimation(getActivity(), R.anim.slide_in_left);
        flipper.showPrevious();
    }

    @Override
    public void selectedOfferAtPosition(int position) {
        offersAdapter.selectedOffer(position);
        confirmOfferSelection(position);
        flipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
        flipper.setInAnimation(getActivity(), R.anim.slide_in_left);
        flipper.showPrevious();
    }

    @Override
    public void setMachineImage(Bitmap bitmap) {
    }

    @Override
    public void setStatus(int drawable, int statusBarText, String machineName) {
        statusText.setBackgroundResource(drawable);
        statusText.setText(machineName);
    }

    @Override
    public void showTechInfoDialog() {
        String deviceId = Long.toString(device2.getDeviceId());
        String rssi = Integer.toString(Utils.dBmToPercent(device2.getRssi()));

        PRDeviceInfo di = device2.getDeviceInfo();
        if (di != null) {
            techInfoDialog = new TechInfoDialog(
                    getActivity(),
                    di.getFirmwareVersion(),
                    di.getAssignedVersion(),
                    di.getFwBaseVersion(),
                    rssi,
                    deviceId,
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String message) {
                            // Any CONTINUE result leads to a camera permission request with the
                            // message; a message of "1" also logs an image-upload launch with
                            // source "tech".
                            if (result == CalvaNorDialog.Result.CONTINUE) {
                                if (message != null && message.equals("1")) {
                                    FlurryManager.logEvent("EVENT_IMAGE_UPLOAD_LAUNCHED", FlurryManager.getDataMap("source", "tech"));
                                }
                                requestCameraPermission(message);
                            }
                        }
                    }
            );
            techInfoDialog.show();
        }
    }

    @Override
    public void updateServiceProgress(PRServiceType service, int progress, int max) {
        super.updateServiceProgress(service, progress, max);
        if (techInfoDialog != null) {
            techInfoDialog.updateProgress(progress, max);
        }
    }

    @Override
    public void updateView(boolean deviceChanged) {
        if (device2.getDeviceInfo() != null
                && device2.getDeviceInfo().getDeviceLocation() != null
                && device2.getDeviceInfo().getDeviceLocation().getAddressLines() != null
                && !device2.getDeviceInfo().getDeviceLocation().getAddressLines().isEmpty()
                && device2.getDeviceInfo().getDeviceLocation().getAddressLines().get(0) != null) {

            locationText.setText(device2.getDeviceInfo().getDeviceLocation().getAddressLines().get(0));
        }
        refreshOffers();
    }

    @Override
    public void flippedToShowBackLayout() {
        // Track an event only when it's visible
        trackDisplayedOffers();
    }
}
