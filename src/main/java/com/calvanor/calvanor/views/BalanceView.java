/*
 * Shows a wallet's balance with its logo, an open/close toggle icon and an optional session
 * countdown, and reports taps to a BalanceViewListener. The open state lives only in the toggle
 * icon's tag, so every handler reads it from there and animateToggleIcon is the one place that
 * flips it. Taps on the logo, amount or icon end either in toggleFundingBar or in a simulated icon
 * click through handleBarTap. updateUI has to run before taps are handled, since it supplies the
 * wallet id and listener the handlers use; it also starts or stops the countdown.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRWallet;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class BalanceView extends RelativeLayout {
    /**
     * Values stored as the toggle icon's tag; they are boxed to Integer, so handlers compare them
     * with equals on the tag.
     */
    private static final int TAG_CLOSED = 0;
    private static final int TAG_OPEN = 1;
    /**
     * Rotation in degrees applied to the toggle icon when open; closing returns it to zero.
     */
    private static final float ROTATION_OPEN = +135f;
    private static final float ROTATION_CLOSED = 0f;
    private final ImageView balanceIcon;
    private final LinearLayout amountLayout;
    private final TextView labelView;
    private final TextView amountView;
    private final LinearLayout sessionTimerLayout;
    private final TextView timeRemainingView;
    private final ImageView toggleIcon;
    /**
     * Null whenever no countdown is running; startSessionTimer builds a new one only in that case.
     */
    private CountDownTimer sessionTimer;
    /**
     * Seconds left in the wallet's session; stopSessionTimer leaves it unchanged, which
     * onAttachedToWindow relies on to know a countdown was cut short.
     */
    private int secondsRemaining;
    private BalanceViewListener listener;
    private String walletId;
    /**
     * When false and a wallet is set, a logo tap acts like a bar tap instead of toggling the
     * funding bar directly.
     */
    private boolean allowCurrencyChange;
    private boolean currencyOpened;

    public BalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int layoutResource = R.layout.balance_view;
        LayoutInflater.from(context).inflate(layoutResource, this);

        balanceIcon = findViewById(R.id.balance_icon);
        balanceIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While open, a logo tap asks the listener to show wallets instead of toggling.
                if (toggleIcon.getTag().equals(TAG_OPEN)) {
                    listener.showWallets();
                } else {
                    // With currency change disallowed and a wallet chosen, the tap goes through
                    // the icon's own click handler; otherwise the funding bar toggles directly
                    // with byBarOrIcon set to true.
                    if (!allowCurrencyChange && walletId != null) {
                        handleBarTap();
                    } else {
                        FlurryManager.logEvent("EVENT_FUNDING_BAR_FLAG_TAPPED");
                        toggleFundingBar();
                    }
                }
            }
        });
        amountLayout = findViewById(R.id.balance_amount_layout);
        amountLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a wallet the tap toggles the funding bar and marks the currency as
                // opened; with one it simulates an icon click.
                if (walletId == null) {
                    currencyOpened = true;
                    FlurryManager.logEvent("EVENT_FUNDING_BAR_TAPPED_BUT_CURRENCY_OPENED");
                    toggleFundingBar();
                } else {
                    handleBarTap();
                }
            }
        });
        labelView = findViewById(R.id.balance_label);
        amountView = findViewById(R.id.balance_amount);
        sessionTimerLayout = findViewById(R.id.session_timer_layout);
        timeRemainingView = findViewById(R.id.time_remaining);
        toggleIcon = findViewById(R.id.plus_and_close_icon);
        // The bar starts closed, and every handler depends on this tag being present.
        toggleIcon.setTag(TAG_CLOSED);
        toggleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(walletId==null){
                    currencyOpened = true;
                    FlurryManager.logEvent("EVENT_FUNDING_BAR_TAPPED_BUT_CURRENCY_OPENED");
                    toggleFundingBar();
                }else {
                    // The icon path notifies the listener with byBarOrIcon false, which BottomBar
                    // passes on as the funding dialog's animate flag.
                    boolean wasOpen = toggleIcon.getTag().equals(TAG_OPEN);
                    logToggleEvent(!wasOpen, true);
                    animateToggleIcon(wasOpen);
                    if (listener != null) {
                        listener.onBalanceViewToggle(!wasOpen, false);
                    }
                }
            }
        });
        allowCurrencyChange = true;
    }

    private void logToggleEvent(boolean toOpen, boolean fromIcon){
        // The event carries "at" naming the source of the tap and "status" naming the state being
        // moved to.
        Map<String, String> map = FlurryManager.getDataMap("at", fromIcon ? "icon" : "bar");
        map.put("status", toOpen? "open" : "close");
        FlurryManager.logEvent("EVENT_FUNDING_BAR_TAPPED", map);
    }

    private void toggleFundingBar() {
        // Same sequence as the icon click, except the listener receives byBarOrIcon true.
        boolean wasOpen = toggleIcon.getTag().equals(TAG_OPEN);
        logToggleEvent(!wasOpen, true);
        animateToggleIcon(wasOpen);
        if (listener != null) {
            listener.onBalanceViewToggle(!wasOpen, true);
        }
    }

    private void startSessionTimer() {
        if (sessionTimer == null) {
            final BalanceView view = this;
            // Counts down from secondsRemaining, ticking once a second.
            sessionTimer = new CountDownTimer(
                    secondsRemaining * 1000,
                    1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Keeps the field in step with the timer so the label shows it and
                    // onAttachedToWindow can tell a countdown was running.
                    view.secondsRemaining = (int) (millisUntilFinished) / 1000;
                    view.updateTimeRemaining();
                }

                @Override
                public void onFinish() {
                    // On expiry the countdown is torn down before the listener is told to exit
                    // EBT; BottomBar handles that by switching to the USD wallet.
                    view.stopSessionTimer();
                    if (listener != null) {
                        listener.onExitEBT();
                    }
                }
            }.start();
        }
        sessionTimerLayout.setVisibility(VISIBLE);
    }

    private void stopSessionTimer() {
        sessionTimerLayout.setVisibility(GONE);

        if (sessionTimer != null) {
            sessionTimer.cancel();
            // Cleared so the next startSessionTimer builds a fresh timer from the current
            // secondsRemaining.
            sessionTimer = null;
        }
    }

    private void handleBarTap() {
        // newState is true when the bar is closed, meaning the tap should open it. changeIconState
        // then clicks the icon in both cases: a closed bar gives changeIconState(false), and true
        // != false fires the click. The icon's handler logs its own event as well as the one
        // logged here.
        boolean newState = toggleIcon.getTag().equals(TAG_CLOSED);
        changeIconState(!newState);
        logToggleEvent(newState, false);
    }

    /**
     * wasOpen is the state before the change; the tag is set to the opposite state and the icon
     * rotates there over 200 ms.
     */
    public void animateToggleIcon(boolean wasOpen) {
        float rotation;
        //Decide the rotation based on if its open or not
        if (wasOpen) {
            toggleIcon.setTag(TAG_CLOSED);
            rotation = ROTATION_CLOSED;
        } else {
            toggleIcon.setTag(TAG_OPEN);
            rotation = ROTATION_OPEN;
        }
        //Rotate
        toggleIcon.animate().rotation(rotation).setDuration(200);
    }

    /**
     * Clicks the icon only when its closed state differs from the argument: false opens a closed
     * bar, true closes an open one, and any other case does nothing.
     */
    public void changeIconState(boolean open) {
        if (toggleIcon.getTag().equals(TAG_CLOSED) != open) {
            toggleIcon.performClick();
        }
    }

    /**
     * The countdown is reset to zero first, so a wallet without a future session end stops any
     * running timer.
     */
    public void updateUI(String walletId, BalanceViewListener listener) {
        this.walletId = walletId;

        this.listener = listener;

        secondsRemaining = 0;

        PRUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            PRWallet wallet = user.getWallet(walletId);
            long balance = user.getBalance(walletId);

            // When the wallet reports isBNPLActive, the paylater label is shown and the balance
            // negated, e.g. a stored -2500 is displayed from 2500.
            if(wallet != null && wallet.isBNPLActive()) {
                labelView.setText(R.string.paylater_balance);
                balance = balance * -1;
            }
            else {
                labelView.setText(R.string.prepaid_balance);
            }

            amountView.setText(Utils.formatValueToDollars(balance, user.getCurrency(walletId)));

            // Configure wallet logo
            PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();

            // A logo URL from the public config wins; with no config or no URL the bundled white
            // icon for the wallet is used.
            String logoUrl = null;
            if (publicConfig != null)
                logoUrl = publicConfig.getBottomBarIconForWallet(walletId);
            if (logoUrl != null)
                Picasso.with(getContext()).load(logoUrl).into(balanceIcon);
            else {
                balanceIcon.setImageResource(Utils.getWalletResourceIdWhite(walletId));
            }

            // The end time is compared with the current time in seconds: an end of 1000 at a
            // current 940 leaves 60 seconds. An end already past gives zero or less, which stops
            // the timer below.
            if(null != wallet && wallet.getSessionEndTime() > 0){
                secondsRemaining = (int) (wallet.getSessionEndTime() - System.currentTimeMillis()/1000);
            }
        }

        // startSessionTimer keeps an existing timer, so only a call made while none is running
        // creates one.
        if (secondsRemaining > 0) {
            startSessionTimer();
        } else {
            stopSessionTimer();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A session countdown cut short by a detach is recomputed from the wallet's end time.
        if (secondsRemaining > 0) {
            updateUI(walletId, listener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here keeps the timer from ticking into a detached view; secondsRemaining stays
        // as the marker for reattach.
        stopSessionTimer();
        super.onDetachedFromWindow();
    }

    private void updateTimeRemaining() {
        // Utils.getTimeSince turns the remaining seconds into the label text.
        timeRemainingView.setText(Utils.getTimeSince(secondsRemaining));
    }

    public void setAllowCurrencyChange(boolean allowCurrencyChange) {
        this.allowCurrencyChange = allowCurrencyChange;
    }

    public interface BalanceViewListener{
        void showWallets();

        void onExitEBT();

        void onWalletChange(String walletId);

        void onBalanceViewToggle(boolean open, boolean byBarOrIcon);
    }

}
