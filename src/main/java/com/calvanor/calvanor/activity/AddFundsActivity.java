/*
 * Lets a signed-in user add money to a wallet balance in one currency by a stored card, a newly
 * added card, a Masterpass card or Google Pay. The chosen currency is held in fundingCurrency.
 * refreshControls redraws the balance, the amount and the visible payment panels from that
 * currency and from the user held by AccountManager. Each funding path gathers a pin, zip or token
 * through a dialog, then calls AccountManager.fundAccount with a FundAccountListener. That
 * listener records the funding method, broadcasts the new balance and usually finishes the screen.
 * Masterpass funding has two steps: a browser tab opens the lightbox, and a card id later arrives
 * in intent extras that onResume dispatches.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.CurrencyDialogFragment;
import com.calvanor.calvanor.dialogs.CurrencyEntryDialog;
import com.calvanor.calvanor.dialogs.CustomerSupportDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.CalvanorSecurityInfoDialog;
import com.calvanor.calvanor.dialogs.PinEntryDialog;
import com.calvanor.calvanor.dialogs.RemoveCardDialog;
import com.calvanor.calvanor.dialogs.ResetPinHandler;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRLightBoxResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRCardInfo;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

/**
 * Funding activity where user funds their account.
 * <p>
 * Depending on card state (cc on file or not) and device (supports google pay or not)
 * the right screen is displayed to user.
 * Also supports Masterpass Lightbox flow
 * </p>
 */

public class AddFundsActivity extends CalvaNorBaseActivity implements GooglePayManager.GooglePayListener {

    /**
     * Bound in onCreate and refreshed by refreshControls; balanceTextView and
     * addFundsAmountTextView are always formatted in the current fundingCurrency.
     */
    private TextView balanceTextView;
    private ImageView walletImageView;
    private TextView addFundsAmountTextView;
    /**
     * Shown only while isGooglePaySupported holds. checkForGooglePay hides it as INVISIBLE and
     * refreshControls hides it as GONE.
     */
    private FrameLayout googlePayLayout;
    private RelativeLayout googlePayButton;
    /**
     * When a user is signed in, refreshControls shows either this add-card panel or
     * storedCardLayout, never both.
     */
    private LinearLayout addCardAndPayLayout;
    /**
     * Swapped against storedMasterPassLayout: the button shows while the user has no Masterpass
     * card in the current currency.
     */
    private ImageView addCardAndPayWithMasterPass;

    private ImageView cardImage;
    private TextView last4Digits;
    private TextView editCardLink;
    private RelativeLayout storedCardLayout;
    private RelativeLayout storedMasterPassLayout;
    private TextView masterPassLast4;


    // Data
    private PRCurrency fundingCurrency;
    /**
     * Holds the pin dialog most recently built by the stored-card or stored-Masterpass path.
     * FundAccountListener.onError and updateAutoReloadSettings read its toggle state after it has
     * closed.
     */
    private PinEntryDialog pinEntryDialog;
    /**
     * Copied from the launching intent on every resume, then forwarded to AddCardActivity and to
     * the funds-updated broadcast.
     */
    private String sourceActivity;
    /**
     * Read from the "uiTrigger" extra in onResume; launchAddCardActivity passes it on only when it
     * is non-empty.
     */
    private String uiTrigger;

    /**
     * Set when the auto-reload toggle is flipped in the stored-card pin dialog.
     * updateAutoReloadSettings clears it as soon as it sends the change.
     */
    private boolean updateUserforAutoReload;
    /**
     * True only while the zip-warning success dialog must stay on screen. While it is true, a
     * FUNDS_UPDATE_INDICATION broadcast does not finish this activity. Each new
     * FundAccountListener resets it to false.
     */
    private boolean showingWarningDialog;

    /**
     * onResume compares the value of the Intent.EXTRA_INTENT extra with this and the two actions
     * below. This one saves the returned Masterpass card after a pin and then funds with it.
     */
    public static final String INTENT_ACTION_MP_ADD_CARD_AND_FUND = "INTENT_ACTION_MP_ADD_CARD_AND_FUND";

    /**
     * INTENT_ACTION_MP_FUND funds at once with the card token and no pin;
     * INTENT_ACTION_MP_DELETE_CARD removes the stored Masterpass card.
     */
    public static final String INTENT_ACTION_MP_FUND = "INTENT_ACTION_MP_FUND";
    public static final String INTENT_ACTION_MP_DELETE_CARD = "INTENT_ACTION_MP_DELETE_CARD";
    /**
     * Extra keys read in onResume alongside the Masterpass actions: card token, access token, last
     * four digits and currency index.
     */
    public static final String INTENT_PARAM_MP_CARD_ID = "INTENT_PARAM_MP_CARD_ID";
    public static final String INTENT_PARAM_MP_ACCESS_TOKEN = "INTENT_PARAM_MP_ACCESS_TOKEN";
    public static final String INTENT_PARAM_MP_LAST_FOUR = "INTENT_PARAM_MP_LAST_FOUR";
    /**
     * Read with a default of -1 and compared against fundingCurrency.index() to decide whether to
     * switch currency before funding.
     */
    public static final String INTENT_PARAM_MP_CURRENCY_INDEX = "INTENT_PARAM_MP_CURRENCY_INDEX";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the launching intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes
        // before its layout is set. The return is required because no view below would be bound.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_funds);

        setActionBarTitle(R.string.title_activity_reload_account);

        // Must run before checkForGooglePay and refreshControls, which both read fundingCurrency.
        setFundingCurrency();

        balanceTextView = findViewById(R.id.balance_text_view);
        walletImageView = findViewById(R.id.wallet_image_view);

