/*
 * Shows one offer's image, required points, note, description and the user's balance, and turns
 * taps into calls on an OfferInteractionListener. The constructor inflates the layout and wires
 * the use-offer and close handlers. setValues must run before those handlers can work, since it
 * stores the listener, the offer position and the verification flag that they read. The use-offer
 * tap leads a guest to a login alert, and an unverified user to a phone dialog when the offer
 * needs verification. Otherwise the stored position goes back to the host.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.MobileOnBoardDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROffer;
import com.squareup.picasso.Picasso;

import java.util.Collections;

public class OfferDetails extends LinearLayout {
    /**
     * Set from the offer's conditions in setValues and read when the use-offer button is tapped.
     * While true, a logged-in user who is not verified must finish the phone dialog before the
     * offer is passed on.
     */
    private boolean verifiedUsersOnly = false;


    /**
     * The position passed here is whatever setValues last stored. This view only ever passes true
     * to closeOfferDetails, from its close area.
     */
    public interface OfferInteractionListener {
        void selectedOfferAtPosition(int pos);

        void closeOfferDetails(boolean didUserTapCancel);
    }

    private final Context context;
    private AccountManager accountManager;
    /**
     * Points the user holds in the offer's currency, or 0 when the user or currency is missing. It
     * is compared with the offer's required points to decide whether the button is enabled.
     */
    private long pointsBalance;
    private OfferInteractionListener interactionListener;
    private final ImageView offerImage;
    private final TextView pointsRequiredText;
    private final LinearLayout pointsRequiredLayout;
    private final TextView offerDescText;
    private final TextView offerNoteText;
    private final Button useOfferButton;
    private final TextView userPointsText;
    private final LinearLayout yourPointsContainer;
    private final LinearLayout closeOfferLayout;
    private final ImageView backIcon;
    private final TextView backText;


    /**
     * Handed back through selectedOfferAtPosition; only setValues with a non-null offer changes
     * it.
     */
    private int selectedPosition;

    public OfferDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(HORIZONTAL);
        this.accountManager = AccountManager.getInstance();

        // Inflating with this view as root adds the layout's children here, so the findViewById
        // calls below resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.offer_details, this);

        offerImage = findViewById(R.id.offer_image);
        pointsRequiredText = findViewById(R.id.loyalty_points_required);
        pointsRequiredLayout = findViewById(R.id.points_required_layout);
        offerDescText = findViewById(R.id.offer_desc);
        offerNoteText = findViewById(R.id.loyalty_offer_note);
        useOfferButton = findViewById(R.id.use_offer_btn);
        userPointsText = findViewById(R.id.user_points);
        yourPointsContainer = findViewById(R.id.your_points_container);
        useOfferButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryManager.logEvent("EVENT_OFFER_USE_THIS_OFFER");
                // The guest check comes first, so a guest always gets the login alert, even for an
                // offer they could afford. A non-guest session with no user object reaches neither
                // branch, and the tap only logs the first event.
                if (accountManager.isGuestSession()) {
                    FlurryManager.logEvent("EVENT_OFFER_SELECTED_BY_GUEST");
                    new AlertDialog(getContext(), R.string.offers_available_to_logged_in_users_only, R.string.login).show();
                } else if (accountManager.getUser() != null) {
                    // if user is not verified, show phone verification dialog, if the offer
                    // requires verification
                    if (!accountManager.getUser().isVerified() && verifiedUsersOnly) {
                        FlurryManager.logEvent("EVENT_OFFER_SELECTED_BUT_PHONE_VERIFICATION_NEEDED");
                        // Only an OK result from the phone dialog forwards the selection; any
                        // other dismissal leaves the offer unselected.
                        new MobileOnBoardDialog(getContext(), true, new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String phoneNumber) {
                                if (result.equals(CalvaNorDialog.Result.OK)) {
                                    interactionListener.selectedOfferAtPosition(selectedPosition);
                                }
                            }
                        }).show();
                    } else {
                        interactionListener.selectedOfferAtPosition(selectedPosition);
                    }
                }
            }
        });

        closeOfferLayout = findViewById(R.id.close_offer_detail);
        closeOfferLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                interactionListener.closeOfferDetails(true);
                FlurryManager.logEvent("EVENT_OFFER_DETAILS_CLOSE");
            }
        });
        backIcon = findViewById(R.id.back_icon);
        backText = findViewById(R.id.back_text);

    }

    /**
     * Sets the listener to listen for user interactions, the {@link PROffer} to display
     * the offer to the user, and the offer position so that the interaction listener
     * knows what order to activate
     *
     * @param interactionListener
     * @param offer
     * @param position
     * @param showPoints          whether or not to show the points in user and offer information
     */
    public void setValues(OfferInteractionListener interactionListener, PROffer offer, int position, boolean showPoints) {
        // Stored before the null check, so a null offer still replaces the listener but leaves the
        // previous offer's contents, position and verification flag in place.
        this.interactionListener = interactionListener;

        if (offer == null) {
            return;
        }

        this.selectedPosition = position;

        Picasso.with(context)
                .load(offer.getDetailedImage())
                .placeholder(R.drawable.calvanor_logo_only)
                .into(offerImage);

        pointsRequiredText.setText(context.getString(R.string.placeholder, String.valueOf(offer.getConditions().getLoyaltyPoints())));

        // The note view is shown for offers with a note and hidden for offers without one.
        if (offer.getOfferNote() != null) {
            offerNoteText.setVisibility(VISIBLE);
            offerNoteText.setText(offer.getOfferNote());
        } else {
            offerNoteText.setVisibility(GONE);
        }

        offerDescText.setText(offer.getLabel());

        // Fetched again on each call instead of relying on the instance taken in the constructor.
        accountManager = AccountManager.getInstance();
        // When the user or currency is missing, pointsBalance is reset to 0.
        if (accountManager != null && accountManager.getUser() != null && offer.getCurrency() != null) {
            pointsBalance = accountManager.getUser().getPoints(offer.getCurrency());
            userPointsText.setText(context.getString(R.string.int_placeholder, pointsBalance));
        } else {
            // userPointsText is not touched in this branch, so it keeps whatever balance an
            // earlier call wrote.
            pointsBalance = 0;
        }

        // For an offer needing 500 points, a balance of 300 takes the else branch and disables the
        // button; with 0 required or a balance of 500 or more it stays enabled. Guests always get
        // an enabled button so their tap reaches the login alert.
        if (offer.getConditions().getLoyaltyPoints() == 0 || pointsBalance >= offer.getConditions().getLoyaltyPoints() || accountManager.isGuestSession()) {
            // enable the use offer button if the offer requires no points or the user has enough points
            useOfferButton.setAlpha(1.0f);
            useOfferButton.setClickable(true);
            useOfferButton.setText(R.string.use_offer);
        } else {
            // update the use offer button if the user doesn't have enough points
            FlurryManager.logEvent("EVENT_OFFER_INSUFFICIENT_POINTS");
            // Half alpha and no clicks make the button look and act disabled without hiding it.
            useOfferButton.setAlpha(0.5f);
            useOfferButton.setClickable(false);
            useOfferButton.setText(R.string.insufficient_points);
        }

        // determine if the user tapping the use offer button must be verified
        verifiedUsersOnly = offer.getConditions().isVerifiedUsersOnly();

        // Guests never see point counts, whatever showPoints says.
        if (showPoints && !accountManager.isGuestSession()) {
            yourPointsContainer.setVisibility(VISIBLE);
            pointsRequiredLayout.setVisibility(VISIBLE);
        } else {
            yourPointsContainer.setVisibility(GONE);
            pointsRequiredLayout.setVisibility(GONE);
        }

        // Track offer view event
        PRCampaign campaign = offer.getCampaign();
        // The tap event is sent only when the account has stored credentials and the campaign is
        // valid; the null second argument passes no completion callback.
        if (AccountManager.getInstance().hasAuthCredentials() && campaign != null && campaign.isValid()) {
            PREventTrackingData offerTapEvent = new PREventTrackingData("Offer", "Offer Tapped", campaign);
            CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(offerTapEvent), null);
        }
    }

    /**
     * Changes only the close area's gravity, so layout params set earlier by useCloseIconForCancel
     * stay in place.
     */
    public void useBackIconForCancel() {
        closeOfferLayout.setGravity(Gravity.START);
        backText.setVisibility(VISIBLE);
        backIcon.setImageResource(R.drawable.ic_arrow_left_blue);
    }

    public void useCloseIconForCancel() {
        backText.setVisibility(GONE);
        backIcon.setImageResource(R.drawable.ic_close_gray);
        // Wrap-content params with weight 1 and end gravity push the close icon to the far side of
        // the parent row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.gravity = Gravity.END;
        closeOfferLayout.setLayoutParams(params);
        closeOfferLayout.setGravity(Gravity.END);
    }
}
