/*
 * Back face of a machine card, showing the device's location, its position number, an offer list
 * and a button row with a service web page button and a deferred barcode scan button. updateView
 * refreshes each of these from the current device's info. Tapping an offer opens a details pane
 * through the view flipper. Choosing the offer there goes through selectedOfferAtPosition, which
 * may first ask the user to confirm a UPC scan, and then notifies the card listener and sends a
 * tracking event. Touches on the header feed a gesture recognizer, and only a two-finger double
 * tap does anything: it opens the tech info dialog.
 */
package com.calvanor.calvanor.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.OffersListAdapter;
import com.calvanor.calvanor.dialogs.TechInfoDialog;
import com.calvanor.calvanor.dialogs.WebViewDialog;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRServiceButtonConfig;

import java.util.Collections;
import java.util.List;

public class MainCardBackLayout extends BaseMainCard implements OfferDetails.OfferInteractionListener {

    /**
     * Switches between the offer list and offerDetailsView. showOfferDetails advances it with
     * showNext and closeOfferDetails steps back with showPrevious.
     */
    private final ViewFlipper offerFlipper;
    /**
     * Set by updateOffers from the device info and may be null. Click and selection positions from
     * the adapter are looked up in this list, so every lookup checks for null and range first.
     */
    private List<PROffer> offers;
    private final OffersListAdapter offersAdapter;
    private final IconButton serviceButton;
    private final OfferDetails offerDetailsView;
    private final TextView locationTextView;
    private final TextView machinePositionTextView;
    private final RecyclerView offersRecyclerView;
    private final TextView noOffersTextView;
    private final LinearLayout buttonsSection;
    /**
     * Assigned at the end of the constructor. The header touch listener reads it on every event.
     */
    private MachineGestureRecognizer gestureRecognizer;
    /**
     * Created lazily on the first service button click whose config has a URL, then reused. A URL
     * change in a later device update does not reach a dialog that already exists.
     */
    private WebViewDialog serviceWebDialog;
    private final IconButton deferredScanButton;
    private final ScanOfferHelper scanOfferHelper;

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings({"unused"})
    public MainCardBackLayout(final Context context, PRDevice device, MainCardActionsListener listener, ScanOfferHelper scanOfferHelper) {
        super(context, device, listener);
        this.scanOfferHelper = scanOfferHelper;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null){
            inflater.inflate(R.layout.layout_main_card_back, this, true);
        }

