/*
 * Builds the front face of a machine card. The constructor inflates the layout into this view,
 * keeps every child view in a field and wires taps to dialogs, to the interaction and actions
 * listeners inherited from BaseMachineCard, or to local toggles. updateView reads
 * device.getDeviceInfo() and fans out to private helpers that refresh the badges, offers, rewards,
 * thumbnail and loyalty star, credit options or display price, service button and two-tier notice.
 * The credit list's adapter, creditLabels and creditOptions are shared by updateCreditOptions, the
 * list's item click and toggleCreditSpinner. maskView is flipped alongside the list so it absorbs
 * touches while the list is open. Shared preferences keyed by device id record when offers were
 * last seen and which surprise reward was last shown.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.LoyaltyProgramDialog;
import com.calvanor.calvanor.dialogs.RewardsDialog;
import com.calvanor.calvanor.dialogs.TwoTierInfoDialog;
import com.calvanor.calvanor.dialogs.WebViewDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRReward;
import com.calvanor.payrangesdk.models.PRServiceButtonConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MachineFrontLayout extends BaseMachineCard {

    /**
     * Keeps the activity so listeners can build dialogs and adapters and reach preferences after
     * the constructor returns.
     */
    private final Activity activity2;

    private final RewardStarsLayout rewardStarsLayout;
    private final TextView offerUnseenNotification, twoTierNotification;
    private final RelativeLayout loyaltyStarLayout;
    private final TextView loyaltyStarPoints;
    private final TextView serviceButton;
    private final Button tapToScanButton;
    private final TFItemSelectLayout itemSelectLayout;
    private final RelativeLayout spinnerLayout;

    private final ImageView ebtBadge;
    private final ImageView campusBadge, machineImage, swipeUpImage;
    private final TextView creditOptionsText, machineStatusText, machinePositionText;
    private final LinearLayout machinePositionLayout;
    private final View rewardDivider, maskView, pageCurlImage, offerText, doubleArrowImage;
    private final Button favoriteButton;

    private final StarsProgramLayout starsProgramLayout;

    private final ImageView spinnerArrow;
    private final LinearLayout rewardView;
    private final TextView rewardText;
    private final ListView creditOptionsList;
    /**
     * Created lazily in updateCreditOptions over creditLabels; while it is null or holds one
     * entry, toggleCreditSpinner does nothing.
     */
    private ArrayAdapter creditAdapter;
    /**
     * Set from updateView only when device info carries a surprise reward and read by
     * checkToShowSurpriseReward; updateView never clears it.
     */
    private PRReward surpriseReward;
    /**
     * Backing list of creditAdapter, refilled by updateCreditOptions with one description per
     * non-null option.
     */
    private final List<String> creditLabels = new ArrayList<>();
    /**
     * Holds every option passed in, null entries included, and is indexed by row position in the
     * list's item click handler.
     */
    private ArrayList<PRCreditOption> creditOptions;
    private OnFavoriteChangedListener favoriteChangedListener;
    /**
     * Built on the first tap for which a service URL exists, then reused, so a later URL change in
     * device info does not reach this dialog.
     */
    private WebViewDialog serviceDialog;

    public MachineFrontLayout(final Activity activity, PRDevice d, CardActionsListener actionsListener,
            final CardInteractionListener interactionListener) {
        super(activity, d, actionsListener, interactionListener);

        activity2 = activity;

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the findViewById calls below resolve against the inflated
        // children of this view.
        inflater.inflate(R.layout.layout_machine, this, true);

        tapToScanButton = findViewById(R.id.tap_to_scan_button);
        tapToScanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.handleOnScanClicked(getDeviceId());
                }
            }
        });

        spinnerLayout = findViewById(R.id.spinner_layout);

        itemSelectLayout = findViewById(R.id.tl_item_select);

        ebtBadge = findViewById(R.id.cv_ebt_badge);
        ebtBadge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onEBTBadgeTap(device);
                }
            }
        });
        campusBadge = findViewById(R.id.cv_campus_badge);
        campusBadge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onCampusBadgeTap();
                }
            }
        });

        creditOptionsText = findViewById(R.id.textViewCreditOptions);
        spinnerArrow = findViewById(R.id.spinner_arrow);

        rewardView = findViewById(R.id.reward_view);

        rewardText = findViewById(R.id.reward_text);

        creditOptionsList = findViewById(R.id.listview_credit_options);
        // A tap anywhere on the holder opens or closes the credit list, subject to the two-option
        // check in toggleCreditSpinner.
        RelativeLayout hl = findViewById(R.id.holder_layout);
        hl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCreditSpinner();
            }
        });

        machineImage = findViewById(R.id.imageView_machine);
        swipeUpImage = findViewById(R.id.swipeup_imageView);


        machineStatusText = findViewById(R.id.textViewMachineStatus);
        // onCardTap runs for every touch event this view receives; returning false lets the view's
        // own touch handling continue.
        machineStatusText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (interactionListener != null) {
                    interactionListener.onCardTap(device);
                }
                return false;
            }
        });

        //current postion
        machinePositionLayout = findViewById(R.id.machine_position_layout);
        // Stays hidden unless updateThumbnail finds no thumbnail URL and a positive machine
        // position.
        machinePositionLayout.setVisibility(View.GONE);
        machinePositionText = findViewById(R.id.machine_position);

        RelativeLayout pcTouchableView = findViewById(R.id.offer_layout);
        // Any touch on the offer area flips the card to its back, which also marks offers as seen
        // through flipToBackOfCard.
        pcTouchableView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                flipToBackOfCard();
                return false;
            }
        });
        pageCurlImage = findViewById(R.id.page_curl_image_view);
        offerText = findViewById(R.id.textView_offer);
        doubleArrowImage = findViewById(R.id.double_arrow_image_view);

        favoriteButton = findViewById(R.id.button_favorite);
        // The initial favorite state comes from the account's stored favorites for this device id.
        favoriteButton.setSelected(
                AccountManager.getInstance().isFavouriteDevice(d.getDeviceId()));
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the button's current selection; it is logged,
                // passed to the listener with the id as a string, and only then applied to the
                // button.
                boolean newState = !favoriteButton.isSelected();

                if (newState) {
                    FlurryManager.logEvent("User_Favorited");
                } else {
                    FlurryManager.logEvent("User_UnFavorited");
                }

                if (favoriteChangedListener != null) {
                    favoriteChangedListener.OnFavoriteChanged("" + getDeviceId(), newState);
                }
                favoriteButton.setSelected(newState);
            }
        });

        RelativeLayout rewardFreeLayout = findViewById(R.id.reward_free_layout);

        rewardFreeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the legacy reward opens the dialog here; rewards2 data on its own does
                // nothing.
                if (device.getDeviceInfo() != null && device.getDeviceInfo().getReward() != null) {
                    showRewardsDialog(device.getDeviceInfo().getReward(), false, false);
                }
            }
        });

        rewardStarsLayout = findViewById(R.id.reward_stars_layout);
        rewardDivider = findViewById(R.id.reward_divider);

        starsProgramLayout = findViewById(R.id.stars_program_view);

        offerUnseenNotification = findViewById(R.id.offer_unseen_notification);
        offerUnseenNotification.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                flipToBackOfCard();
                return false;
            }
        });

        twoTierNotification = findViewById(R.id.two_tier_notification);
        twoTierNotification.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the current two-tier message; updateView makes this notification visible
                // only when that message is non-empty.
                TwoTierInfoDialog twoTierInfoDialog = new TwoTierInfoDialog(activity2,
                        device.getDeviceInfo().getTwoTierPurchaseTimeMessage());
                twoTierInfoDialog.show();
                return false;
            }
        });

        maskView = findViewById(R.id.mask);
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // block all touch events until spinner is disabled again
            }
        });

        // Favorite changes are persisted through the account's FavoritesManager: add when true,
        // remove when false.
        setOnFavoriteChangedListener(new OnFavoriteChangedListener() {
            @Override
            public void OnFavoriteChanged(String deviceId, boolean isFavorite) {
                FavoritesManager manager = AccountManager.getInstance().getFavoritesManager();

                if (isFavorite) {
                    manager.add(deviceId);
                } else {
                    manager.remove(deviceId);
                }
            }
        });

        loyaltyStarLayout = findViewById(R.id.loyalty_star);

        loyaltyStarPoints = findViewById(R.id.loyalty_star_points);

        serviceButton = findViewById(R.id.service_button);
        serviceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference flag is written on every tap, even when no dialog can be shown.
                Utils.setSharedPrefBool(activity2.getApplicationContext(),
                        "user_interacted_with_service_button", true);

                // The dialog is built only once, when device info has a non-null service URL; a
                // tap without one leaves it null and shows nothing.
                if (serviceDialog == null && device.getDeviceInfo() != null &&
                        device.getDeviceInfo().getServiceButtonConfig() != null &&
                        device.getDeviceInfo().getServiceButtonConfig().getUrl() != null) {
                    serviceDialog = new WebViewDialog(activity2,
                            device.getDeviceInfo().getServiceButtonConfig().getUrl(),
                            getResources().getDimensionPixelSize(R.dimen.dialog_height));
                }

                // The isShowing check stops repeated taps from calling show on a dialog that is
                // already visible.
                if (serviceDialog != null && !serviceDialog.isShowing()) {
                    serviceDialog.show();
                }
            }
        });
    }

    public void showTapToScan(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        tapToScanButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Puts the offer area into its no-offer look: double arrow shown, offer text and page curl
     * hidden, unseen badge removed.
     */
    private void resetOfferViews() {
        doubleArrowImage.setVisibility(View.VISIBLE);
        offerText.setVisibility(View.INVISIBLE);
        pageCurlImage.setVisibility(View.INVISIBLE);
        offerUnseenNotification.setVisibility(View.GONE);
    }

    private void updateThumbnail(String thumbnailUrl, int machinePosition) {
        // maybe we should only display the text if we really are not able to show a thumbnail image
        if (TextUtils.isEmpty(thumbnailUrl) && machinePosition > 0) {
            // The position text replaces the image only when the URL is empty and the position is
            // positive; for example, URL "" with position 3 shows "3", while position 0 falls
            // through to the image branch.
            machinePositionText.setText(String.valueOf(machinePosition));
            machinePositionLayout.setVisibility(View.VISIBLE);
            machineImage.setVisibility(View.GONE);
        } else {
            // An empty URL is passed to Picasso as null, so the placeholder logo is shown instead
            // of loading anything.
            Picasso.with(getContext())
                    .load(TextUtils.isEmpty(thumbnailUrl) ? null : thumbnailUrl)
                    .placeholder(R.drawable.calvanor_logo_only)
                    .into(machineImage);

            machineImage.setVisibility(View.VISIBLE);
            machinePositionLayout.setVisibility(View.GONE);
        }
        // The loyalty star is refreshed on every thumbnail update.
        updateLoyaltyStar();
    }

    /**
     * Shows and pulses the star only when loyalty points are above zero; otherwise its visibility,
     * animation and listener stay as they were.
     */
    private void updateLoyaltyStar() {
        PRDeviceInfo deviceInfo = device.getDeviceInfo();

        if (deviceInfo != null && deviceInfo.getLoyaltyPointsConfig() != null &&
                deviceInfo.getLoyaltyPointsConfig().getLoyaltyPoints() > 0) {
            // Alpha runs from 1.0 to 0.3 over one second and then reverses; a repeat count of 15
            // gives 16 one-second passes in total.
            AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.3f);
            animation1.setInterpolator(new LinearInterpolator());
            animation1.setRepeatMode(Animation.REVERSE);
            animation1.setDuration(1000);

            animation1.setRepeatCount(15);
            loyaltyStarLayout.setAnimation(animation1);

            loyaltyStarLayout.setVisibility(View.VISIBLE);
            loyaltyStarPoints.setText(
                    getContext().getString(R.string.placeholder,
                            deviceInfo.getLoyaltyPointsConfig().getLoyaltyPoints() + ""));
            loyaltyStarLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loyaltyStarLayout.setAnimation(null);
                    // The click handler checks the captured deviceInfo's config at click time; the
                    // dialog opens only when the points program is enabled, but the pulse stops on
                    // any tap.
                    if (deviceInfo.getLoyaltyPointsConfig() != null &&
                            deviceInfo.getLoyaltyPointsConfig().isLoyaltyPointsProgramEnabled()) {
                        new LoyaltyProgramDialog(activity2, deviceInfo).show();
                    }
                }
            });
        }
    }

    private long getDeviceId() {
        return device.getDeviceId();
    }

    /**
     * Acts only with two or more options, swapping the arrow icon and flipping the mask each time
     * so that the mask blocks the rest of the card while the list is open.
     */
    private void toggleCreditSpinner() {
        if (creditAdapter != null && creditAdapter.getCount() > 1) {
            if (creditOptionsList.getVisibility() == View.GONE) {
                spinnerArrow.setImageResource(R.drawable.spinner_up);
                creditOptionsList.setVisibility(View.VISIBLE);
            } else {
                spinnerArrow.setImageResource(R.drawable.spinner_down);
                creditOptionsList.setVisibility(View.GONE);
            }
            toggleMask();
        }
    }

    public boolean isMachineFaved() {
        return favoriteButton != null && favoriteButton.isSelected();
    }

    private void toggleMask() {
        // Flips between GONE and VISIBLE; an INVISIBLE mask counts as not GONE and becomes GONE.
        maskView.setVisibility(maskView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Used for pulse-based devices without credit options: shows one fixed line, option 1 at the
     * display price, with no list or arrow. An empty price changes nothing.
     */
    private void showDisplayPrice(String displayPrice) {
        if (!TextUtils.isEmpty(displayPrice)) {
            spinnerLayout.setVisibility(View.VISIBLE);
            creditOptionsList.setVisibility(View.GONE);
            spinnerArrow.setVisibility(View.GONE);
            setSelectedCreditText(
                    getResources().getString(R.string.credit_option, 1, displayPrice));
        }
    }

    private void updateCreditOptions(List<PRCreditOption> cOptions, final String currentHash) {
        // The options are copied into the field so the item click handler indexes the latest list.
        if(this.creditOptions == null) this.creditOptions = new ArrayList<>();
        creditOptions.clear();
        creditOptions.addAll(cOptions);

        // The adapter and click listener are created only while spinnerLayout is GONE or no adapter
        // exists yet. After that, the same adapter is reused and refilled on later calls.
        if (spinnerLayout.getVisibility() == View.GONE || creditAdapter == null) {
            // updateView hides spinnerLayout for keypad devices, so a later call made while it is
            // still hidden builds a fresh adapter and listener over the same creditLabels.
            spinnerLayout.setVisibility(View.VISIBLE);

            // Create an ArrayAdapter over the credit labels
            creditAdapter = new ArrayAdapter<>(activity2, R.layout.spinner_drop_down, creditLabels);

            // Apply the adapter to the spinner
            creditOptionsList.setAdapter(creditAdapter);

            creditOptionsList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // The row position indexes creditOptions directly; the chosen hash is
                            // sent to the interaction listener, its description becomes the header
                            // and the list closes.
                            PRCreditOption option = creditOptions.get(position);

                            if (option != null) {
                                // update pricing info text
                                interactionListener.setCreditHash(device.getDeviceId(),
                                        option.getMd5Hash());
                                setSelectedCreditText(option.getDescription());
                                toggleCreditSpinner();
                            }
                        }
                    });
        }

        // Stays true only while a non-null currentHash has not matched any option, so after the
        // loop true means no match.
        boolean shouldUpdateDisplay = (currentHash != null);
        String labelValue = null;
        if (creditAdapter != null) {
            // ArrayAdapter.clear empties creditLabels, its backing list, before the loop refills
            // it.
            creditAdapter.clear();
        }

        int defaultCreditOptionIndex = 0;
        int creditOptionsSize = cOptions.size();

        for (int i = 0; i < creditOptionsSize; i++) {
            PRCreditOption option = cOptions.get(i);

            if (option == null) {
                continue;
            }

            String labelOrValue =
                    option.getDescription() != null ? option.getDescription() : "";
            creditLabels.add(labelOrValue);

            // The last option flagged default wins; with none flagged, index 0 is used.
            if (option.isDefault()) {
                defaultCreditOptionIndex = i;
            }

            if (shouldUpdateDisplay) {
                if (currentHash.equals(option.getMd5Hash())) {
                    labelValue = labelOrValue;
                    shouldUpdateDisplay = false;
                }
            }
        }

        // The arrow is hidden only when cOptions has exactly one element; the count includes null
        // entries.
        spinnerArrow.setVisibility(creditOptionsSize == 1 ? View.GONE : View.VISIBLE);

        if (creditAdapter != null) {
            creditAdapter.notifyDataSetChanged();
        }

        // A null or unmatched hash shows the generic prompt. Otherwise the matched label is shown,
        // or the default option's label if the matched description was empty; for example, a match
        // on a description of "" falls back to the default label.
        if (shouldUpdateDisplay) {
            setSelectedCreditText(getResources().getString(R.string.credit_options));
        } else {
            setSelectedCreditText(
                    TextUtils.isEmpty(labelValue) ? creditLabels.get(defaultCreditOptionIndex) :
                            labelValue);
        }
    }

    private void updateOfferBadge(java.util.List<PROffer> offers) {
        // The last-seen time is stored per device under the offers_last_seen_at string plus the
        // device id, in seconds as written by updateLastSeenNotificationPref.
        long seenOffersAtTimestamp = Utils.getSharedPrefLong(getContext(),
                getContext().getString(R.string.offers_last_seen_at) + getDeviceId());
        int unseenOffersCount = 0;

        if (offers != null) {
            for (int i = 0; i < offers.size(); i++) {
                PROffer offer = offers.get(i);
                if (offer != null) {
                    // An offer is unseen when it was created after the stored time; for example, a
                    // stored 1000 with offers created at 900, 1200 and 1500 gives a badge of "2".
                    if (offer.getCreated() > seenOffersAtTimestamp) {
                        unseenOffersCount++;
                    }
                }
            }
            if (unseenOffersCount > 0) {
                offerUnseenNotification.setText(unseenOffersCount + "");
                offerUnseenNotification.setVisibility(View.VISIBLE);
            } else {
                offerUnseenNotification.setText("");
                offerUnseenNotification.setVisibility(View.GONE);
            }
        } else {
            offerUnseenNotification.setText("");
            offerUnseenNotification.setVisibility(View.GONE);
        }
    }

    private void updateOffers(java.util.List<PROffer> offers, boolean resetOffersView) {
        // When false, the offer look and badge follow the offers list; when true, resetOfferViews
        // forces the no-offer look whatever the list holds.
        if (!resetOffersView) {
            /** Show/Hide the Double-Arrows icon based on whether there are offers **/
            if (offers != null && offers.size() > 0) {
                doubleArrowImage.setVisibility(View.INVISIBLE);
                offerText.setVisibility(View.VISIBLE);
                pageCurlImage.setVisibility(View.VISIBLE);
            } else {
                doubleArrowImage.setVisibility(View.VISIBLE);
                offerText.setVisibility(View.INVISIBLE);
                pageCurlImage.setVisibility(View.INVISIBLE);
            }

            updateOfferBadge(offers);
        } else {
            resetOfferViews();
        }
    }

    public void updateLastSeenNotificationPref() {
        // Stamps the current time in seconds so that offers created up to now stop counting in
        // updateOfferBadge, and clears the badge at once.
        Utils.setSharedPrefLong(getContext(),
                getContext().getString(R.string.offers_last_seen_at) + getDeviceId(),
                System.currentTimeMillis() / 1000L);
        offerUnseenNotification.setText("");
        offerUnseenNotification.setVisibility(View.GONE);
    }

    public void setStatus(
            int statusBackgroundResourceId,
            int swipeUpImageResourceId,
            String statusText
    ) {
        // An OutOfMemoryError from any call here is swallowed, and the later steps, including the
        // item select refresh, are skipped.
        try {
            machineStatusText.setBackgroundResource(statusBackgroundResourceId);
            machineStatusText.setText(statusText);
            swipeUpImage.setImageResource(swipeUpImageResourceId);
            itemSelectLayout.refresh();
        } catch (OutOfMemoryError oo) {
            // memory error case when setting image resources
        }
    }

    /**
     * Rewards2 data takes precedence over the legacy reward; with neither, the swipe-up hint
     * returns and all reward views are hidden.
     */
    private void updateRewards() {
        if (device == null ||
                device.getDeviceInfo() == null ||
                (device.getDeviceInfo().getReward() == null && device.getDeviceInfo()
                        .getRewards2Data() == null)) {
            swipeUpImage.setVisibility(View.VISIBLE);
            rewardView.setVisibility(View.GONE);
            starsProgramLayout.setVisibility(View.GONE);
            rewardDivider.setVisibility(View.GONE);
            return;
        }

        boolean isRewards2 = device.getDeviceInfo().getRewards2Data() != null;
        PRReward reward = isRewards2 ? device.getDeviceInfo().getRewards2Data() :
                device.getDeviceInfo().getReward();
        swipeUpImage.setVisibility(View.GONE);
        rewardDivider.setVisibility(View.VISIBLE);

        if (isRewards2) {
            rewardView.setVisibility(View.GONE);
            starsProgramLayout.setVisibility(View.VISIBLE);
            starsProgramLayout.updateView(reward);
        } else {
            rewardView.setVisibility(View.VISIBLE);
            starsProgramLayout.setVisibility(View.GONE);
            int starsEarned = reward.getStarsEarned();
            rewardStarsLayout.update(starsEarned, reward.getQualifierCount());
            // For example, qualifier count 5 with 2 stars earned picks the star message with 3
            // remaining, while 0 earned picks the no-star message with 5; the second format
            // argument is always 1.
            int stringRes =
                    reward.getStarsEarned() == 0 ? R.string.reward_cue_no_star_message :
                            R.string.reward_cue_star_message;
            rewardText.setText(getContext().getString(stringRes,
                    reward.getQualifierCount() - reward.getStarsEarned(), 1));
        }
    }

    public void animateServiceRequestButton() {
        // Only a visible button vibrates: any attached animation is dropped first, then the
        // vibrate animation runs at 80 ms with two repeats, three passes in all.
        if (serviceButton.getVisibility() == View.VISIBLE) {
            serviceButton.setAnimation(null);
            Animation animation = AnimationUtils.loadAnimation(activity2, R.anim.vibrate);
            animation.setDuration(80);
            animation.setRepeatCount(2);
            serviceButton.startAnimation(animation);
        }
    }

    public void checkToShowSurpriseReward() {
        PRId user = AccountManager.getInstance().getUser();
        if (user == null) {
            return;
        }

        // The key combines the surprise_reward_seen string, the device id and the user id, so each
        // user and machine pair tracks its own last shown reward.
        String surpriseRewardSeenKey =
                getContext().getString(R.string.surprise_reward_seen) + getDeviceId() + user.getId();

        if (surpriseReward != null) {
            String surpriseRewardId =
                    Utils.getSharedPrefString(activity2, surpriseRewardSeenKey);

            // Shows the dialog once per offer id: an empty or different stored id triggers it and
            // the new id is saved, while the same id again shows nothing.
            if (surpriseRewardId.equals("") || !surpriseRewardId.equals(surpriseReward.getOfferId())) {
                showRewardsDialog(surpriseReward, false, true);
                Utils.setSharedPrefString(activity2, surpriseRewardSeenKey, surpriseReward.getOfferId());
            }
        } else {
            // With no surprise reward, the stored id is removed, so a later reward shows even if
            // it reuses an earlier offer id.
            Utils.deleteSharedPreferenceforKey(activity2, surpriseRewardSeenKey);
        }
    }

    public void flipToBackOfCard() {
        // Without an actions listener nothing happens, and the offers are not marked as seen
        // either.
        if (actionsListener != null) {
            updateLastSeenNotificationPref();
            actionsListener.flipToCard(CardEnums.SIDE.BACK);
        }
    }

    public void openMultiCreditSpinner() {
        // Opens the list only when it is closed; toggleCreditSpinner still requires two or more
        // options.
        if (creditOptionsList.getVisibility() == View.GONE) {
            toggleCreditSpinner();
        }
    }

    private void setOnFavoriteChangedListener(OnFavoriteChangedListener listener) {
        this.favoriteChangedListener = listener;
    }

    private void setSelectedCreditText(String text) {
        creditOptionsText.setText(text);
    }

    private void setSurpriseReward(PRReward surpriseReward) {
        this.surpriseReward = surpriseReward;
    }

    /**
     * Shows a supplied bitmap and hides the position number, the reverse of updateThumbnail's text
     * branch.
     */
    public void setMachineImageFromBitmap(Bitmap bitmap) {
        machineImage.setImageBitmap(bitmap);
        machineImage.setVisibility(View.VISIBLE);
        machinePositionLayout.setVisibility(View.GONE);
    }

    @Override
    public void setMachineImage(Bitmap bm) {
    }

    @Override
    public void updateView(boolean resetOfferViews) {
        // Keypad devices whose lowest BLE keypad flag bit is clear use the item selector instead
        // of the credit spinner; for example, type 0 with flags 2 selects the item selector, while
        // flags 3 does not.
        if (device != null && device.getKeypadType() > -1 && (device.getBleKeypadFlags() & 1) == 0) {
            spinnerLayout.setVisibility(View.GONE);
            itemSelectLayout.setDevice(device);
            itemSelectLayout.setVisibility(View.VISIBLE);
        } else {
            itemSelectLayout.setVisibility(View.GONE);
        }

        PRDeviceInfo deviceInfo = device.getDeviceInfo();

        if (deviceInfo == null) {
            return;
        }

        // The SNAP badge takes priority when a device supports both EBT and SNAP.
        if (!device.isSupportsEBT() && !device.isSupportsSNAP()) {
            ebtBadge.setVisibility(View.GONE);
        } else {
            ebtBadge.setVisibility(View.VISIBLE);

            if (device.isSupportsSNAP()) {
                ebtBadge.setImageResource(R.drawable.badge_snap);
            } else {
                ebtBadge.setImageResource(R.drawable.badge_ebt);
            }
        }

        if (deviceInfo.getCampusId() != null) {
            campusBadge.setVisibility(View.VISIBLE);
        } else {
            campusBadge.setVisibility(View.GONE);
        }


        /** Reset offer badge views **/
        updateOffers(deviceInfo.getOffers(), resetOfferViews);

        /** update the data for rewards view **/
        if (deviceInfo.getReward() != null || deviceInfo.getRewards2Data() != null) {
            // updateRewards runs here only when at least one reward type is present.
            updateRewards();
        }

        /** Surprise reward **/
        if (deviceInfo.getSurpriseReward() != null) {
            setSurpriseReward(deviceInfo.getSurpriseReward());
        }

        /** Thumbnail **/
        updateThumbnail(deviceInfo.getThumbnailUrl(), deviceInfo.getMachinePosition());

        if (this.device.getDeviceInfo() != null) {
            // Credit options and the display price apply only to pulse-based devices; for other
            // devices those views are left unchanged.
            if (this.device.getDeviceInfo().isPulseBasedDevice()) {
                /** Update credit options **/
                if (!Utils.isEmpty(deviceInfo.getCreditOptions())) {

                    String currentHash = this.device.getCreditHash();

                    // re-apply the current hash if it matches one of the offered credit options
                    if (!TextUtils.isEmpty(currentHash)) {
                        for (PRCreditOption option : deviceInfo.getCreditOptions()) {
                            if (currentHash.equals(option.getMd5Hash())) {
                                // The stored hash is sent back to the listener when it matches an
                                // offered option, before the list is rebuilt with it.
                                interactionListener.setCreditHash(this.device.getDeviceId(),
                                        option.getMd5Hash());
                            }
                        }
                    }

                    updateCreditOptions(deviceInfo.getCreditOptions(), this.device.getCreditHash());
                } else if (deviceInfo.getDisplayPrice() != null) {
                    // The display price is used only when the credit option list is empty.
                    showDisplayPrice(deviceInfo.getDisplayPrice());
                }
            }
        }

        PRServiceButtonConfig serviceButtonConfig = deviceInfo.getServiceButtonConfig();
        // The service button appears only with a non-empty URL and takes its text from the
        // config's label.
        if (serviceButtonConfig != null && !TextUtils.isEmpty(serviceButtonConfig.getUrl())) {
            serviceButton.setVisibility(View.VISIBLE);
            serviceButton.setText(serviceButtonConfig.getLabel());
        } else {
            serviceButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(deviceInfo.getTwoTierPurchaseTimeMessage())) {
            twoTierNotification.setVisibility(View.VISIBLE);
        } else {
            twoTierNotification.setVisibility(View.GONE);
        }
    }

    /**
     * The analytics event is logged only when isInfoOnly is false, and both calls in this class
     * pass false.
     */
    public void showRewardsDialog(PRReward reward, boolean isInfoOnly, boolean isSurpriseReward) {
        RewardsDialog rewardsDialog = new RewardsDialog(this.getContext(), reward, isInfoOnly,
                isSurpriseReward);
        rewardsDialog.show();
        if (!isInfoOnly) {
            FlurryManager.logEvent("EVENT_REWARDS_INFO_TAPPED");
        }
    }

    /**
     * Callback for favorite toggles, which receives the device id as a string.
     */
    interface OnFavoriteChangedListener {

        void OnFavoriteChanged(String deviceId, boolean favorite);
    }
}