        findViewById(R.id.wallet_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is cancelable here because the screen already has a currency; compare
                // the non-cancelable call at the end of onCreate.
                handleCurrencySelection(true);
            }
        });

        addFundsAmountTextView = findViewById(R.id.add_funds_amount_text_view);
        LinearLayout addFundsLayout = findViewById(R.id.add_funds_layout);
        addFundsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeAddFundsAmount();
            }
        });

        googlePayLayout = findViewById(R.id.google_pay_layout);
        googlePayButton = findViewById(R.id.googlepay_button);
        googlePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is read when the button is tapped, so an edit made in the amount
                // dialog is used. The payment result returns through onActivityResult.
                GooglePayManager.getInstance().startPayment(AddFundsActivity.this, fundingCurrency, AccountManager.getInstance().getFundingAmount());
            }
        });

        // The first visibility decision for Google Pay; refreshControls reapplies the same test
        // below.
        checkForGooglePay();
        addCardAndPayLayout = findViewById(R.id.add_card_and_pay_layout);
        addCardAndPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pin must be set through ResetPinHandler before AddCardActivity opens.
                // Canceling does nothing, and doCreatePinDialog skips everything while no currency
                // is chosen.
                doCreatePinDialog(new ResetPinHandler.ResetPinListener() {
                    @Override
                    public void onResetPinSuccess(String pin) {
                        launchAddCardActivity();
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
            }
        });

        addCardAndPayWithMasterPass = findViewById(R.id.add_card_and_pay_with_masterpass);
        addCardAndPayWithMasterPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryManager.logEvent("MASTERPASS_NO_CARD_FUNDING");
                // No pin is asked before the lightbox opens. onResume asks for one when an
                // add-card-and-fund action arrives with a card id.
                openMasterPassLightBox();
            }
        });

        storedMasterPassLayout = findViewById(R.id.stored_masterpass_layout);
        LinearLayout reloadMasterPassLayout = findViewById(R.id.masterpass_last_4_digits_layout);
        reloadMasterPassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryManager.logEvent("MASTERPASS_STORED_CARD_FUNDING");
                // Funding with the saved Masterpass card goes through a pin dialog; see
                // handleStoredMasterPassFunding.
                handleStoredMasterPassFunding();
            }
        });

        masterPassLast4 = findViewById(R.id.masterpass_last_4_digits);
        ImageView removeMasterPassCard = findViewById(R.id.remove_masterpass_card);
        removeMasterPassCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true removes the Masterpass card; the stored-card remove icon below passes
                // false.
                promptDialogToRemoveCard(true);
            }
        });

        storedCardLayout = findViewById(R.id.stored_card_layout);
        LinearLayout reloadLayout = findViewById(R.id.stored_card_reload_btn_layout);
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFundAccountUsingStoredCard();
            }
        });

        last4Digits = findViewById(R.id.last_4_digits);
        cardImage = findViewById(R.id.card_image_view);

        editCardLink = findViewById(R.id.edit_card_link);
        editCardLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits the zip or postal code of the stored card after the pin is entered.
                showUpdateZipDialog();
            }
        });

        final ImageView removeCard = findViewById(R.id.remove_card_image_view);
        removeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                promptDialogToRemoveCard(false);
            }
        });

        TextView securityInfoTextView = findViewById(R.id.security_info);
        securityInfoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a CONTINUE result opens the security page; every other result simply closes
                // the dialog.
                new CalvanorSecurityInfoDialog(AddFundsActivity.this, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                        if (result == CalvaNorDialog.Result.CONTINUE) {
                            launchSecurityWebPage();
                        }
                    }
                }).show();
            }
        });

        // First draw. If no currency could be resolved, a non-cancelable picker follows, and
        // closing it without a choice leaves the screen through onBackPressed.
        refreshControls();
        if (fundingCurrency == null) {
            handleCurrencySelection(false);
        }

        // Both actions are handled in onBroadCastReceived: the first may finish the screen and the
        // second rewrites the amount label.
        registerReciever(Arrays.asList("FUNDS_UPDATE_INDICATION", "ADD_FUNDS_AMOUNT_CHANGED"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {

        super.onStart();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Redraws on every return to the screen, so a card saved in AddCardActivity shows up at
        // once.
        refreshControls();

        Intent intent = getIntent();

        // The Masterpass action travels as a string in the EXTRA_INTENT extra, not as the intent's
        // own action.
        String action = intent.getStringExtra(Intent.EXTRA_INTENT);
        if (action != null) {
            if (action.equals(INTENT_ACTION_MP_ADD_CARD_AND_FUND) || action.equals(INTENT_ACTION_MP_FUND)) {
                final String cardId = intent.getStringExtra(INTENT_PARAM_MP_CARD_ID);
                final String accessToken = intent.getStringExtra(INTENT_PARAM_MP_ACCESS_TOKEN);
                final String lastFour = intent.getStringExtra(INTENT_PARAM_MP_LAST_FOUR);
                // Only INTENT_ACTION_MP_FUND funds straight away with the token. The add-card
                // action first saves the card under a pin.
                final boolean fundNow = action.equals(INTENT_ACTION_MP_FUND);
                final int currencyIndex = intent.getIntExtra(INTENT_PARAM_MP_CURRENCY_INDEX, -1);
                // If the screen shows one currency but the extra carries another index,
                // fundingCurrency switches to that index. The screen is redrawn before funding, so
                // the listener and the balance use the new currency.
                if (fundingCurrency == null || (fundingCurrency.index() != currencyIndex)) {
                    fundingCurrency = PRCurrency.createWithIndex(currencyIndex);
                    refreshControls();
                }
                // Without a card id nothing is funded or saved, but the extra is still cleared
                // below.
                if (!TextUtils.isEmpty(cardId)) {
                    if (fundNow) {
                        // With a null pin and a card token, fundUsingMasterPass takes its token
                        // branch.
                        fundUsingMasterPass(cardId, accessToken, null);
                    } else {
                        doCreatePinDialog(new ResetPinHandler.ResetPinListener() {
                            @Override
                            public void onResetPinSuccess(String pin) {
                                addCardAndFundUsingMasterPass(cardId, accessToken, lastFour, pin);
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                    }
                }

            } else if (action.equals(INTENT_ACTION_MP_DELETE_CARD)) {
                removeCard(true);
            }
            // The action is overwritten with an empty string so that a later resume on the same
            // intent does not run it again. An empty string matches none of the three actions.
            intent.putExtra(Intent.EXTRA_INTENT, "");
        }

        // Read after the Masterpass dispatch. The pin callback that opens AddCardActivity runs
        // later, so it still sees these values.
        uiTrigger = intent.getStringExtra("uiTrigger");

        sourceActivity = intent.getStringExtra("FUNDING_SOURCE_ACTIVITY");

        // Checked on every resume, so a suspension is noticed even when the screen is reopened
        // from the back stack.
        AccountManager.getInstance().checkUserSuspension(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {

        super.onStop();

    }

    /**
     * Shows Google Pay only when it is ready and the funding currency is USD or CAD.
     */
    private void checkForGooglePay() {

        googlePayLayout.setVisibility(isGooglePaySupported() ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Resolves the currency in this order: the current machine's currency, then the user's default
     * currency, then the index the user last picked. That index is stored per user id, with -1
     * when absent. fundingCurrency stays null when there is no machine currency and no user.
     */
    private void setFundingCurrency() {

        PRCurrency currency = AccountManager.getInstance().getMachineCurrency();
        if (currency == null) {
            PRUser user = AccountManager.getInstance().getUser();
            if (user != null) {
                //get user's default currency
                if (user.getDefaultCurrency() != null) {
                    currency = user.getDefaultCurrency();
                } else {
                    int selectedIndex = Utils.getSharedPrefInt(getApplicationContext(), "USER_SELECTED_CURRENCY_" + user.getId(), -1);
                    currency = PRCurrency.createWithIndex(selectedIndex);
                }
            }
        }
        fundingCurrency = currency;
    }

    /**
     * Refresh controls depending on state of the card. If it is either new card or stored card
     */

    public void refreshControls() {

        // Update the wallet icon
        if (fundingCurrency != null) {
            // Currencies other than USD, CAD and JPY keep whichever wallet icon was last set,
            // because the switch has no default.
            switch (fundingCurrency) {
                case USD:
                    walletImageView.setImageResource(R.drawable.icon_wallet_us_gray);
                    break;
                case CAD:
                    walletImageView.setImageResource(R.drawable.icon_wallet_ca_gray);
                    break;
                case JPY:
                    walletImageView.setImageResource(R.drawable.icon_wallet_white);
                    break;
            }

        } else {
            walletImageView.setImageResource(R.drawable.icon_wallet_white);
        }

        // With no signed-in user, only the wallet icon and the Google Pay panel are updated.
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            // The balance and the pending funding amount are both formatted in fundingCurrency.
            long balance = user.getBalance(fundingCurrency);
            balanceTextView.setText(Utils.formatValueToDollars(balance, fundingCurrency));
            addFundsAmountTextView.setText(Utils.formatValueToDollars(AccountManager.getInstance().getFundingAmount(), fundingCurrency));

            //Show stored MasterPass
            PRCard masterPassCard = user.getMasterPassCard(fundingCurrency);
            // Exactly one of the "add with Masterpass" button and the stored Masterpass row is
            // visible for the current currency.
            if (masterPassCard != null) {
                masterPassLast4.setText(masterPassCard.getLastFour());
                addCardAndPayWithMasterPass.setVisibility(View.GONE);
                storedMasterPassLayout.setVisibility(View.VISIBLE);
            } else {
                addCardAndPayWithMasterPass.setVisibility(View.VISIBLE);
                storedMasterPassLayout.setVisibility(View.GONE);
            }

            // Show stored card; the edit link is only shown when the card has a source
            PRCard storedCard = user.getStoredCard(fundingCurrency);
            if (storedCard != null) {
                boolean isEditCardLinkHidden = TextUtils.isEmpty(storedCard.getSource());
                editCardLink.setVisibility(isEditCardLinkHidden ? View.GONE : View.VISIBLE);
                last4Digits.setText(storedCard.getLastFour());
                // The card logo comes from the card type string through Utils.getResIdForCardType.
                cardImage.setImageResource(Utils.getResIdForCardType(storedCard.getCardType()));
                storedCardLayout.setVisibility(View.VISIBLE);
                // A stored card replaces the add-card panel, so adding a second card in the same
                // currency is not offered here.
                addCardAndPayLayout.setVisibility(View.GONE);
            } else {
                storedCardLayout.setVisibility(View.GONE);
                addCardAndPayLayout.setVisibility(View.VISIBLE);
            }
        }

        googlePayLayout.setVisibility(isGooglePaySupported() ? View.VISIBLE : View.GONE);
    }

    /**
     * Codes passed in this class: 0 stored card, 1 Google Pay, 2 Masterpass with a pin. Masterpass
     * token funding passes -1, which fails the check, so neither the preference nor the broadcast
     * changes.
     */
    private void saveFundingMethodUsed(int fundingMethodSharedPrefSelected) {

        if (fundingMethodSharedPrefSelected > -1) {
            Utils.setSharedPrefInt(getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", fundingMethodSharedPrefSelected);
            LocalBroadCastHelper.sendLocalBroadcastPaymentMethodChanged(AddFundsActivity.this, fundingMethodSharedPrefSelected);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow takes the same path as the back button, including the result set
        // there.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {

        // RESULT_OK with charge_success "YES" is returned whatever happened on this screen. finish
        // and a right-slide transition follow the super call.
        super.onBackPressed();

        Intent intent = new Intent();
        intent.putExtra("charge_success", "YES");
        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivity(Intent intent) {

        // Every one-argument startActivity from this activity gets the left-slide transition.
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);


    }

    /**
     * Handles the change in Add Funds Amount
     */
    private void handleChangeAddFundsAmount() {

        // Opened with the current currency; show(true) is the dialog's own flag.
        new CurrencyEntryDialog(this, fundingCurrency, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                if (result == CalvaNorDialog.Result.DONE) {
                    // Expects the dialog to return a plain integer string, which Integer.valueOf
                    // parses. The amount is recorded only for a signed-in user, but the screen is
                    // redrawn in any case.
                    Integer userChosenAmount = Integer.valueOf(text);
                    if (AccountManager.getInstance().getUser() != null) {
                        AccountManager.getInstance().recordUserChosenAmount(userChosenAmount);
                    }
                    refreshControls();
                }
            }
        }).show(true);

    }

    /**
     * Open Masterpass lightbox flow and show Masterpass page
     */

    private void openMasterPassLightBox() {
        // Needs both a user and a currency; otherwise it returns without showing progress.
        final PRUser user = AccountManager.getInstance().getUser();
        if (null == user || null == fundingCurrency) {
            return;
        }
        showDefaultProgress();

        // The currency index is saved under a key without a user id before the request is sent.
        Utils.setSharedPrefInt(getApplicationContext(), "USER_MASTERPASS_CURRENCY_", fundingCurrency.index());
        int amountToFund = AccountManager.getInstance().getFundingAmount();
        // Sends the funding amount, the currency, the access token (null unless
        // getAccessTokenForMasterPass allows it) and a custom-scheme return URI.
        CalvaNorSDK.INSTANCE.getApiManager().getLightBoxUrlForMasterPass(amountToFund, fundingCurrency, getAccessTokenForMasterPass(user.getId()), "payr://masterpass", new PRApiResultCallback<PRLightBoxResponse>() {
            @Override
            public void onResponse(PRLightBoxResponse masterPassLightBoxResponse) {

                String lighbox_id = masterPassLightBoxResponse.getId();
                String url = masterPassLightBoxResponse.getUrl();
                // The lightbox id is saved per user id, next to the other per-user Masterpass
                // preferences.
                Utils.setSharedPrefString(getApplicationContext(), "USER_MASTERPASS_LIGHTBOX_ID_" + user.getId(), lighbox_id);

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(getResources().getColor(R.color.calvanor_blue));

                CustomTabsIntent customTabsIntent = intentBuilder.build();
                // With FLAG_ACTIVITY_NO_HISTORY the browser tab does not stay in the back stack
                // once the user leaves it.
                customTabsIntent.intent
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                customTabsIntent.launchUrl(AddFundsActivity.this, Uri.parse(url));
                // The progress dialog is dismissed only after the tab has been launched.
                dismissProgressDialog();
            }

            @Override
            public void onError(PRBaseResponse response) {

                dismissProgressDialog();
                String errorMessage = response.getReason();
                // An empty or null server reason falls back to the generic unexpected-error text.
                String displayMessage = TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage;
                new AlertDialog(AddFundsActivity.this, displayMessage).show();


            }
        });

    }

    /**
     * Returns the stored Masterpass access token when express checkout was agreed or the
     * stored creation value is above the threshold, otherwise null.
     */
    private String getAccessTokenForMasterPass(String id) {
        // Both preferences are keyed by user id and currency index, so a token saved for one
        // currency is never offered for another.
        boolean isExpressAgreed = Utils.getSharedPrefBool(getApplicationContext(), getMasterPassPrefKey("USER_MASTERPASS_EXPRESS_XO_AGREED_", id));
        long timeDiff = Utils.getSharedPrefLong(getApplicationContext(), "USER_MASTERPASS_ACCESS_TOKEN_CREATED_" + id + "_" + fundingCurrency.index());
        // A token is returned when express checkout was agreed, or when the stored creation value
        // is more than 1999000. A value of exactly 1999000 without agreement gives null.
        String token = (isExpressAgreed || timeDiff > 1999000L) ? Utils.getSharedPrefString(getApplicationContext(), getMasterPassPrefKey("USER_MASTERPASS_ACCESS_TOKEN_", id)) : null;
        return token;
    }

    /**
     * Example: key "USER_MASTERPASS_ACCESS_TOKEN_", id "42" and currency index 1 give
     * "USER_MASTERPASS_ACCESS_TOKEN_42_1". fundingCurrency must be non-null.
     */
    private String getMasterPassPrefKey(String key, String id) {
        return (key + id + "_" + fundingCurrency.index());
    }

    /**
     * Handles selected currency change
     *
     * @param isCancelable Whether the currency dialog can be cancelled
     */

    private void handleCurrencySelection(final boolean isCancelable) {
        // On dismissal, a non-null currency is adopted, saved through AccountManager and drawn. A
        // null from a non-cancelable picker leaves the screen, and a null from a cancelable picker
        // changes nothing.
        CurrencyDialogFragment.newInstance(new CurrencyDialogFragment.OnDismissListener() {
            @Override
            public void onDimiss(PRCurrency currency) {
                if (!isCancelable && currency == null) {
                    onBackPressed();
                } else if (currency != null) {
                    fundingCurrency = currency;
                    AccountManager.getInstance().setUserSelectedCurrency(currency);
                    // Google Pay visibility is recomputed here because it depends on the currency
                    // being USD or CAD.
                    checkForGooglePay();

                    refreshControls();
                }
            }
        }, false, isCancelable).show(this.getFragmentManager(), "CurrencyDialogFragment");
    }

    private void promptDialogToRemoveCard(final boolean isMasterPassCard) {
        // Only a DONE result removes the card; any other dismissal leaves it in place.
        new RemoveCardDialog(this, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                if (result == CalvaNorDialog.Result.DONE) {
                    removeCard(isMasterPassCard);
                }
            }
        }).show();
    }

    /**
     * Reached from the "forgot pin" CONTINUE results. After a successful reset, the screen is
     * redrawn and AddCardActivity opens.
     */
    private void handleForgotPinResult() {
        new ResetPinHandler(AddFundsActivity.this, new ResetPinHandler.ResetPinListener() {

            @Override
            public void onResetPinSuccess(String newPin) {
                refreshControls();
                launchAddCardActivity();
            }

            @Override
            public void onCanceled() {

            }
        }).go();
    }

    /**
     * Steps in order: log the event, point the payment-method preference at Google Pay when it is
     * usable, delete the local Masterpass token prefs, then ask the server. The local tokens are
     * gone even if the server call fails.
     */
    private void removeCard(final boolean isMasterPassCard) {
        if (fundingCurrency != null) {
            FlurryManager.logEvent("User_Removed_Card");
            if (isGooglePaySupported()) {
                saveFundingMethodUsed(1);
            }
            final PRUser user = AccountManager.getInstance().getUser();
            if (isMasterPassCard && null != user) {
                // Uses the key format that getAccessTokenForMasterPass reads, so the next lightbox
                // request goes out without a token.
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), getMasterPassPrefKey("USER_MASTERPASS_ACCESS_TOKEN_", user.getId()));
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), getMasterPassPrefKey("USER_MASTERPASS_ACCESS_TOKEN_CREATED_", user.getId()));
            }
            AccountManager.getInstance().removeCard(fundingCurrency, isMasterPassCard, new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                    if (PRLog.ENABLE_LOGS) {
                        Utils.showToast(AddFundsActivity.this, "PIN reset and card deleted");
                    }
                    // The redraw is posted to the UI thread because it touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            refreshControls();
                        }
                    });
                }

                @Override
                public void onError(PRBaseResponse response) {

                    // On failure, the preference goes to the method of the card that was kept: 2
                    // for Masterpass, 0 for the stored card. This happens even when Google Pay was
                    // not supported and the preference was not changed before the call.
                    saveFundingMethodUsed(isMasterPassCard ? 2 : 0);
                    if (PRLog.ENABLE_LOGS) {
                        Utils.showToast(AddFundsActivity.this, "Error in Deleting Card");
                    }
                }
            });

        }
    }

    /**
     * Does nothing while no currency is chosen, so the listener is never called in that case.
     */
    private void doCreatePinDialog(ResetPinHandler.ResetPinListener listener) {
        if (fundingCurrency != null) {
            new ResetPinHandler(this, listener).go();
        }
    }

    private void launchAddCardActivity() {

        if (fundingCurrency != null) {
            Intent intent = new Intent(this, AddCardActivity.class);
            // The currency index is passed so the added card belongs to the currency shown here.
            intent.putExtra("currencyIndex", fundingCurrency.index());
            if (!TextUtils.isEmpty(uiTrigger)) {
                intent.putExtra("uiTrigger", uiTrigger);
            }
            if (!TextUtils.isEmpty(sourceActivity)) {
                intent.putExtra("FUNDING_SOURCE_ACTIVITY", sourceActivity);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Launch a pin input dialog for funding with the stored card. When the user
     * completes the pin input the account is reloaded.
     */


    private void handleFundAccountUsingStoredCard() {
        final PRUser user = AccountManager.getInstance().getUser();
        if (fundingCurrency == null || null == user) {
            return;
        }
        // The auto-reload message describes the stored card; it is null when there is no stored
        // card.
        String autoReload = getAutoReloadMsg(fundingCurrency, user.getStoredCard(fundingCurrency));
        pinEntryDialog = new PinEntryDialog(
                this, autoReload, fundingCurrency, false, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                if (result == CalvaNorDialog.Result.DONE) {
                    String pin = null;
                    String zip = null;
                    // Parse the result
                    String[] parts = parsePinDialog(text);
                    if (parts != null) {
                        // "1234:94105" gives pin "1234" and zip "94105"; "1234" gives zip null.
                        // Empty text gives null parts, so nothing is funded.
                        pin = parts.length > 0 ? parts[0] : null;
                        zip = parts.length > 1 ? parts[1] : null;
                        reloadAccount(pin, zip);
                    }
                } else if (result == CalvaNorDialog.Result.CONTINUE) {
                    // CONTINUE means the user chose to reset the pin. The attempt is logged as
                    // canceled and the reset flow starts, which then opens AddCardActivity.
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                    }
                    handleForgotPinResult();
                } else if (pinEntryDialog != null && updateUserforAutoReload && pinEntryDialog.isToggleButtonOn()) {
                    // Any other dismissal while a staged toggle is still on means the change was
                    // never sent, so the user is told it was not saved.
                    pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                    new AlertDialog(AddFundsActivity.this, R.string.auto_reload_not_saved).show();
                }

            }

            @Override
            public void onEvent(CalvaNorDialog dialog, String eventName) {

                if (eventName.equals("auto_reload_toggled")) {
                    // Marks the change as pending; updateAutoReloadSettings acts only while this
                    // flag is set.
                    updateUserforAutoReload = true;
                    // The toggled state is staged as the settings row does: on reloads 200 at 1000.
                    boolean on = pinEntryDialog.isToggleButtonOn();
                    AccountManager.getInstance().setTempAutoReloadConfigForCurrency(fundingCurrency, new PRAutoReloadConfig(on ? 200 : 0, on ? 1000 : 0));
                    // Turning the toggle off stages zeros, so the check finds no positive reload
                    // amount and pushes the change at once with no pin. Turning it on waits until
                    // a stored-card funding succeeds and passes the entered pin.
                    if (!isAutoReloadEnabledForCurrency(fundingCurrency)) {
                        updateAutoReloadSettings(fundingCurrency, null);
                    }
                }


            }

        });
        // The field is assigned before show, so the callbacks above can reach the same dialog.
        pinEntryDialog.show();
    }

    private void handleStoredMasterPassFunding() {
        if (fundingCurrency == null) {
            return;
        }
        // The Masterpass variant passes no auto-reload message and true for the dialog's flag.
        pinEntryDialog = new PinEntryDialog(
                this, null, fundingCurrency, true, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                if (result == CalvaNorDialog.Result.DONE) {
                    String pin = null;
                    // Parse the result
                    String[] parts = parsePinDialog(text);
                    if (parts != null) {
                        pin = parts.length > 0 ? parts[0] : null;
                        // Only the pin is used. The card token and access token are null, so
                        // fundUsingMasterPass takes its pin branch (fund type credit_card, method
                        // 2).
                        fundUsingMasterPass(null, null, pin);
                    }
                } else if (result == CalvaNorDialog.Result.CONTINUE) {
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                        // In this dialog CONTINUE removes the stored Masterpass card instead of
                        // starting a pin reset.
                        removeCard(true);
                    }
                } else if (pinEntryDialog != null && updateUserforAutoReload && pinEntryDialog.isToggleButtonOn()) {
                    pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "canceled");
                }

            }
        });
        pinEntryDialog.show();
    }

    private void fundUsingMasterPass(String cardToken, String accesstoken, String pin) {
        // Needs a user, a currency and at least a pin or a card token. With both pin and token
        // null it returns before any progress is shown.
        if (AccountManager.getInstance().getUser() == null || fundingCurrency == null || (pin == null && cardToken == null)) {
            return;
        }
        showDefaultProgress();
        String fundType = "";
        String paymentType = "";
        int amount = AccountManager.getInstance().getFundingAmount();
        // The pin is tested first, so when both a pin and a token are present the pin branch wins.
        // An empty pin with a token falls through to the token branch.
        if (!TextUtils.isEmpty(pin)) {
            fundType = "credit_card";
            paymentType = "masterpass";
            AccountManager.getInstance().fundAccount(fundingCurrency, amount, pin, fundType, null, paymentType, null, null, new FundAccountListener(amount, fundingCurrency, pin, true, 2, "masterpass"));
        } else if (cardToken != null) {
            fundType = "masterpass_pay";
            paymentType = "masterpass";
            // The pin passed here is null or empty. Method -1 means saveFundingMethodUsed leaves
            // the stored preference alone.
            AccountManager.getInstance().fundAccount(fundingCurrency, amount, pin, fundType, cardToken, paymentType, accesstoken, null, new FundAccountListener(amount, fundingCurrency, null, false, -1, "masterpass"));
        }
    }


    /**
     * Saves the returned Masterpass card under the pin first, and only then funds with it.
     */
    private void addCardAndFundUsingMasterPass(final String cardToken, final String accesstoken, final String lastFour, final String pin) {
        if (AccountManager.getInstance().getUser() == null || fundingCurrency == null) {
            return;
        }
        showDefaultProgress();
        final PRCardInfo cardInfo = new PRCardInfo();
        cardInfo.setProcessor("masterpass");
        cardInfo.setToken(cardToken);
        cardInfo.setLastFour(lastFour);
        cardInfo.setAccessToken(accesstoken);
        cardInfo.setCardType("Masterpass");

        AccountManager.getInstance().addMasterPassCard(pin, fundingCurrency, cardInfo, new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser prUser) {

                dismissProgressDialog();
                Utils.showNormalToast(getApplicationContext(), "Card Saved");
                // The same pin goes along, so a non-empty pin makes fundUsingMasterPass use its
                // pin branch; the token is used only when the pin is empty.
                fundUsingMasterPass(cardToken, accesstoken, pin);

            }

            @Override
            public void onError(PRBaseResponse response) {
                dismissProgressDialog();
                FlurryManager.logEvent("User_Add_Card_Failed");
                int status = response.getStatusCode();
                String errorMessage = response.getReason();

                int resId;
                switch (status) {

                    // Status 200 and 205 both show the declined-card text; 101 shows the wrong-pin
                    // text.
                    case 200: // fall
                    case 205: {
                        resId = R.string.card_declined;
                        break;
                    }
                    case 101: {
                        resId = R.string.error_pin_incorrect;
                        break;
                    }
                    default:
                        resId = R.string.error_unknown;
                }
                // Worked example: status 500 with reason "Limit reached" shows that reason; 500
                // with an empty reason shows the generic text; 101 shows the pin text whatever the
                // reason says.
                errorMessage = (resId != R.string.error_unknown) ? getString(resId) : (TextUtils.isEmpty(errorMessage) ? getString(R.string.error_unknown) : errorMessage);
                new ErrorDialog(AddFundsActivity.this, null, errorMessage, null).show();
            }
        });
    }

    /**
     * Funds the account with the stored card using the entered pin and optional zip code.
     * The result is handled by {@link FundAccountListener}.
     */
    private void reloadAccount(final String pin, final String zip) {
        // Validate the arguments
        if (AccountManager.getInstance().getUser() == null || fundingCurrency == null) {
            return;
        }

        // Do the actual funding
        showDefaultProgress();
        final int amount = AccountManager.getInstance().getFundingAmount();
        // Method 0 with card funding on and no processor, so no Masterpass analytics are sent and
        // the stored card is checked for the zip prompt.
        AccountManager.getInstance().fundAccount(fundingCurrency, amount, pin, "credit_card", null, null, null, zip, new FundAccountListener(amount, fundingCurrency, pin, true, 0));
    }

    @Override
    public void onGooglePayTokenRecieved(final String token, final int fundingAmount, final int paymentMode, final JSONObject tokenData) {
        if (AccountManager.getInstance().getUser() == null || fundingCurrency == null) {
            return;
        }
        // Uses the amount that came with the token rather than re-reading it. Method 1 is not card
        // funding, so success always takes the finishing branch.
        AccountManager.getInstance().fundAccount(fundingCurrency, fundingAmount, null, "android_pay", token, "stripe", null, null, new FundAccountListener(fundingAmount, fundingCurrency, null, false, 1));

    }


    /*
     * A FundAccountListener listens for a callback from the api
     */
    private class FundAccountListener implements PRApiResultCallback<PRUser> {

        /**
         * A snapshot of the attempt, taken when the request starts, so later changes to the
         * screen's currency do not affect how the result is reported.
         */
        private final int fundAmount;
        private final PRCurrency fundCurrency;
        /**
         * Captured in the constructor, before the request, so it reflects whether the user had
         * funded before this attempt.
         */
        private final boolean hasUserFundedBefore;
        private final String pin;
        private final boolean isCardFunding;
        private final int fundingMethod;
        private final String processor;

        private FundAccountListener(int fundAmount, PRCurrency fundCurrency, String pin, boolean isCardFunding, int fundingMethod) {
            // Leaves processor null, which turns off the Masterpass analytics in both callbacks.
            this(fundAmount, fundCurrency, pin, isCardFunding, fundingMethod, null);
        }

        private FundAccountListener(int fundAmount, PRCurrency fundCurrency, String pin, boolean isCardFunding, int fundingMethod, String masterPass) {

            this.fundAmount = fundAmount;
            this.fundCurrency = fundCurrency;
            this.pin = pin;
            this.isCardFunding = isCardFunding;
            this.fundingMethod = fundingMethod;
            // Clears the screen-wide flag on each new attempt, so an earlier zip warning cannot
            // keep the screen open.
            showingWarningDialog = false;
            processor = masterPass;

            PRUser user = AccountManager.getInstance().getUser();
            hasUserFundedBefore = ((user != null) && user.hasFunded());
        }

        @Override
        public void onResponse(PRUser prUser) {
            dismissProgressDialog();

            Utils.showToast(AddFundsActivity.this, getString(R.string.reload_successful));

            String cardType = null;
            PRCard prCard = null;
            if (prUser != null) {
                // A card is looked up only for card funding: the Masterpass card for method 2, the
                // stored card otherwise. Only the stored card supplies cardType.
                if (isCardFunding) {
                    if (2 == fundingMethod) {
                        prCard = prUser.getMasterPassCard(fundCurrency);
                    } else {
                        prCard = prUser.getStoredCard(fundCurrency);
                        if (prCard != null) {
                            cardType = prCard.getCardType();
                        }
                    }
                }
                // Inside the null check, so a null user in the response skips the preference and
                // analytics but still refreshes and ends the flow below.
                saveFundingMethodUsed(fundingMethod);
                Utils.dropFundsReloadedFlurryEvent(prUser, cardType);
                if ("masterpass".equalsIgnoreCase(processor)) {
                    // Send Flurry Event for MasterPass
                    Map<String, String> payload = FlurryManager.getDataMap("amount", "" + fundAmount);
                    payload.put("currency", fundCurrency.code());
                    FlurryManager.logEvent("MASTERPASS_FUNDING_SUCCESS", payload);
                }
            }
            // Skips the redraw once the activity is finishing.
            if (!isFinishing()) {
                refreshControls();
            }

            /*
             * If the card asks for a zip code, the activity stays open and shows
             * the balance dialog instead of finishing.
             */

            if (isCardFunding && (prCard != null) && prCard.isAskForZip()) {
                // Set before the broadcasts, so this activity's own FUNDS_UPDATE_INDICATION
                // receiver leaves it open while the warning dialog shows.
                showingWarningDialog = true;
                LocalBroadCastHelper.sendLocalBroadcastUpdateFundsIndication(AddFundsActivity.this);
                sendLocalBroadcastUpdateFunds(fundAmount, fundCurrency, hasUserFundedBefore, showingWarningDialog);

            } else {
                // The staged auto-reload change is pushed only on this branch, with the entered
                // pin. finish is called before the broadcasts announce the new balance.
                updateAutoReloadSettings(fundCurrency, pin);
                finish();
                LocalBroadCastHelper.sendLocalBroadcastUpdateFundsIndication(AddFundsActivity.this);
                // Inform other screens of the new balance
                sendLocalBroadcastUpdateFunds(fundAmount, fundCurrency, hasUserFundedBefore, false);
            }
        }

        @Override
        public void onError(PRBaseResponse response) {
            dismissProgressDialog();

            int status = response.getStatusCode();
            String errorMessage = response.getReason();

            FlurryManager.logEvent("User_Reload_Failed");

            if (updateUserforAutoReload) {
                // Records the failed attempt on the dialog only when an auto-reload change was
                // staged.
                pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "failure");
            }
            if ("masterpass".equalsIgnoreCase(processor)) {
                // Send Flurry Event for MasterPass
                refreshControls();
                Map<String, String> payload = FlurryManager.getDataMap("amount", "" + fundAmount);
                payload.put("currency", fundCurrency.code());
                payload.put("status", "" + status);
                FlurryManager.logEvent("MASTERPASS_FUNDING_FAILURE", payload);
            }

            // Status 303 opens the support dialog. Closing it with CANCEL triggers the suspension
            // check.
            if (status == 303) {
                new CustomerSupportDialog(AddFundsActivity.this, R.string.unusal_reload, AccountManager.getInstance().getUser(), new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                        super.onDismiss(calvaNorDialog, result, text);
                        if (result.equals(CalvaNorDialog.Result.CANCEL)) {
                            AccountManager.getInstance().checkUserSuspension(AddFundsActivity.this);
                        }

                    }
                }).show();
            } else {
                int resId;
                // 205 shows the declined text and 101 the wrong-pin text. Other statuses,
                // including 200, fall back to the server reason or the generic text.
                switch (status) {
                    case 101: {
                        resId = R.string.error_pin_incorrect;
                        break;
                    }
                    case 205: {
                        resId = R.string.card_declined;
                        break;
                    }
                    default:
                        resId = R.string.error_unknown;
                }
                errorMessage = (resId != R.string.error_unknown) ? getString(resId) : (TextUtils.isEmpty(errorMessage) ? getString(R.string.error_unknown) : errorMessage);
                new ErrorDialog(AddFundsActivity.this, getString(R.string.dialog_title_error), errorMessage, null).show();
            }


        }
    }


    /**
     * A positive amount is formatted in prCurrency; zero or less uses the current funding amount
     * in fundingCurrency. The new balance is read for fundingCurrency and formatted with
     * prCurrency.
     */
    private void sendLocalBroadcastUpdateFunds(int finalFundAmount, PRCurrency prCurrency, boolean hasUserFundedBefore, boolean showZipCodeExceptionCase) {

        PRUser user = AccountManager.getInstance().getUser();
        if (null == user) {
            return;
        }
        String amountReloaded;
        if (finalFundAmount > 0) {
            amountReloaded = Utils.formatValueToDollars(finalFundAmount, prCurrency);
        } else {
            amountReloaded = Utils.formatValueToDollars(AccountManager.getInstance().getFundingAmount(), fundingCurrency);
        }
        String newBalance = Utils.formatValueToDollars(user.getBalance(fundingCurrency), prCurrency);

        if (showZipCodeExceptionCase) {
            // In the zip-warning case, a success dialog on this screen replaces the funds-updated
            // broadcast.
            showFundsUpdatedDialogwithZipCodeWarning(amountReloaded, newBalance);
        } else {
            LocalBroadCastHelper.sendLocalBroadcastUpdateFunds(AddFundsActivity.this, amountReloaded,
                    newBalance, hasUserFundedBefore, "activity", sourceActivity);
        }


    }

    /*
    * Launch the security web page
    */
    private void launchSecurityWebPage() {
        FlurryManager.logEvent("User_ViewedPrivacyPolicy");
        Intent intent = new Intent(this, SecurityWebPageActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Google Pay payment data request
        if (requestCode == GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE) {
            // Only the Google Pay request code is forwarded, with this activity as the listener
            // for the token.
            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onBroadCastReceived(Intent intent) {

        super.onBroadCastReceived(intent);
        final String action = intent.getAction();

        if ("FUNDS_UPDATE_INDICATION".equals(action)) {
            if (!showingWarningDialog) {
                // Another screen's funding broadcast, or this screen's own, closes it unless the
                // zip warning is showing.
                finish();
            }
        } else if ("ADD_FUNDS_AMOUNT_CHANGED".equals(action)) {
            // Only the amount label is rewritten; the balance and panels wait for the next
            // refresh.
            addFundsAmountTextView.setText(Utils.formatValueToDollars(AccountManager.getInstance().getFundingAmount(), fundingCurrency));
        }

    }

    private boolean isGooglePaySupported() {

        // All three must hold: Google Pay ready, a currency chosen, and that currency USD or CAD.
        return GooglePayManager.getInstance().isGooglePayReady()
                && fundingCurrency != null
                && (PRCurrency.CAD.equals(fundingCurrency) || PRCurrency.USD.equals(fundingCurrency));
    }

    private boolean isAutoReloadEnabledForCurrency(PRCurrency currency) {
        // Reads the temporary config staged from the toggle, not a saved server config.
        PRAutoReloadConfig autoReloadConfig = AccountManager.getInstance().getTempAutoReloadConfig(currency);
        return autoReloadConfig != null && autoReloadConfig.getReloadAmount() > 0;

    }

    /**
     * Builds the auto reload message for the stored card with fixed threshold values.
     */

    private String getAutoReloadMsg(PRCurrency prCurrency, PRCard storedCard) {
        if (storedCard != null) {
            Long reload_level = 1000L;
            Long reload_amount = 200L;
            // Fills the string with the card type, the last four digits, then the fixed level and
            // amount, each formatted in the given currency.
            return getString(R.string.auto_reload_info, storedCard.getCardType(), storedCard.getLastFour(), Utils.formatValueToDollars(reload_level, prCurrency), Utils.formatValueToDollars(reload_amount, prCurrency));
        }
        return null;

    }

    private String getZipCodeUpdateMsg() {
        PRUser user = AccountManager.getInstance().getUser();
        // Returns null without a currency, a user or a stored card; the dialog is then built with
        // a null message.
        if (fundingCurrency == null || user == null) {
            return null;
        }
        PRCard storedCard = user.getStoredCard(fundingCurrency);
        if (storedCard != null) {
            // CAD uses postal code wording, other currencies zip code
            return PRCurrency.CAD.equals(fundingCurrency) ? getString(R.string.edit_card_dialog_title_postal, storedCard.getCardType(), storedCard.getLastFour()) : getString(R.string.edit_card_dialog_title_zip, storedCard.getCardType(), storedCard.getLastFour());
        }
        return null;

    }

    private void updateAutoReloadSettings(final PRCurrency currency, final String pin) {
        // Does nothing unless a toggle change is pending.
        if (updateUserforAutoReload) {
            if (PRLog.ENABLE_LOGS) {
                Utils.showToast(AddFundsActivity.this, "calling update as the auto load settings have changed");
            }
            AccountManager.getInstance().updateAutoReloadConfig(pin, currency, new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "success");
                    }
                    if (PRLog.ENABLE_LOGS) {
                        Utils.showToast(getApplicationContext(), "Auto Reload Settings updated");
                    }
                }

                @Override
                public void onError(PRBaseResponse response) {
                    if (pinEntryDialog != null) {
                        pinEntryDialog.dropFlurryEvent(pinEntryDialog.isToggleButtonOn(), "failure");
                        // A failed update flips the dialog toggle back.
                        pinEntryDialog.toggleToggleButtonState();
                    }
                    if (PRLog.ENABLE_LOGS) {
                        Utils.showToast(getApplicationContext(), "Failed to update Auto reload config");
                    }
                }
            });
            // The flag is cleared as soon as the request is issued, not in its callbacks, so a
            // second call before the reply sends nothing.
            updateUserforAutoReload = false;
        }
    }

    private void showFundsUpdatedDialogwithZipCodeWarning(String amountReloaded, String newBalance) {
        // A success dialog showing the reloaded amount and the new balance, used instead of
        // finishing when the card asks for a zip code.
        new AlertDialog(AddFundsActivity.this, getResources().getString(R.string.balance_updated, amountReloaded, newBalance), getResources().getString(R.string.success)).show();

    }

    private void showUpdateZipDialog() {
        if (fundingCurrency != null) {
            // Uses the zip-editing constructor of PinEntryDialog, whose argument order differs
            // from the funding dialogs.
            new PinEntryDialog(
                    this, getZipCodeUpdateMsg(), true, fundingCurrency, new CalvaNorDialogListenerImpl() {
                public void onDismiss(CalvaNorDialog calvaNorDialog, CalvaNorDialog.Result result, String text) {
                    if (result == CalvaNorDialog.Result.DONE) {
                        // Parse the result
                        String[] parts = parsePinDialog(text);
                        // A zip part is required: "1234" alone does nothing, while "1234:" passes
                        // with an empty zip.
                        if (parts != null && parts.length > 1 && fundingCurrency != null) {
                            final PRUser user = AccountManager.getInstance().getUser();
                            if (user != null) {
                                showDefaultProgress();
                                final PRCard storedCard = user.getStoredCard(fundingCurrency);
                                PRCardInfo cardInfo = new PRCardInfo();
                                cardInfo.setZip(parts[1]);
                                // The processor and source are copied from the stored card when
                                // there is one; otherwise only the zip is sent.
                                if (storedCard != null) {
                                    cardInfo.setProcessor(storedCard.getProcessor());
                                    cardInfo.setSource(storedCard.getSource());
                                }
                                // The first part is sent as the pin that authorizes the update.
                                AccountManager.getInstance().updateCard(parts[0], fundingCurrency, cardInfo, new PRApiResultCallback<PRUser>() {
                                    @Override
                                    public void onResponse(PRUser prUser) {
                                        // Success only hides the progress dialog; the screen is
                                        // not redrawn here.
                                        dismissProgressDialog();

                                    }

                                    @Override
                                    public void onError(PRBaseResponse response) {
                                        dismissProgressDialog();
                                        int status = response.getStatusCode();
                                        String errorMessage = response.getReason();

                                        int resId;
                                        switch (status) {

                                            case 101: {
                                                resId = R.string.error_pin_incorrect;
                                                break;
                                            }
                                            default:
                                                resId = R.string.error_unknown;
                                        }
                                        errorMessage = (resId != R.string.error_unknown) ? getString(resId) : (TextUtils.isEmpty(errorMessage) ? getString(R.string.error_unknown) : errorMessage);
                                        new ErrorDialog(AddFundsActivity.this, getString(R.string.dialog_title_error), errorMessage, null).show();

                                    }
                                });
                            }
                        }
                    } else if (result == CalvaNorDialog.Result.CONTINUE) {
                        // CONTINUE starts the pin reset, which ends by opening AddCardActivity.
                        handleForgotPinResult();
                    }
                }
            }).show();
        }
    }

    /**
     * Splits the pin dialog result into at most 2 elements. The first is the pin,
     * the second (optional) is the zip code.
     *
     * @param rawValue Is formatted "pin:zip"
     * @return Array containing pin first and then optional zip code, or null if the value is empty
     */
    private String[] parsePinDialog(String rawValue) {
        String[] parts = null;
        if (!TextUtils.isEmpty(rawValue)) {
            // A limit of 2 splits only at the first colon: "1234:941:05" gives "1234" and
            // "941:05", and "1234:" keeps an empty second part. Null or empty input returns null.
            parts = rawValue.split(":", 2);
        }
        return parts;
    }
}