        offerFlipper = findViewById(R.id.offer_layout_flipper);
        // Returning true marks touches that reach the flipper itself as handled, so they are not
        // passed on to its parent views.
        offerFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RelativeLayout header = findViewById(R.id.header);
        // Every header touch is passed to the gesture recognizer and consumed. Card gestures are
        // therefore detected only on the header.
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureRecognizer.onTouchEvent(event);
                return true;
            }
        });


        locationTextView = findViewById(R.id.textView_machine_location);
        machinePositionTextView = findViewById(R.id.machine_position);

        noOffersTextView = findViewById(R.id.noOffersView);
        offersRecyclerView = findViewById(R.id.offers_loyalty_rview);
        offersRecyclerView.setHasFixedSize(true);
        offersRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext()));

        // The adapter reports the clicked position and whether that row was already selected.
        // onOfferClicked uses that flag to toggle the selection off.
        offersAdapter = new OffersListAdapter(getContext(), new OffersListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, boolean alreadySelected) {
                onOfferClicked(position, alreadySelected);
            }
        });
        offerDetailsView = findViewById(R.id.offer_details_view);

        ImageView flipToFront = findViewById(R.id.flip_to_front);
        flipToFront.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFlipCard(CardEnums.SIDE.FRONT);
                }
            }
        });

        // Visible offers are reported only when scrolling comes to rest, not on every scroll
        // frame. Each resting window of rows is reported once per stop.
        offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackOffers();
                }
            }
        });
        offersRecyclerView.setAdapter(offersAdapter);

        buttonsSection = findViewById(R.id.btns_section);
        serviceButton = findViewById(R.id.service_button);
        serviceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainCardBackLayout.this.device != null) {
                    // The chain of null checks walks device info, then the service button config,
                    // then the URL. The dialog is built only when all of them are present.
                    if (serviceWebDialog == null && MainCardBackLayout.this.device.getDeviceInfo() != null && MainCardBackLayout.this.device.getDeviceInfo().getServiceButtonConfig() != null &&
                            MainCardBackLayout.this.device.getDeviceInfo().getServiceButtonConfig().getUrl() != null) {
                        serviceWebDialog = new WebViewDialog(getContext(), MainCardBackLayout.this.device.getDeviceInfo().getServiceButtonConfig().getUrl(), getResources().getDimensionPixelSize(R.dimen.dialog_height));
                    }
                    if (serviceWebDialog != null && !serviceWebDialog.isShowing()) {
                        serviceWebDialog.show();
                    }
                }
            }
        });

        deferredScanButton = findViewById(R.id.defered_scan_button);
        deferredScanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPDSScan();
                }
            }
        });
        // Only the two-finger double tap has an effect. The other callbacks are empty, so taps and
        // swipes on the header are consumed and do nothing.
        CardActionsListener cardActionsListener = new CardActionsListener() {
            @Override
            public void onTap() {
            }

            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown() {

            }

            @Override
            public void flipToCard(CardEnums.SIDE side) {

            }

            @Override
            public void onTwoFingerDoubleTap() {
                showTechInfo();
            }
        };
        gestureRecognizer = new MachineGestureRecognizer(cardActionsListener, context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Both buttons get the half-size flag when both will be visible, so they can share the row.
     * For example, pending scan offers plus a service URL give two half-size buttons, while only
     * one of the two gives a single button with the flag off. The whole row is hidden when neither
     * button shows.
     */
    private void updateButtonsSection(){
        boolean displayServiceButton = shouldShowServiceButton();
        boolean deferredScanButtonShown = updateDeferredScanButton(displayServiceButton);
        boolean serviceButtonShown = updateServiceButton(displayServiceButton);
        int visibility = (serviceButtonShown || deferredScanButtonShown) ? View.VISIBLE : View.GONE;
        buttonsSection.setVisibility(visibility);
    }

    /**
     * Shown only when the helper reports pending scan offers for this device's id. With a null
     * helper the button stays hidden.
     */
    private boolean updateDeferredScanButton(boolean displayServiceButton){
        boolean showDeferredScanButton = scanOfferHelper != null && scanOfferHelper.hasPendingScanOffers(device.getDeviceId());
        deferredScanButton.setHalfSize(displayServiceButton);
        deferredScanButton.setVisibility(showDeferredScanButton ? View.VISIBLE : View.GONE);
        deferredScanButton.setText(getContext().getString(R.string.scan_barcode));
        return showDeferredScanButton;
    }

    /**
     * Only the first address line is shown. The view is hidden when there is no device info, no
     * location, a null or empty line list, or an empty first line.
     */
    private void updateLocation(){
        PRDeviceInfo deviceInfo = device.getDeviceInfo();
        if(deviceInfo != null && deviceInfo.getDeviceLocation() != null && deviceInfo.getDeviceLocation().getAddressLines() != null
                && !deviceInfo.getDeviceLocation().getAddressLines().isEmpty()
                && !TextUtils.isEmpty(deviceInfo.getDeviceLocation().getAddressLines().get(0))) {
            locationTextView.setText(device.getDeviceInfo().getDeviceLocation().getAddressLines().get(0));
            locationTextView.setVisibility(VISIBLE);
        } else {
            locationTextView.setVisibility(GONE);
        }
    }

    private void updateMachinePosition(){
        // Missing device info counts as position 0. Zero and negative positions hide the label.
        int machinePosition = device.getDeviceInfo() != null ? device.getDeviceInfo().getMachinePosition() : 0;
        if(machinePosition > 0) {
            machinePositionTextView.setText(Utils.normalizeTo2Digits(machinePosition));
            machinePositionTextView.setVisibility(VISIBLE);
        } else {
            machinePositionTextView.setVisibility(GONE);
        }
    }

    /**
     * Slides the details pane in from the right. The details container's background is set to
     * white on every opening.
     */
    private void showOfferDetails() {
        offerFlipper.setInAnimation(getContext(), R.anim.slide_in_right);
        offerFlipper.setOutAnimation(getContext(), R.anim.slide_out_left);
        offerFlipper.showNext();

        View r = offerDetailsView.findViewById(R.id.offer_details_container);
        r.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * An index of -1, an index past the end, a null list and a null entry are all ignored. An
     * offer whose conditions need at least one UPC is first confirmed in a dialog that can't be
     * dismissed without a button. OK notifies the selection, and Cancel logs the cancel and clears
     * the adapter's selection, which selectedOfferAtPosition has already set.
     */
    private void handleOfferSelection(int index) {
        if (offers != null && index != -1 && index < offers.size()) {
            if (offers.get(index) == null) {
                return;
            }
            final PROffer offer = offers.get(index);
            if (offer.getConditions().getUpcCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CalvaNorAppCompatDialog);
                builder.setTitle(getContext().getString(R.string.title_upc_scan_required));
                builder.setMessage(getContext().getString(R.string.upc_scan_required)).setCancelable(false).setPositiveButton(getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        notifyOfferSelected(offer);
                    }
                }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryManager.logEvent("EVENT_OFFER_SELECTION_CANCELED");
                        offersAdapter.unSelectOffer();
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                if (getContext() != null) {
                    alert.show();
                }
            } else {
                notifyOfferSelected(offer);
            }
        }
    }

    /**
     * The service button is shown whenever the config has a non-empty URL, whether or not the scan
     * button is visible, and it takes its label from the config. The flag passed in only chooses
     * half size.
     */
    private boolean updateServiceButton(boolean displayServiceButton){

        if(device.getDeviceInfo() != null) {
            PRServiceButtonConfig serviceButtonConfig = device.getDeviceInfo().getServiceButtonConfig();
            boolean showServiceButton = serviceButtonConfig != null && !TextUtils.isEmpty(serviceButtonConfig.getUrl());
            if(showServiceButton){
                serviceButton.setHalfSize(displayServiceButton);
                serviceButton.setVisibility(VISIBLE);
                serviceButton.setText(serviceButtonConfig.getLabel());
                return true;
            }
        }
        serviceButton.setVisibility(GONE);
        return false;
    }

    /**
     * True only when pending scan offers exist and the service config has a non-empty URL. In
     * other words, it is true only when both buttons will be visible, which is why it serves as
     * the half-size flag.
     */
    private boolean shouldShowServiceButton(){
        boolean result = false;
        boolean deferredScanButtonShown = scanOfferHelper != null && scanOfferHelper.hasPendingScanOffers(device.getDeviceId());
        if(deferredScanButtonShown && device.getDeviceInfo() != null){
            PRServiceButtonConfig serviceButtonConfig = device.getDeviceInfo().getServiceButtonConfig();
            result = serviceButtonConfig != null && !TextUtils.isEmpty(serviceButtonConfig.getUrl());
        }
        return result;
    }


    /**
     * The device id and the RSSI, converted to a percentage by Utils.dBmToPercent, are passed as
     * strings. No dialog appears when the device has no info.
     */
    private void showTechInfo() {
        String deviceId = Long.toString(device.getDeviceId());
        String signalStrength = Integer.toString(Utils.dBmToPercent(device.getRssi()));
        PRDeviceInfo deviceInfo = device.getDeviceInfo();
        if (deviceInfo != null) {
            TechInfoDialog techInfoDialog = new TechInfoDialog(getContext(), deviceInfo.getFirmwareVersion(), deviceInfo.getAssignedVersion(), deviceInfo.getFwBaseVersion(), signalStrength, deviceId, null);
            techInfoDialog.show();
        }
    }

    /**
     * A missing or empty list shows the no-offers text instead of the list, and the adapter is not
     * updated in that case. Otherwise the adapter gets the list and the device's current offer id,
     * with an empty id passed as null.
     */
    private void updateOffers(){
        offers = device.getDeviceInfo() != null ? device.getDeviceInfo().getOffers() : null;
        if (Utils.isEmpty(offers)) {
            offersRecyclerView.setVisibility(GONE);
            noOffersTextView.setVisibility(VISIBLE);
        } else {
            noOffersTextView.setVisibility(GONE);
            offersRecyclerView.setVisibility(VISIBLE);
            String offerId = !TextUtils.isEmpty(device.getOfferId()) ? device.getOfferId() : null;
            offersAdapter.updateData(offers, offerId);
        }
    }

    /**
     * The listener is told first, then the analytics event is logged. An "Offer Authorized"
     * tracking event is sent only when the account has auth credentials and the offer's campaign
     * exists and is valid. It is sent with a null callback, so the result is not observed.
     */
    private void notifyOfferSelected(PROffer offer) {
        if (offer != null) {
            listener.onOfferSelection(offer.getId());
            FlurryManager.logEvent("EVENT_OFFER_SELECTED");
            PRCampaign campaign = offer.getCampaign();
            if(AccountManager.getInstance().hasAuthCredentials() && campaign != null
                    && campaign.isValid()){
                List<PREventTrackingData> trackingDataList =
                        Collections.singletonList(new PREventTrackingData(
                                "Offer",
                                "Offer Authorized",
                                campaign
                        ));
                CalvaNorSDK.INSTANCE.getApiManager().trackEvents(trackingDataList, null);
            }
        }
    }

    /**
     * A click on the selected row clears the selection and reports a null offer id to the
     * listener. A click on any other row opens its details instead of selecting it; the selection
     * happens later through selectedOfferAtPosition.
     */
    private void onOfferClicked(int position, boolean alreadySelected) {
        if (alreadySelected) {
            offersAdapter.unSelectOffer();
            listener.onOfferSelection(null);
            FlurryManager.logEvent("EVENT_OFFER_UNSELECTED");
        } else if (offers != null && offers.size() > position) {
            // Loyalty is treated as disabled when the device has no loyalty points config.
            boolean loyaltyPointsProgramEnabled = device.getDeviceInfo().getLoyaltyPointsConfig() != null &&
                    device.getDeviceInfo().getLoyaltyPointsConfig().isLoyaltyPointsProgramEnabled();
            offerDetailsView.setValues(this, offers.get(position), position, loyaltyPointsProgramEnabled);
            showOfferDetails();
        }
    }

    /**
     * Acts only while the details pane is visible, so calling it while the list shows does not
     * step the flipper back. With reverse set, the pane slides back out to the right; without it,
     * the animations are cleared and the switch is instant.
     */
    @Override
    public void closeOfferDetails(boolean reverse) {
        if (offerDetailsView.getVisibility() == View.VISIBLE) {
            if (reverse) {
                offerFlipper.setOutAnimation(getContext(), R.anim.slide_out_right);
                offerFlipper.setInAnimation(getContext(), R.anim.slide_in_left);
            } else {
                offerFlipper.setOutAnimation(null);
                offerFlipper.setInAnimation(null);
            }
            offerFlipper.showPrevious();
        }

    }

    /**
     * The adapter marks the row before handleOfferSelection runs, so a cancelled UPC dialog can
     * unselect it. The details pane then slides away, and any dialog stays on screen over the
     * list.
     */
    @Override
    public void selectedOfferAtPosition(int position) {
        offersAdapter.selectedOffer(position);
        handleOfferSelection(position);
        closeOfferDetails(true);

    }

    /**
     * Does nothing unless this card face is visible. The range of laid-out rows is handed to the
     * adapter, which decides which campaigns to report.
     */
    protected void trackOffers() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) offersRecyclerView.getLayoutManager();
        if (layoutManager != null && getVisibility() == VISIBLE) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            offersAdapter.trackCampaignsDisplayed(firstVisibleItemPosition, lastVisibleItemPosition);
        }
    }

    /**
     * The base update runs first. The section helpers read the inherited device field, not this
     * parameter.
     */
    @Override
    public void updateView(PRDevice device){
        super.updateView(device);
        updateLocation();
        updateMachinePosition();
        updateButtonsSection();
        updateOffers();
    }

}
