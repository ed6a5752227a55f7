/*
 * Drives paying a remote device identified by a device id and QR string passed in the launching
 * intent. onStart reads those extras and fetches the device info; the response fills deviceInfo,
 * deviceId, currency and any preset amount, then refreshDeviceView builds the payment panel. While
 * the user types, the TextWatcher callbacks reformat the amount and tip fields and recompute the
 * total less any offer discount. The send button goes through startPaymentFlow, which for
 * ARC-enabled devices needs ARC setup or a biometric check before sendPayment, and a successful
 * payment swaps in the confirmation block. onResume registers this activity as the SDK listener
 * and keeps BLE scanning, so broadcast amounts can fill the purchase field unless the server
 * already supplied one.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.OffersListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.RewardsDialog;
import com.calvanor.calvanor.helpers.BluetoothStateHandler;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ProgressBarAnimation;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.helpers.biometrics.BiometricUtils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CropCircleTransformation;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.calvanor.views.OfferDetails;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRScanStopReason;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PRReward;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRVirtualDeviceInfo;
import com.calvanor.payrangesdk.models.PRVirtualDeviceTransaction;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as PRListener for SDK scan and pre-connection callbacks, as GooglePayListener for token
 * results, as OfferInteractionListener for the offer details overlay, and as the TextWatcher on
 * both amount fields.
 */
