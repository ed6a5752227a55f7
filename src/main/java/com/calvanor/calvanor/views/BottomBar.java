/*
 * Bottom bar of the main screen that shows either guest sign-in layouts or a BalanceView, and
 * opens a funding dialog or onboarding sheet over it. It listens to both the BalanceView and the
 * funding dialog: a toggle from either reaches setBottomBarOpen, which shows or hides the dialog,
 * swaps the balance view's visibility and reports the new state to the BottomBarListener. The
 * selected wallet id is shared with the balance view and dialog through updateUI and
 * onWalletChange. setActivityAndListener needs to run before the bar opens, since the dialog and
 * onboarding sheet receive the stored activity, which is null until then.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.views.funding.BottomBarDialog;
import com.calvanor.calvanor.views.funding.FundingBar;
import com.calvanor.calvanor.views.onboarding.BottomBarType;
import com.calvanor.calvanor.views.onboarding.OnboardingSheet;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRWallet;

import org.json.JSONObject;

public class BottomBar extends RelativeLayout implements BalanceView.BalanceViewListener, FundingBar.FundingBarListener {
    private Activity activity;
    private BalanceView balanceView;
    private LinearLayout guestLayout;
    private LinearLayout signInOnlyGuestLayout;
    private BottomBarListener bottomBarListener;
    /**
     * True while the funding dialog is meant to be open; applyWalletId reads it to keep the stored
     * wallet unchanged during funding.
     */
    private boolean bottomBarOpen;
    private BottomBarDialog fundingBarDialog;
    private View maskView;
    private String walletId;
    /**
     * Set while the funding dialog is visible; updateCurrency ignores calls during that time.
     */
    private boolean fundingBarShowing;
    private OnboardingSheet onboardingSheet;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @RequiresApi(api = 21)
    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Opens or closes the bottom bar
     * @param shouldOpen
     */
    private void setBottomBarOpen(boolean shouldOpen, boolean byBarOrIcon) {
        bottomBarOpen = shouldOpen;

        /*
         * If the bottom bar should be opened,
         * call the dialog and show the funding bar
         */
        if (bottomBarOpen) {
            // byBarOrIcon becomes the dialog's animate flag: true from a bar or logo toggle, false
            // from an icon click or from the dialog itself.
            showFundingBar(byBarOrIcon);

            //Hide the balance view
            balanceView.setVisibility(View.GONE);

            /*
             * If the bottom bar is closing, do the opposite.
             */
        } else {
            hideFundingBarDialog();

            //Unhide the balance view
            balanceView.setVisibility(View.VISIBLE);

            // Resets the toggle icon to closed with zero rotation; a close started by the dialog
            // never touched the icon, and a close started by the icon just sets the same state
            // again.
            balanceView.animateToggleIcon(true);
        }

        //Notify the listener that the open status has changed
        if (bottomBarListener != null)
            bottomBarListener.onBottomBarOpenStatusChange(bottomBarOpen);
    }



    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View frame = inflater.inflate(R.layout.layout_bottom_bar, this);

        balanceView = findViewById(R.id.balance_view);

        guestLayout = frame.findViewById(R.id.guest_view);
        Button signInButton = guestLayout.findViewById(R.id.guest_view_button_signin);
        Button newUserButton = guestLayout.findViewById(R.id.guest_view_button_newuser);

        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomBarListener != null) {
                    bottomBarListener.onSignInButtonClicked();
                    FlurryManager.logEvent("EVENT_BB_GUEST_SIGNIN");
                }
            }
        });

        newUserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomBarListener != null) {
                    bottomBarListener.onNewUserButtonClicked();
                }
            }
        });

        signInOnlyGuestLayout = frame.findViewById(R.id.signin_only_guest_view);
        Button stillButton = signInOnlyGuestLayout.findViewById(R.id.signin_only_guest_view_button);

        stillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomBarListener != null) {
                    bottomBarListener.onSignInButtonClicked();
                    FlurryManager.logEvent("EVENT_BB_GUEST_SIGNIN");
                }
            }
        });

        maskView = findViewById(R.id.bottom_bar_mask);
        // The empty listener makes the mask clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The user's default currency picks the first wallet, with USD when there is no user or no
        // default.
        PRCurrency currency = null;
        if (AccountManager.getInstance().getUser() != null){
            currency = AccountManager.getInstance().getUser().getDefaultCurrency();
        }
        if (currency == null){
            currency = PRCurrency.USD;
        }
        // Runs before the dialog exists; updateUI's null check on fundingBarDialog covers this
        // call, and bottomBarListener is still null, so no wallet change is reported to a host.
        updateCurrency(currency);
        fundingBarDialog = new BottomBarDialog(getContext(), this);

        onboardingSheet = new OnboardingSheet(getContext(), this);
    }

    /**
     * Opens the FundingBarDialog
     * @param animate
     */
    private void showFundingBar(boolean animate) {

        // Passes the stored activity, so setActivityAndListener has to have been called.
        fundingBarDialog.updateUI(walletId, this.activity, animate);
        fundingBarDialog.show();

        fundingBarShowing = true;
    }


    private void applyWalletId(String walletId) {
        // While the bar is open only the balance view is refreshed; the stored wallet id and the
        // dialog keep their wallet.
        if(!bottomBarOpen) {
            this.walletId = walletId;
            updateUI();
        }
        else {
            balanceView.updateUI(walletId, this);
        }
    }

    /**
     * Shows the guest view of the bottombar. If signInGuest is true, this will
     * only show the signin option.
     *
     * @param signInGuest
     */
    public void chooseGuestView(boolean signInGuest) {
        // The two guest layouts are shown one at a time, and either way the balance view is
        // hidden.
        signInOnlyGuestLayout.setVisibility(signInGuest ? VISIBLE : GONE);
        guestLayout.setVisibility(signInGuest ? GONE : VISIBLE);
        balanceView.setVisibility(GONE);
    }

    public PRCurrency getCurrency() {
        PRUser user = AccountManager.getInstance().getUser();
        if (user != null)
            return user.getCurrency(walletId);
        else
            return PRCurrency.USD;
    }

    public void hideFundingBarDialog () {
        // hide keeps the dialog instance for the next showFundingBar; the flag is cleared even
        // when the dialog was not showing, so currency updates resume.
        if (fundingBarDialog != null && fundingBarDialog.isShowing()) {
            fundingBarDialog.hide();
        }
        fundingBarShowing = false;
    }

    public void hideOnboardingSheet() {
        if(onboardingSheet != null && onboardingSheet.isShowing()) {
            onboardingSheet.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results are passed on only to the onboarding sheet.
        if (null != this.onboardingSheet)
            this.onboardingSheet.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBalanceViewToggle(boolean shouldOpen, boolean byBarOrIcon) {
        setBottomBarOpen(shouldOpen, byBarOrIcon);
    }

    /**
     * Passthrough from the funding dialog to open or close the bottom bar.
     * @param shouldOpen
     */
    @Override
    public void onFundingBarStateChange(boolean shouldOpen) {
        // The dialog path opens or closes without animation.
        setBottomBarOpen(shouldOpen, false);
    }

    @Override
    public void onExitEBT() {
        // Exiting EBT, as when the session countdown ends, returns to the USD wallet.
        onWalletChange("USD");
    }

    /**
     * A wallet has been selected
     * @param walletId
     */
    @Override
    public void onWalletChange(String walletId) {
        // The id is stored before refreshing so the balance view and dialog use the new wallet;
        // the host is informed afterwards.
        this.walletId = walletId;
        updateUI();

        if (bottomBarListener != null) {
            bottomBarListener.onWalletChange(walletId);
        }
    }

    /**
     * Makes sure the dialog is opened with the requested viewtype. Can be used to either open the bottombar or the onboarding bottom sheet
     * @param type
     */
    public void openBottomBar(BottomBarType type) {
        // Funding opens through the balance view's icon: changeIconState(false) clicks it only
        // when closed, which runs the normal toggle path; other types go to the onboarding sheet.
        if (type == BottomBarType.BOTTOM_BAR_SHOW_TYPE_FUNDING)
            balanceView.changeIconState(false);
        else {
            onboardingSheet.setMode(type, activity, false, null);
            onboardingSheet.show();
        }
    }

    public void fundUsingGooglePlay(String walletId, int amount, JSONObject encodedBilling) {
        fundingBarDialog.fundWithGooglePay(walletId, amount, encodedBilling);
    }

    public String getWalletId(){
        return walletId;
    }

    /**
     * Sets the activity and listener
     * @param activity
     * @param bottomBarListener
     */
    public void setActivityAndListener(Activity activity, BottomBarListener bottomBarListener) {
        this.activity = activity;
        this.bottomBarListener = bottomBarListener;
    }

    public void setAllowCurrencyChange(boolean allowCurrencyChange) {
        balanceView.setAllowCurrencyChange(allowCurrencyChange);
        fundingBarDialog.setAllowCurrencyChange(allowCurrencyChange);
    }

    public void showLogin(String email) {
        onboardingSheet.setMode(BottomBarType.BOTTOM_BAR_SHOW_TYPE_LOGIN, activity, false, email);
        onboardingSheet.show();
    }

    public void maskBottomBar(boolean maskBar) {
        maskView.setVisibility(maskBar ? VISIBLE : GONE);
    }

    public void updateCurrency(PRCurrency currency){
        // While the funding dialog shows, currency changes are ignored so the wallet does not
        // switch underneath it.
        if (fundingBarShowing) {
            return;
        }
        if (currency == null){
            // A null currency only refreshes the current wallet.
            updateUI();
        }
        else if (walletId == null){
            //No wallet selected yet, start with the wallet of the given currency
            onWalletChange(currency.code());
            // With the bar closed this stores the same id again and refreshes a second time.
            applyWalletId(currency.code());
        }else{
            PRUser user = AccountManager.getInstance().getUser();
            if (user != null){
                PRWallet wallet = user.getWallet(walletId);
                if (wallet != null){
                    // A selected wallet whose currency code differs from the given one is replaced
                    // by the wallet named by that code; applyWalletId below then reads the updated
                    // walletId field.
                    if (!wallet.getCurrency().code().equals(currency.code()))
                        onWalletChange(currency.code());
                }
            }
            applyWalletId(walletId);
        }
    }

    public void updateUI() {
        if (AccountManager.getInstance().isGuestSession()) {
            // A guest sees the full guest layout unless the sign-in-only layout was chosen, so
            // chooseGuestView's choice survives refreshes.
            guestLayout.setVisibility(signInOnlyGuestLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
            balanceView.setVisibility(GONE);
        } else {
            guestLayout.setVisibility(GONE);
            signInOnlyGuestLayout.setVisibility(GONE);
            balanceView.setVisibility(VISIBLE);
            balanceView.updateUI(walletId, this);
            // Null only while initViews runs, before the dialog is created.
            if (null != fundingBarDialog)
                fundingBarDialog.updateUI(walletId, this.activity,false);
        }
    }

    /**
     * Listener for bar and currency change callbacks
     */
    public interface BottomBarListener {
        void onBottomBarOpenStatusChange(boolean isOpen);
        void onWalletChange(String walletID);
        void onSignInButtonClicked();
        void onNewUserButtonClicked();
    }

    @Override
    public void showWallets() {

    }

}
