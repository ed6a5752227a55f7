/*
 * Front face of a device card that shows the machine image or position number, operator logo,
 * offers badge, rewards stars, credit choices and a swipe-to-pay button, all taken from one
 * PRDevice. updateView fills each section from the device info and ends with refreshSwipeButton,
 * which resets the button and runs updateStatus. updateStatus maps connection and pre-connection
 * state onto button colour, text and processing state, and runs one-time work such as the
 * post-transaction step. User actions go to the MainCardActionsListener: connect, disconnect,
 * credit choice, card flips and badge taps. The credit list, its adapter and the touch mask share
 * state: creditDescriptions backs the adapter, and toggleCreditOptions keeps the mask's visibility
 * equal to the list's.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.ArcSetupActivity;
import com.calvanor.calvanor.dialogs.RewardsDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PROperatorInfo;
import com.calvanor.payrangesdk.models.PRReward;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MainCardFrontLayout extends BaseMainCard{
    private final View mask;
    private final TFItemSelectLayout itemSelectLayout;
    private final ListView creditOptionsList;
    private final TextView machinePositionBig;
    private final TextView machinePositionText;
    private final ImageView operatorLogo;
    private final TextView selectedCreditText;
    private final View pageCurlImageView;
    private final ImageView machineImage;
    private final SwipeToPayButton swipeToPayButton;
    private final TextView twoTierPriceInfo;
    private final TextView selectedOfferInfo;
    private final StarsProgramLayout starsProgramLayout;
    private final LinearLayout machinePositionBigLayout;
    private final RelativeLayout machinePosOrImageContainer;
    private final RelativeLayout creditOptionsLayout;
    private final ImageView spinnerArrow;
    // Handle to textview showing the unseen offers count.
    private final TextView offerUnseenNotification;
    private final View flipToBack;
    private final View offerText;
    private final ImageView campusBadge;
    private final TextView arcBadge;
    private final ImageView ebtBadge;
    /**
     * Built over creditDescriptions, so clearing this adapter also empties that list, and rows
     * added to the list appear after notifyDataSetChanged.
     */
    private final ArrayAdapter creditOptionsAdapter;
    private final List<String> creditDescriptions = new ArrayList<String>();
    /**
     * Created on first use in setCreditOptions; onItemClick reads it by the tapped row position.
     */
    private List<PRCreditOption> creditOptions;
    /**
     * One-shot request: updateStatus clears it after the first bounce in the green state while not
     * authorizing or connecting.
     */
    private boolean doScanToPayBounce;
    /**
     * Set when the listener accepts a disconnect; while true, updateStatus skips its normal button
     * updates.
     */
    private boolean cancelling;
    /**
     * True while the current TRANSACTION_SUCCESSFUL state has already been handled.
     */
    private boolean transactionSuccessHandled;

    /**
     * Inflates the front layout into this view, binds the child views and wires every tap and
     * swipe handler; the listener may be null, and every handler except the ARC badge checks it
     * first.
     */
    public MainCardFrontLayout(Context context, final PRDevice device, final MainCardActionsListener listener) {
        super(context, device, listener);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_main_card_front, this, true);
        }

        mask = findViewById(R.id.mask);
        itemSelectLayout = findViewById(R.id.tl_item_select);
        creditOptionsList = findViewById(R.id.listview_credit_options);
        machinePositionText = findViewById(R.id.machine_position);
        operatorLogo = findViewById(R.id.operator_logo);
        selectedCreditText = findViewById(R.id.selected_credit_textview);
        pageCurlImageView = findViewById(R.id.page_curl_image_view);
        machineImage = findViewById(R.id.machine_image);
        swipeToPayButton = findViewById(R.id.swipe_to_pay_btn);
        twoTierPriceInfo = findViewById(R.id.two_tier_price_info);
        selectedOfferInfo = findViewById(R.id.selected_offer_info);
        starsProgramLayout = findViewById(R.id.stars_program_view);
        machinePositionBigLayout = findViewById(R.id.machine_position_big_layout);
        machinePositionBig = findViewById(R.id.machine_position_big);
        machinePosOrImageContainer = findViewById(R.id.machine_pos_or_image_container);
        creditOptionsLayout = findViewById(R.id.credit_options_layout);
        spinnerArrow = findViewById(R.id.spinner_arrow);
        offerUnseenNotification = findViewById(R.id.offer_unseen_notification);
        flipToBack = findViewById(R.id.flip_to_back);
        offerText = findViewById(R.id.offer_text);
        campusBadge = findViewById(R.id.lv_campus_badge);
        arcBadge = findViewById(R.id.card_arc_badge);
        ebtBadge = findViewById(R.id.lv_ebt_badge);

        // Offers are recorded as seen, which clears the badge, before the card flips to the back;
        // with no listener nothing happens.
        findViewById(R.id.offer_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    markOffersSeen();
                    listener.onFlipCard(CardEnums.SIDE.BACK);
                }
            }
        });

        ebtBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEBTBadgeTap(MainCardFrontLayout.this.device);
                }
            }
        });

        // Opens ARC setup with autoStartSetup false, the same as startArcSetup, and works without
        // a listener.
        arcBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getContext(), ArcSetupActivity.class);
                intent.putExtra("autoStartSetup", false);
                getContext().startActivity(intent);
            }
        });

        campusBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCampusBadgeTap();
                }
            }
        });

        // With zero or one credit option a header tap can only close an open list, never open one.
        findViewById(R.id.holder_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creditOptions != null && creditOptions.size() > 1) {
                    toggleCreditOptions();
                } else {
                    hideCreditOptions();
                }
            }
        });

        // Consuming every touch means that, while the mask is shown with the open credit list,
        // taps don't reach the views under it.
        mask.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        creditOptionsAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_drop_down, creditDescriptions);

        creditOptionsList.setAdapter(creditOptionsAdapter);

        creditOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // The row position is used directly as an index into creditOptions.
                PRCreditOption creditOption = creditOptions.get(position);

                // The listener gets the option's md5 hash, the label shows its description, and
                // the list closes through toggleCreditOptions so the mask hides too.
                if (creditOption != null && listener != null) {
                    listener.onCreditSelection(creditOption.getMd5Hash());
                    setSelectedPriceText(creditOption.getDescription());
                    toggleCreditOptions();
                }
            }
        });

        swipeToPayButton.setOnStateChangeListener(new SwipeToPayButton.OnStateChangeListener() {
            @Override
            public void onStateChange(SwipeToPayButton.SwipePosition position) {
                if (SwipeToPayButton.SwipePosition.RIGHT.equals(position)) {
                    PRDevice currentDevice = MainCardFrontLayout.this.device;
                    // Three pre-connection states all count as ready to connect and are handed to
                    // listener.onConnect.
                    if (PRPreConnectionState.READY.equals(currentDevice.getPreConnectionState())
                            || PRPreConnectionState.ARC_BIOMETRICS_NEEDED.equals(currentDevice.getPreConnectionState())
                            || PRPreConnectionState.DEVICE_OFFER_COMMENT_NEEDED.equals(currentDevice.getPreConnectionState())) {
                        if (listener != null) {
                            listener.onConnect();
                        }
                    } else if (PRPreConnectionState.ARC_SETUP_NEEDED.equals(currentDevice.getPreConnectionState())) {
                        startArcSetup();
                    } else {
                        // Any other state slides the button back left and shows the current status
                        // message instead of connecting.
                        showConnecting(getStatusBarMessage());
                    }
                } else {
                    if (listener != null) {
                        // cancelling is set only when the listener accepts the disconnect; the
                        // button then slides left with the cancelling text.
                        if (listener.onDisconnect()) {
                            cancelling = true;
                            slideLeftOnConnectionEnd(R.string.status_cancelling);
                        }
                    }
                }
            }

            @Override
            public void onTap() {
                // Status taps are passed on only for yellow or red status; green taps do nothing.
                CardEnums.StatusColor statusColor = getStatusColor();
                if (CardEnums.StatusColor.YELLOW.equals(statusColor)
                        || CardEnums.StatusColor.RED.equals(statusColor)) {
                    if (listener != null) {
                        listener.onStatusTap();
                    }
                }
            }
        });
    }

    /**
     * Copies the options, rebuilds the row texts and picks the label. Example with options A
     * (default), B (hash "h2") and C: creditHash "h2" shows B's description; a null hash shows
     * A's; "zz", which matches nothing, shows the generic credit_options text. If no option is
     * flagged default, row 0 is used; a null description becomes "".
     */
    private void setCreditOptions(List<PRCreditOption> creditOptions, String creditHash) {

        if (this.creditOptions == null) {
            this.creditOptions = new ArrayList<PRCreditOption>();
        }

        this.creditOptions.clear();
        this.creditOptions.addAll(creditOptions);

        creditOptionsLayout.setVisibility(View.VISIBLE);

        // Stays true only while a non-null hash is still unmatched, so after the loop false means
        // either no hash was given or it was found.
        boolean dontFindCurrentSelected = creditHash != null;
        String selectedPriceFromHash = null;
        int defaultPosition = 0;
        if (creditOptionsAdapter != null) {
            creditOptionsAdapter.clear();
        }
        int count = this.creditOptions.size();

        for (int i = 0; i < count; i++) {
            PRCreditOption creditOption = this.creditOptions.get(i);

            if (creditOption != null) {
                String description = creditOption.getDescription() != null ? creditOption.getDescription() : "";
                creditDescriptions.add(description);

                if (creditOption.isDefault()) {
                    defaultPosition = i;
                }

                // The first matching option wins; clearing the flag stops further comparisons.
                if (dontFindCurrentSelected && creditHash.equals(creditOption.getMd5Hash())) {
                    selectedPriceFromHash = description;
                    dontFindCurrentSelected = false;
                }
            }
        }

        // The arrow is hidden only when exactly one entry exists, since there is nothing to choose
        // between.
        spinnerArrow.setVisibility(count == 1 ? View.GONE : View.VISIBLE);

        if (creditOptionsAdapter != null) {
            creditOptionsAdapter.notifyDataSetChanged();
        }

        if (!dontFindCurrentSelected) {
            if (TextUtils.isEmpty(selectedPriceFromHash)) {
                // A match with an empty description also falls back to the default option's text.
                selectedPriceFromHash = creditDescriptions.get(defaultPosition);
            }
            setSelectedPriceText(selectedPriceFromHash);
        } else {
            setSelectedPriceText(getResources().getString(R.string.credit_options));
        }
    }

    private void setSelectedPriceText(String text) {
        selectedCreditText.setText(text);
    }

    private void markOffersSeen() {
        // The key joins a string resource with the device id, so offers are tracked per device;
        // the stored time is in seconds and updateOffersBadge compares offer creation values
        // against it.
        final String offersLastReadAtKey = getContext().getString(R.string.offers_last_seen_at) + getDeviceId();
        final long timeStamp = System.currentTimeMillis() / 1000;
        Utils.setSharedPrefLong(getContext(), offersLastReadAtKey, timeStamp);

        offerUnseenNotification.setText("");
        offerUnseenNotification.setVisibility(View.GONE);
    }

    /**
     * Only laundry devices are recorded: the device id is mapped to the current time in
     * milliseconds, the list is saved back, and the device is flagged not to be deleted.
     */
    private void saveMyMachine() {
        if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getDeviceCategory() != null) {
            if ("laundry".equalsIgnoreCase(device.getDeviceInfo().getDeviceCategory().getCategory())) {
                LongSparseArray<Long> myMachinesList = Utils.getMyMachinesList(getContext(), 4.0);
                myMachinesList.put(device.getDeviceId(), System.currentTimeMillis());
                Utils.setMyUpdatedMachinesList(getContext(), myMachinesList);
                device.setDontDelete(true);
            }
        }
    }

    /**
     * Counts offers created after the last-seen time. Example: stored value 1000 and offers
     * created at 900, 1200 and 1500 give a badge of "2"; a null list or no newer offers hides the
     * badge.
     */
    private void updateOffersBadge(List<PROffer> offers) {
        final String offersLastReadAtKey = getContext().getString(R.string.offers_last_seen_at) + getDeviceId();
        final long offersLastSeenAt = Utils.getSharedPrefLong(getContext(), offersLastReadAtKey);
        int unseenOffersCount = 0;

        if (offers != null) {
            for (int i = 0; i < offers.size(); i++) {
                final PROffer offer = offers.get(i);
                if (offer != null && (offer.getCreated() > offersLastSeenAt)){
                    unseenOffersCount += 1;
                }
            }
        }

        if (unseenOffersCount > 0) {
            offerUnseenNotification.setText(String.valueOf(unseenOffersCount));
            offerUnseenNotification.setVisibility(View.VISIBLE);
        } else {
            offerUnseenNotification.setText("");
            offerUnseenNotification.setVisibility(View.GONE);
        }
    }

    /**
     * With at least one offer, the offer text and page curl show and flipToBack hides; with a null
     * or empty list it is the reverse.
     */
    private void updateOffers(List<PROffer> offers) {
        boolean doShowCurl = offers != null && offers.size() > 0;

        flipToBack.setVisibility(doShowCurl ? View.GONE : View.VISIBLE);
        offerText.setVisibility(doShowCurl ? View.VISIBLE : View.GONE);
        pageCurlImageView.setVisibility(!doShowCurl ? View.GONE : View.VISIBLE);

        updateOffersBadge(offers);
    }

    /**
     * Goes through toggleCreditOptions so the mask is hidden along with the list.
     */
    private void hideCreditOptions() {
        if (creditOptionsList.getVisibility() == View.VISIBLE) {
            toggleCreditOptions();
        }
    }

    /**
     * Closes any open list, then chooses between the item selector and the credit area, and fills
     * the credit area for pulse-based devices.
     */
    private void updateCreditSelection() {

        hideCreditOptions();

        // A keypad type above -1 with bit 0 of the BLE keypad flags clear replaces the credit area
        // with the item selector.
        if (device != null && device.getKeypadType() > -1 && ((device.getBleKeypadFlags() & 1) == 0)) {
            creditOptionsLayout.setVisibility(View.GONE);
            itemSelectLayout.setDevice(device);
            itemSelectLayout.setVisibility(View.VISIBLE);
        } else {
            itemSelectLayout.setVisibility(View.GONE);
        }

        PRDeviceInfo deviceInfo = device.getDeviceInfo();

        // Pulse-based devices show the full option list when one exists, otherwise a single fixed
        // price label with no list or arrow; other devices hide the credit area.
        if (deviceInfo != null && deviceInfo.isPulseBasedDevice()) {
            if (!Utils.isEmpty(deviceInfo.getCreditOptions())) {
                setCreditOptions(deviceInfo.getCreditOptions(), device.getCreditHash());
            } else if (!TextUtils.isEmpty(deviceInfo.getDisplayPrice())) {

                // Dropping stale options means a later header tap only closes the list.
                if (creditOptions != null) {
                    creditOptions.clear();
                }

                creditOptionsLayout.setVisibility(View.VISIBLE);
                creditOptionsList.setVisibility(View.GONE);
                spinnerArrow.setVisibility(View.GONE);
                setSelectedPriceText(getResources().getString(R.string.credit_option, 1, deviceInfo.getDisplayPrice()));
            }
        } else {
            creditOptionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The big position number appears only when there is no image URL and the position is above
     * zero. Example: ("", 7) shows the number 7 after normalizeTo2Digits, ("", 0) loads the logo
     * drawable, and (url, 7) loads the URL with the logo as placeholder.
     */
    private void updateMachineImage(String image, int machinePosition) {
        boolean showImage = !TextUtils.isEmpty(image) || machinePosition <= 0;

        if (!showImage) {
            machineImage.setVisibility(View.GONE);
            machinePositionBigLayout.setVisibility(View.VISIBLE);

            machinePositionBig.setText(Utils.normalizeTo2Digits(machinePosition));
        } else {
            machineImage.setVisibility(View.VISIBLE);
            machinePositionBigLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(image)) {
                Picasso.with(getContext()).
                        load(image).
                        placeholder(R.drawable.calvanor_logo_only).
                        into(machineImage);
            } else {
                Picasso.with(getContext()).
                        load(R.drawable.calvanor_logo_only).
                        into(machineImage);
            }
        }
    }

    /**
     * Positions of zero or below hide the small position text.
     */
    private void updateMachinePosition(int machinePosition) {
        if (machinePosition > 0) {
            machinePositionText.setText(Utils.normalizeTo2Digits(machinePosition));
            machinePositionText.setVisibility(View.VISIBLE);
        } else {
            machinePositionText.setVisibility(View.GONE);
        }
    }

    /**
     * The card is reduced when rewards data exists, matching updateStarsProgram showing the stars
     * layout; the big number uses 70dp instead of 100dp.
     */
    private void setMainImageReduced(boolean toReduce) {
        if (toReduce) {
            machinePosOrImageContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_card_reduced_image_height);
            machinePositionBig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 70);
        } else {
            machinePosOrImageContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_card_image_height);
            machinePositionBig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 100);
        }
    }

    /**
     * The logo shows only when a non-empty URL exists; the company name becomes its accessibility
     * description.
     */
    private void updateOperatorLogo(PROperatorInfo operatorInfo) {
        if (operatorInfo != null && !TextUtils.isEmpty(operatorInfo.getCompanyLogoUrl())) {
            Picasso.with(getContext()).
                    load(operatorInfo.getCompanyLogoUrl()).
                    noPlaceholder().
                    into(operatorLogo);
            operatorLogo.setContentDescription(operatorInfo.getCompanyName());
            operatorLogo.setVisibility(View.VISIBLE);
        } else {
            operatorLogo.setVisibility(View.GONE);
        }
    }

    private void updateStarsProgram(PRReward rewards2Data) {
        if (rewards2Data != null) {
            starsProgramLayout.updateView(rewards2Data);
            starsProgramLayout.setVisibility(View.VISIBLE);
        } else {
            starsProgramLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the slider and sets the status text before updateStatus applies colour and processing
     * state.
     */
    private void refreshSwipeButton() {
        swipeToPayButton.reset();
        swipeToPayButton.setText(getStatusBarMessage());
        updateStatus();
    }

    private void updateTwoTierPrice() {
        PRDeviceInfo deviceInfo = device.getDeviceInfo();
        // Shown only for a positive two-tier price, formatted through Utils.formatValueToCents
        // into the two_tier_info string.
        if (deviceInfo != null && deviceInfo.getTwoTierPricing() > 0) {
            twoTierPriceInfo.setText(getContext().getString(R.string.two_tier_info, Utils.formatValueToCents(deviceInfo.getTwoTierPricing())));
            twoTierPriceInfo.setVisibility(View.VISIBLE);
        } else {
            twoTierPriceInfo.setVisibility(View.GONE);
        }
    }

    /**
     * When the user is one qualifier short of the reward, for example qualifierCount 5 and
     * starsEarned 4, an info-only rewards dialog opens; the machine is saved whenever a device
     * exists, with or without reward data.
     */
    private void onTransactionSuccessful() {
        if (device != null) {
            if (device.getDeviceInfo() != null) {
                PRReward deviceInfoRewards2Data = device.getDeviceInfo().getReward();
                if(deviceInfoRewards2Data != null) {
                    int qualifierCount = deviceInfoRewards2Data.getQualifierCount();
                    int starsEarned = deviceInfoRewards2Data.getStarsEarned();
                    if (qualifierCount == starsEarned + 1) {
                        showRewardsDialog(deviceInfoRewards2Data, true, false);
                    }
                }
            }

            // for updating latest my machines
            saveMyMachine();
        }
    }

    /**
     * Opens the list only when it is hidden; toggleCreditOptions still ignores the request when
     * there are fewer than two rows.
     */
    private void showCreditOptions() {
        if (creditOptionsList.getVisibility() == View.GONE){
            toggleCreditOptions();
        }
    }

    /**
     * The analytics event is logged only for dialogs that are not info-only, which in this class
     * means the surprise reward path.
     */
    private void showRewardsDialog(PRReward rewards2Data, boolean isInfoOnly, boolean isSurprise) {
        new RewardsDialog(getContext(), rewards2Data, isInfoOnly, isSurprise).show();

        if (!isInfoOnly) {
            FlurryManager.logEvent("EVENT_REWARDS_INFO_TAPPED");
        }
    }

    /**
     * Slides the button left and shows it yellow and processing, with the status as main text and
     * the connecting text as trail text.
     */
    private void showConnecting(String status) {
        swipeToPayButton.swipeLeft();

        swipeToPayButton.setProcessing(true);
        swipeToPayButton.setSliderBtnBackground(R.drawable.swipe_to_pay_btn_yellow);
        swipeToPayButton.setText(status);
        swipeToPayButton.setTrailText(getContext().getString(R.string.status_connecting));
    }

    private void startArcSetup() {
        final Intent intent = new Intent(getContext(), ArcSetupActivity.class);
        intent.putExtra("autoStartSetup", false);
        getContext().startActivity(intent);
    }

    /**
     * With fewer than two rows the list's visibility is left unchanged, but the mask is still
     * synced to it.
     */
    private void toggleCreditOptions() {
        // show or hide the credit options list when there is more than one option
        if (creditOptionsAdapter != null && creditOptionsAdapter.getCount() > 1) {
            if (creditOptionsList.getVisibility() == View.GONE) {
                creditOptionsList.setVisibility(View.VISIBLE);
            } else {
                creditOptionsList.setVisibility(View.GONE);
            }
        }
        mask.setVisibility(creditOptionsList.getVisibility());
    }

    private void toggleMask() {
        final boolean visible = mask.getVisibility() != View.GONE;
        mask.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a surprise reward dialog at most once per offer id for each device and signed-in user;
     * with no user nothing happens.
     */
    public void checkToShowSurpriseReward() {
        PRId updateInfo = AccountManager.getInstance().getUser();
        if (updateInfo == null) {
            return;
        }

        // The key joins a string resource, the device id and the user id.
        final String surpriseRewardSeenKey = getContext().getString(R.string.surprise_reward_seen) + getDeviceId() + updateInfo.getId();
        if (device.getDeviceInfo() == null || device.getDeviceInfo().getSurpriseReward() == null) {
            // Removing the key when there is no surprise reward lets a later reward show even if
            // it reuses an earlier offer id.
            Utils.deleteSharedPreferenceforKey(getContext(), surpriseRewardSeenKey);
            return;
        }
        PRReward surpriseReward = device.getDeviceInfo().getSurpriseReward();
        // SURPRISE only show if have not seen before - use shared preferences to store if it has been seen.
        String seenOffer = Utils.getSharedPrefString(getContext(), surpriseRewardSeenKey);
        // An empty stored value never counts as seen, so the dialog shows and the offer id is then
        // saved.
        if (!seenOffer.equals("") && seenOffer.equals(surpriseReward.getOfferId())) {
            return;
        }
        // Create and show the surprise reward popup.
        showRewardsDialog(surpriseReward, false, true);
        // Mark the offer as seen so that we wont show it again.
        Utils.setSharedPrefString(getContext(), surpriseRewardSeenKey, surpriseReward.getOfferId());
    }

    /**
     * Any non-null offer id shows the same fixed message; the id itself is not put into the text.
     */
    public void handleSelectedOffer() {
        PRDevice pDevice = device;
        String notification = null;
        if (pDevice != null) {
            String offerId = pDevice.getOfferId();
            if (offerId != null) {
                String format = getContext().getString(R.string.selected_offer_will_be_applied);
                notification = format;
            }
        }
        if (notification != null) {
            selectedOfferInfo.setText(notification);
            selectedOfferInfo.setVisibility(View.VISIBLE);
        } else {
            selectedOfferInfo.setVisibility(View.GONE);
        }
    }



    /**
     * Order matters: the connection-ended check and the cancelling check can return before the
     * colour, text and transaction-success steps run.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        if (device == null) {
            return;
        }
        itemSelectLayout.refresh();

        final CardEnums.StatusColor statusColor = getStatusColor();

        // The connection ended while the button is still on the right, so it slides left with the
        // waiting text and the rest of the update is skipped, including the success latch.
        if (swipeToPayButton.isSwipedToRight() &&
                (PRConnectionEvent.DISCONNECTING.equals(device.getConnectionState()) ||
                        (PRConnectionEvent.DISCONNECTED.equals(device.getConnectionState()) &&
                                PRPreConnectionState.AVAILABLE.equals(device.getPreConnectionState())))) {
            slideLeftOnConnectionEnd(R.string.status_waiting_to_refersh);
            return;
        }

        if (cancelling) {
            // The flag clears once a disconnect starts or the device leaves IN_CONNECTION, but
            // this call still returns; normal updates resume on the next call.
            if (PRConnectionEvent.DISCONNECTING.equals(device.getConnectionState()) ||
                    !PRPreConnectionState.IN_CONNECTION.equals(device.getPreConnectionState())) {
                cancelling = false;
            }
            return;
        }

        final boolean authorizingOrConnecting = isAuthorizingOrConnecting();

        switch (statusColor) {
            case YELLOW:
                swipeToPayButton.setProcessing(authorizingOrConnecting);
                swipeToPayButton.hideSlider();
                swipeToPayButton.setSliderBtnBackground(R.drawable.swipe_to_pay_btn_yellow);

                // On an authorization mismatch the credit options are opened so the user can
                // choose again; if the card is hidden it is flipped first and the list opens after
                // 500 ms to let the flip animation finish.
                if (PRPreConnectionState.AUTHORIZATION_MISMATCH.equals(device.getPreConnectionState())) {
                    if (getVisibility() == View.VISIBLE) {
                        // If we're already visible, show the creditOptions
                        showCreditOptions();
                    }
                    else if (listener != null) {
                        // not visible. try to flip card, then we'll show the credit options
                        // wait for the flip animation to finish before showing options
                        listener.onFlipCard(CardEnums.SIDE.FRONT);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showCreditOptions();
                            }
                        }, 500);
                    }
                }
                break;

            case RED:
                swipeToPayButton.hideSlider();
                swipeToPayButton.setSliderBtnBackground(R.drawable.swipe_to_pay_btn_red);
                break;

            default:
                swipeToPayButton.setProcessing(authorizingOrConnecting);

                swipeToPayButton.setSliderBtnBackground(R.drawable.swipe_to_pay_btn_green);

                if (doScanToPayBounce && !authorizingOrConnecting) {
                    doScanToPayBounce = false;
                    swipeToPayButton.bounceForFirstTime();
                }
                break;
        }

        // Once swiped right, the status goes into the trail text; otherwise it is the main text
        // and the trail shows the connecting text.
        if (swipeToPayButton.isSwipedToRight()) {
            swipeToPayButton.setTrailText(getStatusBarMessage());
        } else {
            swipeToPayButton.setText(getStatusBarMessage());
            swipeToPayButton.setTrailText(getContext().getString(R.string.status_connecting));
        }

        // Runs only on the first status update that sees TRANSACTION_SUCCESSFUL after another
        // state.
        if (PRConnectionEvent.TRANSACTION_SUCCESSFUL.equals(device.getConnectionState())) {
            if (!transactionSuccessHandled) {
                transactionSuccessHandled = true;
                onTransactionSuccessful();
            }
        } else {
            transactionSuccessHandled = false;
        }
    }

    /**
     * A null device is ignored, and a device with no info only reaches super.updateView; otherwise
     * every section is refreshed, ending with the swipe button and badges.
     */
    @Override
    public void updateView(PRDevice device) {
        if (device != null) {
            super.updateView(device);

            PRDeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null) {
                setMainImageReduced(deviceInfo.getRewards2Data() != null);
                updateMachinePosition(deviceInfo.getMachinePosition());
                updateOperatorLogo(deviceInfo.getOperatorInfo());
                updateOffers(deviceInfo.getOffers());
                updateMachineImage(deviceInfo.getThumbnailUrl(), deviceInfo.getMachinePosition());
                updateStarsProgram(deviceInfo.getRewards2Data());
                updateCreditSelection();
                handleSelectedOffer();
                updateTwoTierPrice();
                refreshSwipeButton();

                // When both EBT and SNAP are supported, the SNAP image is used.
                if (device.isSupportsEBT() || device.isSupportsSNAP()) {
                    ebtBadge.setVisibility(View.VISIBLE);
                    if (device.isSupportsSNAP()) {
                        ebtBadge.setImageResource(R.drawable.badge_snap);
                    } else {
                        ebtBadge.setImageResource(R.drawable.badge_ebt);
                    }
                } else {
                    ebtBadge.setVisibility(View.GONE);
                }

                campusBadge.setVisibility(deviceInfo.getCampusId() != null ? View.VISIBLE : View.GONE);

                arcBadge.setVisibility(deviceInfo.isARCEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void hideOfferNotification() {
        offerUnseenNotification.setVisibility(View.GONE);
    }

    /**
     * Arms the one-time bounce that updateStatus plays the next time the button is green and idle.
     */
    public void setDoScanToPayBounce(boolean doBounce) {
        doScanToPayBounce = doBounce;
    }

    /**
     * Resolves the string resource and shows it through showConnecting, sliding the button left.
     */
    public void slideLeftOnConnectionEnd(int textResId) {
        showConnecting(getContext().getString(textResId));
    }
}
