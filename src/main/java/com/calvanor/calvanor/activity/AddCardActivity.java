/*
 * Collects a payment card, saves it to the signed-in account, then charges the account's chosen
 * funding amount to it in the currency given by the launching intent. onCreate wires the card
 * form, the keyboard-switch bar, the amount picker and the security-info dialog, and onResume puts
 * focus on the card number field. The add button or the form's done action runs onDonePressed. Its
 * success callback calls chargeCard, and that success sends the funds broadcasts and closes the
 * screen; failures are mapped by status code to error dialogs. When PermissionHelper reports
 * camera access granted, a card scanner starts, and onActivityResult uses its result to prefill
 * the form.
 */
package com.calvanor.calvanor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.CurrencyEntryDialog;
import com.calvanor.calvanor.dialogs.CustomerSupportDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.CalvanorSecurityInfoDialog;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.AddCardView;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRUser;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Map;

/**
 * Receives the camera permission outcomes from PermissionHelper, which is fed from
 * onRequestPermissionsResult.
 */
public class AddCardActivity extends CalvaNorBaseActivity implements PermissionHelper.PermissionListener {
    /**
     * Request codes tell the scanner result apart from the settings screen in onActivityResult,
     * which only acts on SCAN_REQUEST_CODE.
     */
    private static final int SCAN_REQUEST_CODE = 9;
    private static final int SETTINGS_ACTIVITY_RESULT = 206;

    private AddCardView mAddCardView;
    private ConfirmDialog mPermissionConfirmDialog;
    private Button addButton;
    private LinearLayout keyboardBar;
    /**
     * Becomes true once the user switches the zip field to alphanumeric input, and nothing resets
     * it, so the switch bar stays hidden for the rest of this screen's life.
     */
    private boolean hasKeyBoardBeenSwitched;
    private ScrollView scrollView;
    private TextView addFundsAmountTextView;
    // how the card was entered ("manual" or "scan"), reported in analytics
    private String cardEntryType = "manual";
    private PermissionHelper permissionHelper;