public class ScanToPayActivity extends CalvaNorBaseActivity implements PRListener, GooglePayManager.GooglePayListener,
        OfferDetails.OfferInteractionListener, TextWatcher {

    /**
     * Intent extra key for the device id as a long; handleIncomingIntent treats an absent value,
     * read as -1, as nothing to fetch.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    /**
     * Intent extra key for the scanned QR string, which is passed unchanged to both the info fetch
     * and the payment call.
     */
    public static final String QRDATA = "QRDATA";

    /**
     * Holds the current biometric prompt; authenticateBiometric dismisses and drops any previous
     * one before building a new one.
     */
    private BiometricManager biometricManager;
    /**
     * Set by openArcSetup before ArcSetupActivity starts and cleared in the next onResume, which
     * then reloads the user so the button label matches the new verification state.
     */
    private boolean awaitingArcSetup;

    private PermissionHelper permissionHelper;

    private BottomBar bottomBar;

    private ScrollView paymentScroll;
    private RelativeLayout offerSelectionPage;

    private LinearLayout paymentDetailsBlock;
    private LinearLayout paymentConfirmationBlock;

    private ImageView deviceImage;
    private TextView deviceName;
    private TextView airArcView;

    private LinearLayout rewardStarsLayout;
    private ProgressBar rewardProgressBar;
    private TextView starsEarnedView;
    private TextView starsQualifierView;
    private TextView starsToRewardView;

    private Button actionButton;

    private EditText purchaseAmountField;
    private EditText tipField;

    private LinearLayout offerSelectionLayout;
    private LinearLayout tipEntryLayout;
    private TextView selectedOfferNameView;
    private ImageView offerRightArrowView;
    private TextView totalAmountView;

    private TextView successTitle;
    private TextView orderTotalView;
    private TextView dateTimeView;
    private TextView chargedAmountView;
    private ImageView circleAnimView;

    /**
     * Zero until a fetch succeeds, then the id from the fetched device info; SDK callbacks compare
     * their device id against it.
     */
    private long deviceId;
    /**
     * Preset amount in cents; when positive, refreshDeviceView fills the purchase field with it
     * and disables the field. clearSelectedOffer resets it to 0.
     */
    private long presetAmount;
    /**
     * True when the server returned a positive amount; onPreConnectionNotification then leaves the
     * purchase field alone instead of applying BLE broadcast amounts.
     */
    private boolean serverAmountSet;
    /**
     * Stored by fetchDeviceInfo before the request so sendPayment can send the same QR data later.
     */
    private String qrData;
    /**
     * Null until the first successful fetch; refreshTotals, refreshDeviceView and showOfferList
     * check it before use.
     */
    private PRDeviceInfo deviceInfo;
    /**
     * The offer in effect for the discount; offerDiscount looks it up again by id in deviceInfo's
     * offer list.
     */
    private PROffer selectedOffer;
    /**
     * Currency used to format the amount fields; null until fetchDeviceInfo copies it from the
     * device info.
     */
    private PRCurrency currency;

    private RecyclerView offersRecyclerView;
    private OffersListAdapter offersAdapter;
    private OfferDetails offerDetailsView;
    private View mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_to_pay);
        setActionBarTitle(R.string.scan_to_pay);

        bottomBar = findViewById(R.id.bottom_bar);
        // Currency switching is turned off here; the bar shows the user's default currency first,
        // then refreshDeviceView replaces it with the device's currency.
        bottomBar.setAllowCurrencyChange(false);
        // All bottom bar callbacks are empty on this screen.
        bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {
            @Override
            public void onNewUserButtonClicked() {

            }

            @Override
            public void onSignInButtonClicked() {

            }

            @Override
            public void onWalletChange(String walletId) {

            }

            @Override
            public void onBottomBarOpenStatusChange(boolean isOpen) {

            }
        });

        // Shows the user's default currency until the device info arrives.
        if (AccountManager.getInstance().getUser() != null && AccountManager.getInstance().getUser().getDefaultCurrency() != null) {
            bottomBar.updateCurrency(AccountManager.getInstance().getUser().getDefaultCurrency());
        }

        // The helper gets forwarded permission results and gates BLE scanning on fine location in
        // startBleScan.
        permissionHelper = new PermissionHelper(this, null);

        paymentScroll = findViewById(R.id.payment_page);
        paymentScroll.setSmoothScrollingEnabled(true);

        offerSelectionPage = findViewById(R.id.offer_selection_page);

        deviceImage = findViewById(R.id.device_image);
        deviceName = findViewById(R.id.device_name);
        airArcView = findViewById(R.id.air_arc_badge);
        airArcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The badge opens ARC setup without auto-start; startPaymentFlow passes true
                // instead.
                openArcSetup(false);
            }
        });

        rewardStarsLayout = findViewById(R.id.reward_stars_layout);
        rewardProgressBar = findViewById(R.id.rw_progress_bar);
        starsEarnedView = findViewById(R.id.stars_earned);
        starsQualifierView = findViewById(R.id.stars_qualifier);
        starsToRewardView = findViewById(R.id.n_stars_to_reward);

        ImageView infoImage = findViewById(R.id.reward_info_icon);
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads rewards from deviceInfo, which is filled once fetchDeviceInfo succeeds.
                new RewardsDialog(ScanToPayActivity.this, deviceInfo.getRewards2Data(), false, false).show();
                FlurryManager.logEvent("EVENT_POS_REWARDS_INFO_TAPPED");
            }
        });

        actionButton = findViewById(R.id.action_btn);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });

        paymentDetailsBlock = findViewById(R.id.payment_details_block);
        paymentConfirmationBlock = findViewById(R.id.payment_confirmation_block);

        purchaseAmountField = findViewById(R.id.purchase_amount);
        // This activity watches both fields: onTextChanged reformats the focused field and
        // afterTextChanged recomputes totals.
        purchaseAmountField.addTextChangedListener(this);
        purchaseAmountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss, the text is normalised by parsing it to cents and formatting
                // again. On focus gain, the scroll waits 250 ms, then moves to the measured scroll
                // height minus the field's top.
                if (!hasFocus) purchaseAmountField.setText(Utils.formatValueToDollars(parseAmountToCents(purchaseAmountField.getText().toString()), currency));
                else paymentScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        paymentScroll.smoothScrollTo(0, paymentScroll.getMeasuredHeight() - purchaseAmountField.getTop());
                    }
                }, 250);
            }
        });

        tipEntryLayout = findViewById(R.id.tip_entry_layout);
        tipField = findViewById(R.id.tip);
        tipField.addTextChangedListener(this);
        tipField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus handling as the purchase field, applied to the tip.
                if (!hasFocus) tipField.setText(Utils.formatValueToDollars(parseAmountToCents(tipField.getText().toString()), currency));
                else paymentScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        paymentScroll.smoothScrollTo(0, paymentScroll.getMeasuredHeight() - tipField.getTop());
                    }
                }, 250);
            }
        });

        offerSelectionLayout = findViewById(R.id.offer_selection_layout);
        offerSelectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-page offer list; showOfferList does nothing when the device has
                // no offers.
                showOfferList();
            }
        });
        selectedOfferNameView = findViewById(R.id.selected_offer_name);
        offerRightArrowView = findViewById(R.id.offer_right_arrow);

        totalAmountView = findViewById(R.id.total_amount);

        successTitle = findViewById(R.id.order_success_title);
        orderTotalView = findViewById(R.id.order_total_confirmation);
        dateTimeView = findViewById(R.id.date_time_and_confirmation);
        chargedAmountView = findViewById(R.id.consumer_charged_amount_confirmation);
        circleAnimView = findViewById(R.id.calvanor_circle_to_animate);

        offersRecyclerView = findViewById(R.id.offers_recycler_view);
        offersRecyclerView.setHasFixedSize(true);
        offersRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        // Adapter taps go to handleOfferItemTap, which either clears the selection or opens the
        // details overlay for that position.
        offersAdapter = new OffersListAdapter(this, new OffersListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, boolean unselect) {
                handleOfferItemTap(position, unselect);
            }
        });
        offersRecyclerView.setAdapter(offersAdapter);
        offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Logs the campaigns shown only once scrolling settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) trackVisibleCampaigns();
            }
        });

        mask = findViewById(R.id.mask);
        // The empty listener makes the mask clickable, so taps on the dimmed area are consumed
        // instead of reaching the views beneath the overlay.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        offerDetailsView = findViewById(R.id.offer_details_view);
        offerDetailsView.useCloseIconForCancel();

        // Subscribes to FUNDS_UPDATE broadcasts through the base activity's receiver.
        registerReciever(Collections.singletonList("FUNDS_UPDATE"));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so the helper can finish any permission flow it started.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE:
                // Only the Google Pay request code is handled; this activity is passed as the
                // listener, so the result arrives in onGooglePayTokenRecieved.
                GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but handleIncomingIntent strips the extras after reading, so the
        // device is fetched once per launching intent.
        handleIncomingIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccountManager.getInstance().checkUserSuspension(ScanToPayActivity.this);
        // Listener registration and scanning happen on each resume because startBleScan refuses to
        // scan while the app is in the background.
        registerListenerAndScan();
        // Returning from ARC setup: the user is reloaded so the button label and enabled state
        // show whether verification finished.
        if (awaitingArcSetup) {
            awaitingArcSetup = false;
            showDefaultProgress();
            AccountManager.getInstance().reloadUserAndNotify(new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser user) {
                    updateActionButtonLabel();
                    refreshTotals();
                    dismissProgressDialog();
                }

                @Override
                public void onError(PRBaseResponse error) {
                    dismissProgressDialog();
                    int status = error.getStatusCode();
                    String errorMsg = error.getReason();
                    // Status mapping: -103 shows the internet-connection message, -101 or -1 shows
                    // server-unreachable, and any other status shows the server's reason text.
                    if (status == -103) {
                        errorMsg = getString(R.string.error_check_internet_connection);
                    } else if (status == -101 || status == -1) {
                        errorMsg = getString(R.string.server_unreachable);
                    }
                    new ErrorDialog(ScanToPayActivity.this, errorMsg, null).show();
                }
            });
        }
    }

    /**
     * Paired with removeInputWatchers around code that rewrites field text, so the watcher does
     * not react to its own edits.
     */
    private void addInputWatchers() {
        purchaseAmountField.addTextChangedListener(this);
        tipField.addTextChangedListener(this);
    }

    private void removeInputWatchers() {
        purchaseAmountField.removeTextChangedListener(this);
        tipField.removeTextChangedListener(this);
    }

    /**
     * Turns edited field text into formatted currency, shifting digits when isSingleClick is true.
     * Typing "4" after "$1.23" gives "1.234", whose three decimals pick multiplier 10, so 1.234 ×
     * 1000 = 1234 cents, shown as 12.34. Deleting back to "$1.2" leaves one decimal, so the
     * multiplier is 0.1 and 1.2 × 10 = 12 cents. Text that is not a plain decimal after the prefix
     * is stripped makes the BigDecimal constructor throw.
     */
    private String formatAmountText(String text, boolean isSingleClick) {
        if (text.startsWith("$")) text = text.substring(1);
        else if (text.startsWith("C$")) text = text.substring(2);

        // A lone digit becomes "0.00" plus the digit, so the first keystroke "5" reads 0.005 and,
        // as a single click, scales to 5 cents; a lone "." becomes 0.
        if (text.length() == 1) {
            if (text.equals(".")) text = "0.00";
            else text = "0.00" + text;
        }

        int decimalIndex = text.indexOf(".");
        BigDecimal amountInDollars = new BigDecimal(text);
        float multiplier = 1;

        if (isSingleClick) {
            // With no "." the index is -1 and substring(0) takes the whole text as "decimals".
            String decimals = text.substring(decimalIndex + 1);
            if (decimals.length() < 2) multiplier = 0.1f;
            else multiplier = 10f;
        }

        BigDecimal amountTouched = amountInDollars.multiply(new BigDecimal(multiplier * 100));
        // longValue truncates, so without the shift a value like 0.005 × 100 = 0.5 becomes 0
        // cents.
        long amountInCents = amountTouched.longValue();

        return Utils.formatValueToDollars(amountInCents, currency);
    }

    private String selectedOfferId() {
        return selectedOffer != null ? selectedOffer.getId() : null;
    }

    private boolean isTipDevice() {
        // Null-safe check; a missing device info or category counts as not a tip device.
        return deviceInfo != null && deviceInfo.getDeviceCategory() != null
                && "Tips".equals(deviceInfo.getDeviceCategory().getCategory());
    }

    private boolean isVendingDevice() {
        return deviceInfo != null && deviceInfo.getDeviceCategory() != null
                && "Vending".equals(deviceInfo.getDeviceCategory().getCategory());
    }

    private void reloadUserCurrency() {
        // Reloads the user, then re-applies this screen's currency to the bottom bar; reload
        // errors are ignored.
        AccountManager.getInstance().reloadUser(new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser prUser) {
                bottomBar.updateCurrency(currency);
            }

            @Override
            public void onError(PRBaseResponse error) {

            }
        });
    }

    /**
     * Reads both amounts from the field text at call time and sends them with the selected offer
     * id and ARC flag. On success the progress dialog stays up for another 1500 ms before the
     * confirmation is shown.
     */
    private void sendPayment(final boolean isArcVerified) {
        showProgressDialog(R.string.progress_please_wait, R.string.sending_payment);

        CalvaNorSDK.INSTANCE.getApiManager().sendPaymentToVirtualDevice(String.valueOf(deviceId),
                qrData,
                parseAmountToCents(purchaseAmountField.getText().toString()),
                parseAmountToCents(tipField.getText().toString()),
                selectedOfferId(),
                isArcVerified, new PRApiResultCallback<PRVirtualDeviceTransaction>() {
                    @Override
                    public void onResponse(final PRVirtualDeviceTransaction transaction) {
                        paymentScroll.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                showPaymentConfirmation(transaction);
                            }
                        }, 1500);
                        reloadUserCurrency();
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        dismissProgressDialog();
                        int status = error.getStatusCode();
                        int errorMsg = R.string.send_payment_failure;
                        // Status 203 maps to the low-balance text. Because errorMsg then differs
                        // from the default, that text wins over the server's reason; any other
                        // status uses the reason if there is one, else the generic failure text.
                        if (status ==  203) errorMsg = R.string.low_balance;

                        String message = TextUtils.isEmpty(error.getReason()) || (errorMsg != R.string.send_payment_failure) ? getString(errorMsg) : error.getReason();
                        showErrorMessage(message);
                    }
                });
    }

    private void formatAmountField(EditText field, boolean isSingleClick) {
        String currentValue = field.getText().toString();
        // Empty text is treated as "0", which then passes through the single-character branch of
        // formatAmountText.
        if (TextUtils.isEmpty(currentValue)) currentValue = "0";
        String formattedValue = formatAmountText(currentValue, isSingleClick);
        field.setText(formattedValue);
        // Moves the cursor to the end so the next typed digit is appended and shifts in from the
        // right.
        field.setSelection(formattedValue.length());
    }

    /**
     * Called by the Done button on the confirmation screen. With the offer page hidden,
     * onBackPressed defers to the base activity.
     */
    private void clearSelectedOffer() {
        selectedOffer = null;
        presetAmount = 0;
        onBackPressed();
    }

    /**
     * Returns the discount in cents for the selected offer on a subtotal. It is 0 when there is no
     * offer, the subtotal is not positive, or no offer in deviceInfo has a matching id. Percent
     * offers round up to 5 cents, and fixed offers are capped at the subtotal.
     */
    private long offerDiscount(long subTotalCents) {
        long discountCents = 0;

        if (selectedOffer != null && subTotalCents > 0) {
            String selectedOfferId = selectedOfferId();
            if (TextUtils.isEmpty(selectedOfferId)) return 0;

            for (PROffer offer : deviceInfo.getOffers()) {
                if (offer.getId().equals(selectedOfferId)) {
                    if (offer.getOfferPercent() > 0) {
                        // The cast truncates before rounding: 10% of 1234 cents is 123.4, so 123;
                        // 123 % 5 = 3, so 2 is added, giving 125.
                        discountCents = (long) (subTotalCents * offer.getOfferPercent() * 0.01);

                        // Round the discount up to a multiple of 5 cents
                        long modVal = discountCents % 5;
                        if (modVal != 0) modVal = 5 - modVal;

                        discountCents = discountCents + modVal;
                    } else {
                        discountCents = offer.getOfferAmount();
                        // A fixed 500-cent offer on a 300-cent purchase yields 300, so the
                        // discount never exceeds the purchase.
                        if (discountCents > subTotalCents) discountCents = subTotalCents;
                    }

                    break;
                }
            }
        }

        return discountCents;
    }

    /**
     * Computes purchase + tip − discount, with the discount based only on the purchase: 1000 + 200
     * − 100 = 1100 cents. As a side effect it enables the button for a positive purchase, or while
     * the label is the ARC setup text so setup can start with no amount.
     */
    private long updateTotal() {
        long purchaseAmountCents = parseAmountToCents(purchaseAmountField.getText().toString());
        actionButton.setEnabled(purchaseAmountCents > 0 || actionButton.getText().toString().equals(getString(R.string.status_arc_setup_now)));
        return purchaseAmountCents + parseAmountToCents(tipField.getText().toString()) - offerDiscount(purchaseAmountCents);
    }

    private void showOfferDetails() {
        // The mask goes up first so it sits under the details view and blocks the payment content.
        mask.setVisibility(View.VISIBLE);

        offerDetailsView.setVisibility(View.VISIBLE);
        offerDetailsView.findViewById(R.id.offer_details_container).setPadding(10, 10, 10, 10);
    }

    private void onOfferSelected(int selectedOfferIndex) {
        List<PROffer> offers = deviceInfo.getOffers();
        // Checks the index against the list size and against -1 before reading the offer.
        if (offers != null && selectedOfferIndex != -1 && selectedOfferIndex < offers.size()) {
            final PROffer offer = offers.get(selectedOfferIndex);

            if (offer != null) {
                // Offers that need UPC scans ask for confirmation first; cancelling clears the
                // adapter's highlighted selection, and OK selects the offer and returns to the
                // payment panel.
                if (offer.getConditions().getUpcCount() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CalvaNorAppCompatDialog);
                    alertDialogBuilder.setTitle(getString(R.string.title_upc_scan_required));
                    alertDialogBuilder.setMessage(getString(R.string.upc_scan_required))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            selectOfferAndReturn(offer);
                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            FlurryManager.logEvent("EVENT_OFFER_SELECTION_CANCELED");
                                            offersAdapter.unSelectOffer();
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alert = alertDialogBuilder.create();
                    // The dialog is only shown while the activity is not destroyed.
                    if (!isDestroyed()) alert.show();
                } else {
                    selectOfferAndReturn(offer);
                }
            }
        }
    }

    private void handleIncomingIntent() {
        Intent intent = getIntent();
        String qrDataStr = intent.getStringExtra(QRDATA);
        // Removing the extras edits the activity's own intent, so later onStart calls see -1 and
        // skip the fetch.
        long deviceId = intent.getLongExtra(DEVICE_ID, -1);
        if (deviceId > -1) fetchDeviceInfo(String.valueOf(deviceId), qrDataStr);
        intent.removeExtra(DEVICE_ID);
        intent.removeExtra(QRDATA);
    }

    /**
     * Binds the fetched device to the payment panel: image, rewards, amount fields, offer row and
     * action label. A tip device hides the tip, offer and total rows and uses the purchase field
     * for the tip. Otherwise the first offer whose shouldPreAuth is true is selected without
     * leaving the panel. Nothing happens while deviceInfo is null.
     */
    private void refreshDeviceView() {
        if (deviceInfo != null) {
            bottomBar.updateCurrency(deviceInfo.getCurrency());
            deviceName.setText(deviceInfo.getMachineName());

            // Crop the image into a round shape
            Picasso.with(this)
                    .load(TextUtils.isEmpty(deviceInfo.getThumbnailUrl()) ? null : deviceInfo.getThumbnailUrl())
                    .placeholder(R.drawable.calvanor_logo)
                    .resizeDimen(R.dimen.pos_image_size, R.dimen.pos_image_size)
                    .transform(new CropCircleTransformation())
                    .centerInside()
                    .into(deviceImage);

            bindRewards(deviceInfo.getRewards2Data(), false);

            if (presetAmount > 0) {
                // Preset amounts are formatted with a null currency rather than the device
                // currency.
                purchaseAmountField.setText(Utils.formatValueToDollars(presetAmount, null));
                purchaseAmountField.setEnabled(false);
            } else purchaseAmountField.setText("");

            tipField.setText("");

            if (isTipDevice()) {
                tipEntryLayout.setVisibility(View.GONE);
                offerSelectionLayout.setVisibility(View.GONE);
                totalAmountView.setVisibility(View.GONE);
                purchaseAmountField.setHint(R.string.tip);
                actionButton.setText(R.string.tip_action_btn_text);
            } else {
                tipEntryLayout.setVisibility(View.VISIBLE);
                selectedOfferNameView.setText("");
                if (deviceInfo.getOffers() != null && deviceInfo.getOffers().size() > 0) {
                    for (PROffer offer : deviceInfo.getOffers()) {
                        if (offer.shouldPreAuth()) {
                            selectedOffer = offer;
                            selectOffer(selectedOffer, true);
                            break;
                        }
                    }
                    // The hint reads "n offers" for more than one offer and the single-offer text
                    // for exactly one.
                    String offersHint = deviceInfo.getOffers().size() > 1 ?
                            getString(R.string.n_offers_available, deviceInfo.getOffers().size()) :
                            getString(R.string.one_offer_available);

                    selectedOfferNameView.setHint(offersHint);
                    offerRightArrowView.setVisibility(View.VISIBLE);
                    offerSelectionLayout.setVisibility(View.VISIBLE);
                } else {
                    offerSelectionLayout.setVisibility(View.GONE);
                }
                actionButton.setText(R.string.send_payment);
            }

            // Applied after the tip branch so vending devices never show the tip row, even when
            // they have offers.
            if (isVendingDevice()) tipEntryLayout.setVisibility(View.GONE);

            if (deviceInfo.isARCEnabled()) {
                airArcView.setVisibility(View.VISIBLE);
                // Runs after the send_payment label is set, so unverified users see the ARC setup
                // label instead.
                updateActionButtonLabel();
            } else {
                airArcView.setVisibility(View.GONE);
            }

            showPaymentPanel();
        }
    }

    private void registerListenerAndScan() {
        // The listener must be set before scanning so pre-connection and scan-stop callbacks reach
        // this activity.
        CalvaNorSDK.INSTANCE.setListener(this);
        startBleScan();
    }

    /**
     * Starts Bluetooth scanning.
     *
     * If the Bluetooth hardware is turned off this operation will NOT attempt to turn it on.
     *
     * Scanning can only occur while the app is in the foreground and has been granted
     * Location permissions by the user.
     *
     */
    private void startBleScan() {
        if (!BluetoothStateHandler.isBleEnabled()) return;

        // On Android 12 (API S) and above, a denied BLUETOOTH_SCAN permission stops the scan
        // silently; no request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) return;
        }

        if (!Helper.isAppInForeground(this)) return;
        // Scans only when the helper reports fine location granted; together with onScanStopped
        // restarting the scan, scanning repeats while all these checks pass.
        if (permissionHelper.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            CalvaNorSDK.INSTANCE.getDeviceManager().startScan();
        }
    }

    private void trackVisibleCampaigns() {
        // Passes the inclusive range of visible positions to the adapter; RecyclerView reports -1
        // for both when nothing is visible.
        LinearLayoutManager layoutManager = (LinearLayoutManager) offersRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            offersAdapter.trackCampaignsDisplayed(firstVisibleItem, lastVisibleItem);
        }
    }

    private void loadBroadcastAmount() {
        // Looks up the scanned device with the current id. Before a fetch succeeds the id is still
        // 0.
        PRDevice device = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
        if (device != null && device.getBroadcastAmount() > 0) {
            // Only a positive broadcast amount becomes the preset; 0 leaves the field editable.
            applyPresetAmount(device.getBroadcastAmount());
        }
    }

    private void refreshOfferSummary () {
        if (selectedOffer != null) {
            long offerDiscountCents = offerDiscount(parseAmountToCents(purchaseAmountField.getText().toString()));
            // The sign is "-" when both the offer amount and percent are non-negative, and "+"
            // otherwise. A 10% offer on 1234 cents shows "-" followed by 125 cents formatted in
            // the offer's currency.
            String discountAsCurrency = (selectedOffer.getOfferAmount() >= 0 && selectedOffer.getOfferPercent() >= 0) ? "-" : "+";
            discountAsCurrency += Utils.formatValueToDollars(offerDiscountCents, selectedOffer.getCurrency());
            selectedOfferNameView.setText(getString(R.string.selected_offer_amount_and_blurb, discountAsCurrency, selectedOffer.getBlurb()));
        } else selectedOfferNameView.setText("");
    }

    private void showOfferList() {
        if (deviceInfo != null && deviceInfo.getOffers() != null && deviceInfo.getOffers().size() > 0) {
            Utils.hideKeyboard(getApplicationContext(), offerSelectionPage);
            setActionBarTitle(R.string.select_an_offer);
            List<PROffer> offers = deviceInfo.getOffers();
            offerSelectionPage.setVisibility(View.VISIBLE);
            paymentScroll.setVisibility(View.GONE);
            // Passes the current selection id so the adapter can mark the selected offer in the
            // list.
            offersAdapter.updateData(offers, selectedOfferId());
            offerSelectionPage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
            paymentScroll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));

            FlurryManager.logEvent("EVENT_POS_OFFERS_SCREEN_SHOWN");
        }
    }

    private void onSendClicked() {
        // One button serves twice: while the details block is visible it starts payment, and on
        // the confirmation screen it acts as Done.
        if (paymentDetailsBlock.getVisibility() == View.VISIBLE) {
            startPaymentFlow();
        } else {
            clearSelectedOffer();
        }
    }

    private void applyPresetAmount(long presetAmount) {
        this.presetAmount = presetAmount;
        // Watchers are off while the text is set, so onTextChanged does not apply digit shifting.
        // formatAmountField with false uses multiplier 1: "12.34" × 100 = 1234 cents, the same
        // value.
        removeInputWatchers();
        purchaseAmountField.setText(Utils.formatValueToDollars(presetAmount, null));
        formatAmountField(purchaseAmountField, false);
        purchaseAmountField.setEnabled(false);
        addInputWatchers();
        refreshTotals();
    }

    private void showErrorMessage(String errorMessage) {
        showErrorDialog(errorMessage, null);
    }

    private void showPaymentConfirmation(PRVirtualDeviceTransaction transaction) {
        // Without a confirmation code nothing is shown, and the progress dialog has already been
        // dismissed by the caller.
        if (transaction != null && transaction.getConfirmationCode() != null) {
            reloadUserCurrency();

            long orderTotal = transaction.getTransactionAmount();
            long chargedAmount = transaction.getTransactionUserAmount();
            String confirmationCode = transaction.getConfirmationCode();

            // Rebinds rewards with payNow true so the stars earned by this transaction are shown.
            bindRewards(transaction.getReward2Data(), true);

            circleAnimView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fade_out_repeat_infinite));

            successTitle.setText(isTipDevice() ? R.string.tip : R.string.order_total);
            orderTotalView.setText(Utils.formatValueToDollars(orderTotal,deviceInfo.getCurrency()));
            // The creation time is converted from epoch seconds with the pattern shown, alongside
            // the confirmation code.
            dateTimeView.setText(getString(R.string.date_time_and_confirmation,
                    Utils.epochSecs2DateString(transaction.getCreated(), "MMM dd,hh:mma"),
                    confirmationCode)
            );
            chargedAmountView.setText(getString(R.string.you_paid,
                    Utils.formatValueToDollars(chargedAmount, deviceInfo.getCurrency()))
            );
            actionButton.setText(R.string.done);
            actionButton.setEnabled(true);
            setConfirmationMode(true);
        }
    }

    /**
     * Switches between the details and confirmation blocks with titles and analytics. The details
     * branch starts the timed event that startPaymentFlow ends.
     */
    private void setConfirmationMode(boolean isConfirmation) {
        if (isConfirmation) {
            setActionBarTitle(R.string.payment_confirmation);
            paymentDetailsBlock.setVisibility(View.GONE);
            paymentConfirmationBlock.setVisibility(View.VISIBLE);
            FlurryManager.logEvent("EVENT_POS_DETAILS_PAYMENT_SENT");
            paymentDetailsBlock.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            paymentConfirmationBlock.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
        } else {
            setActionBarTitle(R.string.payment_details);
            paymentDetailsBlock.setVisibility(View.VISIBLE);
            paymentConfirmationBlock.setVisibility(View.GONE);
            FlurryManager.logEvent("EVENT_POS_DETAILS_SCREEN_SHOWN");
            FlurryManager.logEvent("EVENT_POS_DETAILS_TIME_SPENT", null, true);
        }
    }

    private void showPaymentPanel() {
        refreshTotals();
        setConfirmationMode(false);
        // Visibility is read before the offer page is hidden, to pick the slide direction.
        boolean showPaymentPanelFromOffersPanel = offerSelectionPage.getVisibility() == View.VISIBLE;
        paymentScroll.setVisibility(View.VISIBLE);
        offerSelectionPage.setVisibility(View.GONE);

        if (showPaymentPanelFromOffersPanel) {
            paymentScroll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            offerSelectionPage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        } else {
            paymentScroll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
        }
    }

    private void refreshTotals() {
        // Guarded so that watcher calls made before device info arrives do nothing.
        if (deviceInfo != null) {
            long orderTotalCents = updateTotal();
            totalAmountView.setText(getString(R.string.total_amount_colon_s, Utils.formatValueToDollars(orderTotalCents, deviceInfo.getCurrency())));
            refreshOfferSummary();
        }
    }

    private void fetchDeviceInfo(String deviceId, String qrData) {
        this.qrData = qrData;
        showProgressDialog(R.string.progress_please_wait, R.string.fetching_details);
        // On success, the device id and currency come from the returned device info. A positive
        // server amount becomes the preset and blocks broadcast updates; otherwise any broadcast
        // amount is tried. refreshDeviceView runs last.
        CalvaNorSDK.INSTANCE.getApiManager().fetchVirtualDeviceInfo(deviceId, qrData, new PRApiResultCallback<PRVirtualDeviceInfo>() {
            @Override
            public void onResponse(PRVirtualDeviceInfo virtualDeviceInfo) {
                dismissProgressDialog();
                deviceInfo = virtualDeviceInfo.getDeviceInfo();
                if (deviceInfo != null) {
                    ScanToPayActivity.this.deviceId = Long.valueOf(deviceInfo.getId());
                    ScanToPayActivity.this.currency = virtualDeviceInfo.getDeviceInfo().getCurrency();
                }
                serverAmountSet = virtualDeviceInfo.getAmount() > 0;
                if (virtualDeviceInfo.getAmount() > 0) applyPresetAmount(virtualDeviceInfo.getAmount());
                else loadBroadcastAmount();
                refreshDeviceView();
            }

            @Override
            public void onError(PRBaseResponse error) {
                dismissProgressDialog();
                int errorMsg = R.string.qrdata_fetch_error;
                // Status 103 maps to the sign-in message; otherwise the server reason is used if
                // present, else the generic fetch error. Dismissing the dialog finishes the
                // activity.
                if (error.getStatusCode() == 103) errorMsg = R.string.signin_or_signup_to_pay;
                String message = (TextUtils.isEmpty(error.getReason()) || (errorMsg != R.string.qrdata_fetch_error)) ? getString(errorMsg) : error.getReason();
                showErrorDialog(message, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String dialogId) {
                        finish();
                    }
                });
            }
        });
    }

    private void handleOfferItemTap(int position, boolean unselect) {
        // Unselecting clears the adapter highlight, the field and the summary text. Selecting does
        // not select the offer yet; it opens the details overlay.
        if (unselect) {
            offersAdapter.unSelectOffer();
            selectedOffer = null;
            selectedOfferNameView.setText("");
            FlurryManager.logEvent("EVENT_OFFER_UNSELECTED");
        } else {
            List<PROffer> currentOfferLst = deviceInfo.getOffers();
            if (currentOfferLst != null && currentOfferLst.size() > position) {
                // Loyalty points count as disabled when the device has no loyalty config.
                boolean isLoyaltyPointsEnabled = deviceInfo.getLoyaltyPointsConfig() != null ? deviceInfo.getLoyaltyPointsConfig().isLoyaltyPointsProgramEnabled() : false;
                offerDetailsView.setValues(this, currentOfferLst.get(position), position, isLoyaltyPointsEnabled);
                showOfferDetails();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the offer list is open, back returns to the payment panel instead of leaving.
        if (offerSelectionPage.getVisibility() == View.VISIBLE) showPaymentPanel();
        else super.onBackPressed();
    }

    private void selectOfferAndReturn(PROffer offer) {
        selectOffer(offer, false);
    }

    /**
     * Records the offer, refreshes its summary and logs the selection. It tracks "Offer
     * Authorized" only for signed-in users whose offer has a valid campaign. skipBack true keeps
     * the current page, which the pre-auth path in refreshDeviceView uses.
     */
    private void selectOffer(PROffer offer, boolean skipBack) {
        if (offer != null) {
            selectedOffer = offer;
            refreshOfferSummary();
            FlurryManager.logEvent("EVENT_OFFER_SELECTED");
            FlurryManager.logEvent("EVENT_POS_OFFER_SELECTED");
            PRCampaign campaign = offer.getCampaign();
            if (AccountManager.getInstance().hasAuthCredentials() && campaign != null && campaign.isValid()) {
                CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(new PREventTrackingData("Offer", "Offer Authorized", campaign)),null);
            }
            if (!skipBack) onBackPressed();
        }
    }

    /**
     * Returns 0 for null, empty or prefix-only text. Non-numeric remaining text makes
     * Double.valueOf throw.
     */
    private long parseAmountToCents(String amount) {
        long amountInCents = 0;
        if (!TextUtils.isEmpty(amount)) {
            if (amount.startsWith("$")) amount = amount.substring(1);
            else if (amount.startsWith("C$")) amount = amount.substring(2);
            if (amount.startsWith(".")) amount = "0" + amount;

            if (!TextUtils.isEmpty(amount)) {
                Double result = Double.valueOf(amount);
                result = result * 1000;
                result = result / 10; // Convert to cents
                // Rounds to the nearest cent. Example: "1.23" → 1230.0 → 123.0 → 123 cents; ".5" →
                // "0.5" → 50 cents.
                amountInCents = Math.round(result);
            }
        }
        return amountInCents;
    }

    /**
     * Hides the rewards row when there is no reward data. Otherwise the progress bar's max is the
     * qualifier count and it animates from 0 to the stars earned over 1000 ms.
     */
    private void bindRewards(PRReward rewardData, boolean payNow) {
        if (rewardData != null) {
            rewardStarsLayout.setVisibility(View.VISIBLE);

            starsEarnedView.setText(
                    getString(R.string.int_placeholder, rewardData.getStarsEarned())
            );

            starsQualifierView.setText(
                    getString(R.string.qualifer_with_slash, rewardData.getQualifierCount())
            );

            rewardProgressBar.setMax(rewardData.getQualifierCount());
            ProgressBarAnimation anim = new ProgressBarAnimation(rewardProgressBar, 0, rewardData.getStarsEarned());
            anim.setDuration(1000);
            rewardProgressBar.startAnimation(anim);

            // After a payment that earned stars, the earned count is shown; otherwise the text
            // shows stars still needed.
            if (payNow && rewardData.getTransactionStarsEarned() > 0) {
                if (rewardData.getTransactionStarsEarned() > 1) {
                    starsToRewardView.setText(
                            getString(R.string.earned_n_stars, rewardData.getTransactionStarsEarned())
                    );
                } else {
                    starsToRewardView.setText(R.string.earned_1_star);
                }
            } else {
                // Qualifier 10 and 7 earned gives 3 to go; a value of 1 or less, including 0 or
                // negative, shows the single-star text.
                int starsToReward = rewardData.getQualifierCount() - rewardData.getStarsEarned();
                if (starsToReward > 1) {
                    starsToRewardView.setText(
                            getString(R.string.n_stars_until_next_reward, starsToReward)
                    );
                } else {
                    starsToRewardView.setText(R.string.one_star_until_next_reward);
                }
            }
        } else {
            rewardStarsLayout.setVisibility(View.GONE);
        }
    }

    private void updateActionButtonLabel() {
        PRUser user = AccountManager.getInstance().getUser();
        // A missing user counts as verified, so the label stays send_payment; updateTotal checks
        // for the ARC setup label to keep the button enabled.
        if (user == null || user.isArcVerified()) actionButton.setText(R.string.send_payment);
        else actionButton.setText(R.string.status_arc_setup_now);
    }

    /**
     * Ends the details timed event, then routes payment. On ARC devices, an unverified user goes
     * to ARC setup with auto-start. Otherwise enabled biometrics must succeed before
     * sendPayment(true); failure or cancel does nothing. Without biometrics an alert is shown.
     * Other devices send at once with false.
     */
    private void startPaymentFlow() {
        Utils.hideKeyboard(getApplicationContext(), paymentScroll);
        FlurryManager.endTimedEvent("EVENT_POS_DETAILS_TIME_SPENT", null);
        if (deviceInfo.isARCEnabled()) {
            PRUser user = AccountManager.getInstance().getUser();
            if (user != null && !user.isArcVerified()) openArcSetup(true);
            else if (BiometricUtils.isTouchEnabled(getApplicationContext())) authenticateBiometric("Age Restricted Purchase", "Please present your biometrics to authorize this transaction.", new BiometricCallbackImpl.BiometricAuthenticationResult() {
                @Override
                public void onSuccess() {
                    sendPayment(true);
                }

                @Override
                public void onFailed() {
                    // Not implemented
                }

                @Override
                public void onCancelled() {
                    // Not implemented
                }
            });
            else new com.calvanor.calvanor.dialogs.AlertDialog(this, "Biometrics are required to complete this transaction. Please check permissions and try again.", "Biometric Verification").show();
        } else sendPayment(false);
    }

    /**
     * Only one prompt exists at a time: any earlier manager's dialog is dismissed before a new one
     * is built and started.
     */
    private void authenticateBiometric(String title, String message, BiometricCallbackImpl.BiometricAuthenticationResult biometricAuthenticationResult) {
        if (biometricManager != null) {
            biometricManager.dismissDialog();
            biometricManager = null;
        }
        Utils.getSharedPrefString(getApplicationContext(), "payr_last_logged_email");
        biometricManager = new BiometricManager.BiometricBuilder(ScanToPayActivity.this).setTitle(getString(R.string.biometric_title)).setSubtitle(title).setDescription(message).setNegativeButtonText(getString(R.string.cancel)).build();
        biometricManager.authenticate(new BiometricCallbackImpl(biometricAuthenticationResult));
    }

    private void openArcSetup(boolean autoSetup) {
        // The flag makes the next onResume reload the user, since setup finishes in the other
        // activity.
        awaitingArcSetup = true;
        Intent arcSetupIntent = new Intent(ScanToPayActivity.this, ArcSetupActivity.class);
        arcSetupIntent.putExtra("autoStartSetup", autoSetup);
        startActivity(arcSetupIntent);
    }

    private void showErrorDialog(String message, CalvaNorDialog.CalvaNorDialogListener paramListener) {
        new ErrorDialog(this, getString(R.string.dialog_title_error), message, paramListener).show();
    }

    // MARK -- SDK Listeners

    @Override
    public Location getDeviceLocation() {
        // The SDK pulls location, auth token and wallet through these three getters; each one
        // delegates to AccountManager.
        return AccountManager.getInstance().getIdentifiedLocation();
    }

    @Override
    public String getCalvaNorAuthToken() {
        return AccountManager.getInstance().getCalvaNorAuthToken();
    }

    @Override
    public String getWalletId() {
        return AccountManager.getInstance().getWalletForSession();
    }

    @Override
    public void onPreConnectionNotification(long deviceId, PRPreConnectionState preConnectionState) {
        // Applies only to the device on screen, only for broadcast-amount updates, and never once
        // the server has supplied an amount.
        if (!serverAmountSet && ScanToPayActivity.this.deviceId == deviceId && PRPreConnectionState.BROADCAST_AMOUNT_UPDATED.equals(preConnectionState)) {
            loadBroadcastAmount();
        }
    }

    @Override
    public void onScanStopped(PRScanStopReason prScanStopReason, List<PRDevice> foundDevices) {
        // Restarts scanning whenever it stops, subject to the checks in startBleScan.
        startBleScan();
    }

    /**
     * The remaining SDK callbacks have no effect on this screen.
     */
    @Override
    public void onConnectionNotification(long deviceId, PRConnectionEvent connectionEvent) {

    }

    @Override
    public void onServiceProgress(long deviceId, PRServiceType serviceType, int position, int totalItemCount) {

    }

    @Override
    public void onTransactionUploaded(long deviceId, String transactionId, String transactionConfirmationCode, boolean success) {

    }

    @Override
    public void onDeviceInfoUpdate(long deviceId) {

    }

    @Override
    public void onAllTransactionsUploaded(long deviceId) {

    }

    @Override
    public void onError(PRBaseResponse error) {

    }

    @Override
    public void onServiceError(long deviceId, PRServiceError errorType, String message) {

    }

    @Override
    public void onWiFiConfigAck(long deviceId) {

    }

    @Override
    public void onLaundryConfigAck(long deviceId) {
    }

    @Override
    public void onBKConnectUpdated(String tenantPayloadVersion, String message) {

    }

    // GooglePay Listener

    @Override
    public void onGooglePayTokenRecieved(String token, int fundingAmount, int rewardsPointsApplied, JSONObject paymentObject) {
        // Hands the token to the bottom bar, which performs the funding.
        dismissProgressDialog();
        bottomBar.fundUsingGooglePlay(token, fundingAmount, paymentObject);
    }

    // TextWatcher Listener

    @Override
    public void afterTextChanged(Editable s) {
        // Also runs after programmatic text changes made while the watchers are attached.
        refreshTotals();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips edits that leave the changed length the same. A single click means the edit
        // touched at most the last character: typing "4" after "$1.23" gives length 6 and start 5.
        // Deleting the last "3" gives length 4 and start 4. Both count as single clicks.
        if (before != count) {
            removeInputWatchers(); // Prevent getting stuck in a recursive loop
            boolean isSingleClick = (s.length() - start) > 1 ? false : true;
            // Only the focused field is reformatted, so text set while a field lacks focus is left
            // as is.
            if (purchaseAmountField.isFocused()) formatAmountField(purchaseAmountField, isSingleClick);
            if (tipField.isFocused()) formatAmountField(tipField, isSingleClick);
            refreshTotals();
            addInputWatchers();
        }
    }

    @Override
    public void selectedOfferAtPosition(int position) {
        // Marks the adapter row and applies the selection, which may first show the UPC dialog,
        // then closes the overlay without waiting for it.
        offersAdapter.selectedOffer(position);
        onOfferSelected(position);
        closeOfferDetails(true);
    }

    @Override
    public void closeOfferDetails(boolean selectedOffer) {
        // The flag is not used; the overlay and mask close either way.
        mask.setVisibility(View.GONE);
        offerDetailsView.setVisibility(View.GONE);
    }

}
