/*
 * A horizontal reload bar that lets the user pick a funding amount and pay it by Google Pay, a
 * Masterpass card or a stored card, or add a card. Only the FragmentActivity constructor inflates
 * the layout and finds the child views; the XML constructor leaves them all null. setCreditCard
 * shows one payment control, chosen from the user's cards, Google Pay readiness and the
 * PAYMENT_METHOD_PREFERENCE shared preference. The funding amount lives in AccountManager, and
 * taps go to three optional listeners for card actions, returning to the balance bar and settings.
 * barCurrency is null until setCreditCard or setReloadAmount has run.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CurrencyEntryDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRUser;

public class ReloadBalanceView extends LinearLayout {

    private TextView reloadAmountTextView;
    private TextView cardLastFour;
    private ImageView cardType;
    private TextView masterPassLast4;
    private View cardView;
    private LinearLayout masterPassLayout;

    /**
     * Null when the view is built by the XML constructor; preference reads and the currency dialog
     * dereference it.
     */
    private FragmentActivity activity;

    private OnCardListener mOnCardListener;
    private OnShowBalanceViewListener mShowBalanceViewListener;
    private OnGearListener onGearListener;
    private Button addFundsButton;
    private FrameLayout googlePayHolder;
    /**
     * Passed unchanged to amount formatting, the currency dialog and Google Pay; while null,
     * isGooglePaySupported returns false.
     */
    private PRCurrency barCurrency;

    public ReloadBalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ReloadBalanceView(FragmentActivity activity) {
        super(activity);

        this.activity = activity;

        setOrientation(HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.reload_balance_view, this);
        setBackgroundResource(R.color.dark_grey);

        ImageView btnSwipeRight = findViewById(R.id.btn_swipe_right);
        btnSwipeRight.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FlurryManager.logEvent("User_BB_Closed");

                if (mShowBalanceViewListener != null)
                {
                    mShowBalanceViewListener.onShowBalanceView();
                }
            }
        });

        reloadAmountTextView = findViewById(R.id.reload_amount);
        reloadAmountTextView.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        doCurrencyEntry();
                    }
                });

        cardView= findViewById(R.id.card_view);
        cardView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mOnCardListener != null)
                {
                    FlurryManager.logEvent("User_BB_Reload");

                    // paymentType 0 comes from the stored-card tile; the Masterpass tile sends 2,
                    // the same value isMasterPassStoredAndPrefered reads as the Masterpass
                    // preference.
                    mOnCardListener.chargeCard(0);
                }
            }
        });

        cardType = findViewById(R.id.card_type);
        cardLastFour = findViewById(R.id.card_last_four);

        addFundsButton = findViewById(R.id.add_funds);
        addFundsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mOnCardListener != null)
                {
                    String deviceId = AccountManager.getInstance().getSessionId();
                    // The session id is attached as "_id" only when it is non-empty; otherwise the
                    // event is logged with null parameters.
                    FlurryManager.logEvent("User_BB_AddFunds", !TextUtils.isEmpty(deviceId) ?
                            FlurryManager.getDataMap("_id", deviceId) : null);

                    mOnCardListener.addCard();
                }
            }
        });

        masterPassLayout = findViewById(R.id.masterpass_last4_button_layout);
        masterPassLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCardListener != null) {
                    FlurryManager.logEvent("User_BB_Reload");

                    mOnCardListener.chargeCard(2);
                }
            }
        });
        masterPassLast4 = findViewById(R.id.masterpass_last4_text_view);

        googlePayHolder = findViewById(R.id.google_pay_layout);

        RelativeLayout googlePayButton = findViewById(R.id.googlepay_button);
        googlePayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses the funding amount held in AccountManager at tap time and the current
                // barCurrency, not the text shown in reloadAmountTextView.
                GooglePayManager.getInstance().startPayment(activity, barCurrency, AccountManager.getInstance().getFundingAmount());
            }
        });

        ImageView settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGearListener != null) {
                    onGearListener.onGearClicked();
                }
            }
        });
    }

    public void setOnCardListener(OnCardListener listener)
    {
        mOnCardListener = listener;
    }

    public void setOnShowBalanceViewListener(OnShowBalanceViewListener listener)
    {
        mShowBalanceViewListener = listener;
    }

    public void setOnGearListener(OnGearListener listener) {
        onGearListener = listener;
    }

    /**
     * With no user the old text is left in place; the amount is formatted without decimals.
     */
    private void refreshReloadAmount()
    {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null)
        {
            String reloadAmountString = Utils.formatValueToDollarsNoDecimals(AccountManager.getInstance().getFundingAmount(), barCurrency);
            reloadAmountTextView.setText(reloadAmountString);
        }
    }

    /**
     * Returns the same AccountManager amount that the Google Pay button charges.
     */
    public int getReloadAmount() {
        return AccountManager.getInstance().getFundingAmount();
    }

    private void setBarCurrency(PRCurrency currency) {
        barCurrency = currency;
    }

    /**
     * With no user only the currency is recorded and visibilities stay as they were; otherwise
     * each branch sets all four controls, leaving exactly one visible.
     */
    public void setCreditCard(PRCurrency currency)
    {
        setBarCurrency(currency);

        PRUser user = AccountManager.getInstance().getUser();

        if (user != null)
        {
            // Google Pay wins over every stored card once it is preferred, hiding the add-funds,
            // Masterpass and card controls.
            if (isGooglePayPrefered())
            {
                addFundsButton.setVisibility(GONE);
                masterPassLayout.setVisibility(GONE);
                cardView.setVisibility(GONE);

                googlePayHolder.setVisibility(VISIBLE);
            }
            else
            {
                googlePayHolder.setVisibility(GONE);

                boolean masterPassPref = isMasterPassStoredAndPrefered();
                PRCard card = user.getStoredCard(currency);
                PRCard masterpassCard = user.getMasterPassCard(currency);
                // Read here as well, because isMasterPassStoredAndPrefered only accepts 2 and the
                // -1 (no choice) case must also favour Masterpass.
                int pref = Utils.getSharedPrefInt(activity.getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", -1);

                // with no stored preference (-1) a Masterpass card is shown first
                if (masterpassCard != null && (masterPassPref || pref == -1))
                {
                    masterPassLast4.setText(masterpassCard.getLastFour());
                    masterPassLayout.setVisibility(VISIBLE);
                    addFundsButton.setVisibility(GONE);
                    cardView.setVisibility(GONE);
                }
                else
                {
                    // Example: pref=0 with both a Masterpass and a stored card gives
                    // masterPassPref false and pref != -1, so this branch shows the stored card;
                    // with no stored card it shows add-funds.
                    masterPassLayout.setVisibility(GONE);

                    if (card != null)
                    {
                        addFundsButton.setVisibility(GONE);

                        cardView.setVisibility(VISIBLE);
                        cardType.setImageResource(Utils.getResIdForCardType(card.getCardType()));
                        cardLastFour.setText(card.getLastFour());
                    }
                    else
                    {
                        cardView.setVisibility(GONE);
                        addFundsButton.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Stores the amount through updateAddFundsAmount, whereas the dialog path uses
     * recordUserChosenAmount; then it redisplays the amount in the given currency.
     */
    public void setReloadAmount(int amount, PRCurrency currency) {
        setBarCurrency(currency);

        AccountManager.getInstance().updateAddFundsAmount(amount);
        refreshReloadAmount();
    }


    private void doCurrencyEntry()
    {
        CurrencyEntryDialog dialog = new CurrencyEntryDialog(this.activity, barCurrency, new CalvaNorDialogListenerImpl()
        {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result dialogResult, String returnValue)
            {
                if (dialogResult == CalvaNorDialog.Result.DONE)
                {
                    // On DONE the dialog's return text is parsed as a whole number with
                    // Integer.valueOf, so non-numeric text would throw here.
                    int amount = Integer.valueOf(returnValue);

                    PRUser user = AccountManager.getInstance().getUser();
                    if (user != null)
                    {
                        // The chosen amount is stored and shown only when a user exists; otherwise
                        // it is dropped.
                        AccountManager.getInstance().recordUserChosenAmount(amount);

                        refreshReloadAmount();
                    }
                }
            }
        });

        dialog.show(true);

    }

    private boolean isGooglePaySupported()
    {
        // Needs Google Pay to be ready and the bar currency to be CAD or USD; a null currency
        // yields false.
        return GooglePayManager.getInstance().isGooglePayReady() &&
                (barCurrency != null && (PRCurrency.CAD.equals(barCurrency) || PRCurrency.USD.equals(barCurrency)));
    }

    private boolean isGooglePayPrefered()
    {
        int checkedId = Utils.getSharedPrefInt(activity.getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", -1);
        if (isGooglePaySupported())
        {
            // 1 selects Google Pay, 0 and 2 select another payment method
            if (checkedId == 1)
            {
                return true;
            }
            else if (checkedId == 0 || checkedId == 2)
            {
                return false;
            }
            else
            {
                PRUser user = AccountManager.getInstance().getUser();

                // With no saved choice, Google Pay is preferred only when there is no user or the
                // user has neither a stored nor a Masterpass card in barCurrency; e.g. pref -1
                // with a Masterpass card returns false.
                return user == null || (user.getStoredCard(barCurrency) == null && user.getMasterPassCard(barCurrency) == null);
            }
        }
        else
        {
            return false;
        }
    }

    private boolean isMasterPassStoredAndPrefered() {

        int checkedId = Utils.getSharedPrefInt(activity.getApplicationContext(), "PAYMENT_METHOD_PREFERENCE", -1);
        PRUser user = AccountManager.getInstance().getUser();

        // True only when the user has a Masterpass card in barCurrency and the saved preference is
        // exactly 2.
        return !(user == null || user.getMasterPassCard(barCurrency) == null)
                && checkedId == 2;
    }

    public interface OnCardListener
    {
        void chargeCard(int paymentType);
        void addCard();
    }

    /**
     * PrepaidBalanceView implements this to slide itself back into view.
     */
    public interface OnShowBalanceViewListener
    {
        void onShowBalanceView();
    }

    public interface OnGearListener {
        void onGearClicked();
    }
}