    /**
     * Defaults to "activity" when the intent gives none; it is forwarded unchanged with
     * sourceActivity in the funds broadcast.
     */
    private String uiTrigger;
    private PRCurrency fundingCurrency;
    private String sourceActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        setActionBarTitle(R.string.title_activity_reload_account);
        addFundsAmountTextView = findViewById(R.id.add_funds_amount_text_view);
        addFundsAmountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeAddFundsAmount();
                keyboardBar.setVisibility(View.GONE);
            }
        });
        // A missing "currencyIndex" extra becomes -1, and PRCurrency decides what that maps to;
        // onDonePressed does nothing while fundingCurrency is null.
        fundingCurrency = PRCurrency.createWithIndex(getIntent().getIntExtra("currencyIndex", -1));
        uiTrigger = getIntent().getStringExtra("uiTrigger");
        if (TextUtils.isEmpty(uiTrigger)) {
            uiTrigger = "activity";
        }

        sourceActivity = getIntent().getStringExtra("FUNDING_SOURCE_ACTIVITY");

        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
            }
        });

        scrollView = findViewById(R.id.scroll_view);
        mAddCardView = findViewById(R.id.add_card_view);
        // The add button is enabled only while the form reports a complete entry, so both submit
        // paths go through onDonePressed.
        mAddCardView.setAddCardListener(new AddCardView.AddCardListener() {
            @Override
            public void onActionDone() {
                onDonePressed();
            }

            @Override
            public void onCardEntryInComplete() {
                addButton.setEnabled(false);
            }

            @Override
            public void onCardEntryComplete() {
                addButton.setEnabled(true);
            }

            @Override
            public void onZipFocusChange(boolean hasFocus) {
                // The switch bar appears only for USD, with the zip field focused, before any
                // switch; every other case hides it and removes the extra bottom margin.
                if(fundingCurrency != null && PRCurrency.USD.equals(fundingCurrency) && hasFocus && !hasKeyBoardBeenSwitched){
                    keyboardBar.setVisibility(View.VISIBLE);
                    udpateScrollViewBottomMargin(true);
                    // The scroll is posted so it runs after the new bottom margin has been laid
                    // out, letting it reach the true bottom above the bar.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                } else {
                    keyboardBar.setVisibility(View.GONE);
                    udpateScrollViewBottomMargin(false);
                }
            }
        });

        keyboardBar = findViewById(R.id.keyboard_bar);
        keyboardBar.setVisibility(View.GONE);
        Button button = findViewById(R.id.keyboard_switch);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching the keyboard hides the bar for good by setting
                // hasKeyBoardBeenSwitched, which the focus listener checks.
                mAddCardView.setAlphaNumericKeyboardInput();
                keyboardBar.setVisibility(View.GONE);
                udpateScrollViewBottomMargin(false);
                hasKeyBoardBeenSwitched = true;
            }
        });

        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFlurryEventForAddCardAbort();
                finish();
            }
        });

        TextView tv = findViewById(R.id.security_info);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new CalvanorSecurityInfoDialog(AddCardActivity.this, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String returnValue) {
                        if (result == CalvaNorDialog.Result.CONTINUE){
                            launchSecurityWebPage();
                        }
                    }
                })).show();
            }
        });

        // Leaves the amount text untouched when no user is loaded yet.
        updateAddFundsAmountUI();

        AccountManager.getInstance().getPublicConfigJSON();

        // Created last so permission results can be forwarded to it from
        // onRequestPermissionsResult.
        permissionHelper = new PermissionHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final View cardNumberEditText = findViewById(R.id.credit_card_number);
        if(cardNumberEditText != null) {
            // The currency is pushed into the form on every resume, before focus is requested.
            mAddCardView.setCurrency(fundingCurrency);
            cardNumberEditText.requestFocus();
            // The 200 ms delay gives the newly focused field time to attach before the soft
            // keyboard is requested for it.
            cardNumberEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(cardNumberEditText, 0);
                }
            }, 200);
        }
        // Suspension is rechecked each time the screen comes back to the foreground.
        AccountManager.getInstance().checkUserSuspension(this);
    }


    @Override
    public void onBackPressed() {
        addFlurryEventForAddCardAbort();
        super.onBackPressed();
        finish();
    }

    /**
     * Logs the abort event with an "at" parameter holding the form's cursor position, or with no
     * parameters when getCursorAt returns an empty value.
     */
    private void addFlurryEventForAddCardAbort() {
        String cursorAt = mAddCardView.getCursorAt();
        if(TextUtils.isEmpty(cursorAt)) {
            FlurryManager.logEvent("User_Add_Card_Aborted");
        } else {
            FlurryManager.logEvent("User_Add_Card_Aborted", FlurryManager.getDataMap("at", cursorAt));
        }
    }

    /**
     * On DONE the returned text is parsed with Integer.valueOf, which throws NumberFormatException
     * if it is not a plain integer; the chosen amount is stored in AccountManager and the label
     * refreshed.
     */
    private void handleChangeAddFundsAmount() {
        (new CurrencyEntryDialog(this, fundingCurrency, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String returnValue) {
                if (result == CalvaNorDialog.Result.DONE) {
                    Integer chosenAmount = Integer.valueOf(returnValue);
                    AccountManager.getInstance().recordUserChosenAmount(chosenAmount);
                    updateAddFundsAmountUI();
                    if (PRLog.ENABLE_LOGS)
                        PRLog.e("PR", "Updated Funds value in user: " + chosenAmount);
                }
            }
        })).show();
    }

    private void updateAddFundsAmountUI(){
        if (AccountManager.getInstance().getUser() != null){
            // Formats the stored funding amount in fundingCurrency and inserts it into the
            // plus_space string.
            addFundsAmountTextView.setText(getString(R.string.plus_space, Utils.formatValueToDollars(AccountManager.getInstance().getFundingAmount(), fundingCurrency)));
        }
    }

    private void launchSecurityWebPage() {
        startActivity(new Intent(this, SecurityWebPageActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The card is added with the PIN held temporarily by AccountManager; on success the progress
     * dialog is dismissed, the payment method preference is saved, the card-added event is logged,
     * and the same PIN value is passed on to chargeCard.
     */
    private void onDonePressed(){
        if(fundingCurrency != null) {
            showProgressDialog(R.string.progress_authorizing, R.string.progress_please_wait);
            final String cardPin = AccountManager.getInstance().getTempPin();
            AccountManager.getInstance().addCard(cardPin, fundingCurrency, mAddCardView.getCard(), new PRApiResultCallback<PRUser>() {
                @Override
                public void onResponse(PRUser prUser) {
                    dismissProgressDialog();
                    savePaymentMethodUsed();
                    Utils.showNormalToast(getApplicationContext(), "Card Saved");
                    dropCardAddedFlurryEvent(prUser.getStoredCard(fundingCurrency));
                    chargeCard(fundingCurrency, cardPin);
                }

                @Override
                public void onError(PRBaseResponse prBaseResponse) {
                    dismissProgressDialog();
                    FlurryManager.logEvent("User_Add_Card_Failed");
                    String errorMessage;
                    int stringRes;
                    // Status 200 and 205 show card declined, 101 shows incorrect PIN, and any
                    // other code uses the server's reason text. For example, a status 404 with an
                    // empty reason falls back to the generic unknown-error text.
                    switch (prBaseResponse.getStatusCode()) {
                        case 200:
                        case 205:
                            stringRes = R.string.card_declined;
                            break;
                        case 101:
                            stringRes = R.string.error_pin_incorrect;
                            break;

                        default:
                            stringRes = R.string.error_unknown;
                            break;
                    }
                    errorMessage = prBaseResponse.getReason();
                    String errorMessageTxt = errorMessage;
                    // Mapped codes always replace the server reason with the local string.
                    if (stringRes != R.string.error_unknown) {
                        errorMessageTxt = getString(stringRes);
                    } else {
                        if (TextUtils.isEmpty(errorMessageTxt)) {
                            errorMessageTxt = getString(R.string.error_unknown);
                        }
                    }
                    displayErrorDialog(errorMessageTxt);
                }
            });
        }
    }

    private void displayErrorDialog(String message) {
        // Closes any progress dialog still showing before the error appears.
        dismissProgressDialog();
        (new ErrorDialog(AddCardActivity.this, message, null)).show();
    }

    /**
     * Sends the charged amount and the user's new balance, both formatted in fundingCurrency;
     * nothing is sent when no user is loaded.
     */
    private void sendLocalBroadcastUpdateFunds(long fundingAmount, boolean hasUserFundedBefore){
        PRUser user = AccountManager.getInstance().getUser();

        if(user!=null) {
            LocalBroadCastHelper.sendLocalBroadcastUpdateFunds(this, Utils.formatValueToDollars(fundingAmount, fundingCurrency), Utils.formatValueToDollars(user.getBalance(fundingCurrency), fundingCurrency), hasUserFundedBefore, uiTrigger, sourceActivity);
        }
    }

    private void sendLocalBroadcastUpdateFundsIndication(){
        LocalBroadCastHelper.sendLocalBroadcastUpdateFundsIndication(this);
    }

    private void chargeCard(final PRCurrency currency, String billingZipCodeString){
        // The amount and the hasFunded flag are read before the call, so the broadcast reports
        // whether the user had funded before this charge.
        final int chargeAmount = AccountManager.getInstance().getFundingAmount();
        PRUser user = AccountManager.getInstance().getUser();
        final boolean hasUserFundedBefore = user != null && user.hasFunded();
        // Funds with method "credit_card"; the four null arguments are left unset for this method.
        AccountManager.getInstance().fundAccount(currency, chargeAmount, billingZipCodeString, "credit_card", null, null, null, null, new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser prUser) {
                PRUser user = AccountManager.getInstance().getUser();
                // The card type is passed only when a stored card exists for this currency,
                // otherwise null.
                if(user != null)
                    Utils.dropFundsReloadedFlurryEvent(user, user.getStoredCard(currency) != null ? user.getStoredCard(currency).getCardType() : null);
                Utils.showNormalToast(getApplicationContext(), "charge success!");
                dismissProgressDialog();
                // The indication broadcast goes out before the detailed funds broadcast, and the
                // screen closes only after both.
                sendLocalBroadcastUpdateFundsIndication();
                sendLocalBroadcastUpdateFunds(chargeAmount, hasUserFundedBefore);
                finish();
            }

            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                dismissProgressDialog();
                String errorMessage;
                int stringRes;
                // Charge errors map 205 to declined and 101 to incorrect PIN. Unlike the add-card
                // mapping, 200 is not listed here and falls to the reason text.
                switch (prBaseResponse.getStatusCode()) {
                    case 205:
                        stringRes = R.string.card_declined;
                        break;
                    case 101:
                        stringRes = R.string.error_pin_incorrect;
                        break;
                    // Status 303 shows the customer support dialog instead of the error dialog and
                    // returns early; cancelling it rechecks suspension.
                    case 303:
                        (new CustomerSupportDialog(AddCardActivity.this, R.string.unusal_reload, AccountManager.getInstance().getUser(), new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String returnValue) {
                                super.onDismiss(dialog, result, returnValue);
                                if (result.equals(CalvaNorDialog.Result.CANCEL))
                                    AccountManager.getInstance().checkUserSuspension(AddCardActivity.this);
                            }
                        })).show();
                        return;
                    default:
                        stringRes = R.string.error_unknown;
                        break;
                }
                errorMessage = prBaseResponse.getReason();
                String errorMessageTxt = errorMessage;
                if (stringRes != R.string.error_unknown) {
                    errorMessageTxt = getString(stringRes);
                } else {
                    if (TextUtils.isEmpty(errorMessageTxt)) {
                        errorMessageTxt = getString(R.string.error_unknown);
                    }
                }
                (new ErrorDialog(AddCardActivity.this, getString(R.string.dialog_title_error), errorMessageTxt, null)).show();
            }
        });
    }

    /**
     * The event always carries the entry method ("manual" or "scan") and adds the card type only
     * when the stored card reports one.
     */
    private void dropCardAddedFlurryEvent(PRCard storedCard) {
        Map<String, String> dataMap = FlurryManager.getDataMap("method", cardEntryType);
        if(storedCard != null && storedCard.getCardType() != null) {
            dataMap.put("cardtype", storedCard.getCardType());
        }
        FlurryManager.logEvent("User_Added_Card", dataMap);
    }

    /**
     * Every exit path, including the finish after a successful charge, plays the slide-right
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void OnShowRationale(String rationalePermission, int requestCode) {

    }

    @Override
    public void OnPermissionGranted(String grantedPermission, int requestCode) {
        // Without a camera, only a toast is shown. Otherwise the scanner requires expiry and CVV
        // but not a postal code, and starts only if some activity resolves the intent.
        if (Utils.hasCamera(this)) {
            Intent scanIntent = new Intent(AddCardActivity.this, CardIOActivity.class);

            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
            scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

            // only start the scanner if something can handle the intent
            if (scanIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
            }
        } else {
            Utils.showNormalToast(getApplicationContext(), getResources().getString(R.string.no_cam_found));
        }
    }

    @Override
    public void OnPermissionDenied(String deniedPermission, int requestCode) {
        // A denied request and a never-ask-again answer share the same dialog; only the title and
        // message differ.
        handleCameraPermissionDeniedDialog(R.string.error_sorry, R.string.camera_permission_denied_for_scanning);
    }

    @Override
    public void OnNeverAskAgain(String neverAskAgainPermission, int requestCode) {
        handleCameraPermissionDeniedDialog(R.string.permission_needed, R.string.camera_permission_denied_permanently);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Any earlier permission dialog is dismissed first, so only one is shown at a time; confirming
     * opens the app settings.
     */
    private void handleCameraPermissionDeniedDialog(int titleResId, int messageResId) {
        destroyPermissionConfirmDialog();
        mPermissionConfirmDialog = new ConfirmDialog(this, titleResId, messageResId, R.string.settings, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String returnValue) {
                if (result.equals(CalvaNorDialog.Result.DONE)) {
                    goToSettings();
                }
            }
        });
        mPermissionConfirmDialog.show();
    }

    private void destroyPermissionConfirmDialog() {
        if (null != mPermissionConfirmDialog) {
            mPermissionConfirmDialog.dismiss();
            mPermissionConfirmDialog = null;
        }
    }

    /**
     * Opens this package's app details settings page, where the user can grant the camera
     * permission; its result code is not handled in onActivityResult.
     */
    private void goToSettings() {
        Intent myAppSettings = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, SETTINGS_ACTIVITY_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanned data always sets the card number, sets the expiry only when the scanner marks it
        // valid, and sets the CVV when present. The postal code only goes into the debug text.
        // Entry type becomes "scan" only on a result, and a cancelled scan keeps the previous
        // value.
        if (requestCode == SCAN_REQUEST_CODE) {
            String resultDisplayStr;
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                mAddCardView.setCreditCardNumber(scanResult.cardNumber);

                if (scanResult.isExpiryValid()) {
                    mAddCardView.setCreditCardExpiry(String.valueOf(scanResult.expiryMonth), String.valueOf(scanResult.expiryYear));
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    mAddCardView.setCreditCardCVC(scanResult.cvv);
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }
                cardEntryType = "scan";
            } else {
                resultDisplayStr = "Scan was canceled.";
            }
            // The summary toast is shown only when SDK logging is enabled.
            if(PRLog.ENABLE_LOGS)
                Utils.showNormalToast(this, resultDisplayStr);
        }
    }

    private void savePaymentMethodUsed() {
        // The same value 0 is saved to the preference and broadcast, so listeners match the stored
        // choice.
        Utils.setSharedPrefInt(getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", 0);
        LocalBroadCastHelper.sendLocalBroadcastPaymentMethodChanged(this, 0);
    }

    /**
     * Rebuilds the layout params with the current width and height and a bottom margin of
     * gutter_extra_large while the switch bar shows, or 0 otherwise, wrapping them for the
     * RelativeLayout parent.
     */
    private void udpateScrollViewBottomMargin(boolean isShowingSoftInput){
        ViewGroup.MarginLayoutParams originalLayoutParams = new ViewGroup.MarginLayoutParams(scrollView.getLayoutParams().width, scrollView.getLayoutParams().height);
        originalLayoutParams.bottomMargin = isShowingSoftInput ? getResources().getDimensionPixelSize(R.dimen.gutter_extra_large) : 0;
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(originalLayoutParams));
    }

}
