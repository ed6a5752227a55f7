/*
 * A dark-grey bottom bar that shows the prepaid balance and can slide off to the left to reveal
 * the reload bar, then slide back. swipeLeft animates x from 0 to -width over 500 ms, records
 * RELOAD_BAR with AccountManager and tells the listener. swipeRight, also reached through
 * onShowBalanceView, cancels any running slide-out and animates back to x=0, recording
 * PREPAID_BAR. One listener receives both flag-icon taps (currency switch) and swipe-left events.
 */
package com.calvanor.calvanor.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;

public class PrepaidBalanceView extends RelativeLayout implements ReloadBalanceView.OnShowBalanceViewListener
{
    private final TextView balanceLabel;
    private final ImageView flagIcon;
    private final TextView balanceView;
    private final View buttonSwipeLeft;

    private PrepaidBalanceInteractionListener listener;

    /**
     * Kept in a field so swipeRight can cancel a slide-out that is still running; otherwise both
     * animators would call setX on every frame.
     */
    private ValueAnimator slideOut;

    public interface PrepaidBalanceInteractionListener
    {
        void onSwitchCurrency();

        void onSwipeLeft();
    }


    public PrepaidBalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.prepaid_balance_view, this);
        setBackgroundResource(R.color.dark_grey);

        balanceLabel = findViewById(R.id.prepaid_balance_label);

        flagIcon = findViewById(R.id.prepaid_balance_icon);
        flagIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSwitchCurrency();
                }
            }
        });

        balanceView = findViewById(R.id.prepaid_balance_amount);

        buttonSwipeLeft = findViewById(R.id.btn_swipe_left);
        buttonSwipeLeft.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryManager.logEvent("User_BB_Opened");

                swipeLeft();
            }
        });
    }

    public void showSlider(boolean show)
    {
        buttonSwipeLeft.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void swipeRight()
    {
        if (slideOut != null) {
            slideOut.cancel();
        }
        // Starts from the current x, so a right swipe during a half-finished slide-out resumes
        // from there, e.g. x=-200 animates -200 to 0 over 500 ms.
        ValueAnimator slideIn = ValueAnimator.ofInt((int)getX(), 0);
        slideIn.setDuration(500);
        slideIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                setX((int) valueAnimator.getAnimatedValue());
            }
        });

        slideIn.start();

        AccountManager.getInstance().setBottomBarShown(AccountManager.BottomBarShown.PREPAID_BAR);
    }

    public void swipeLeft()
    {
        // Acts only when the bar sits fully in place at x=0, so a second tap while it is
        // off-screen or moving neither restarts the animation nor notifies AccountManager and the
        // listener again.
        if (getX() == 0)
        {
            // Ending at -getWidth places the bar just outside the left edge; before layout the
            // width is 0 and the bar would not move.
            slideOut = ValueAnimator.ofInt(0, -getWidth());
            slideOut.setDuration(500);
            slideOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    setX((int) valueAnimator.getAnimatedValue());
                }
            });

            slideOut.start();

            AccountManager.getInstance().setBottomBarShown(AccountManager.BottomBarShown.RELOAD_BAR);

            if (listener != null) {
                listener.onSwipeLeft();
            }
        }
    }

    /**
     * Jumps to the same off-screen position that swipeLeft ends at, without animation and without
     * updating AccountManager.
     */
    public void hideBalanceView()
    {
        setX(-getWidth());
    }

    public void showBalanceView()
    {
        setX(0);
    }

    /**
     * Despite its name, this listener also gets onSwipeLeft; a new call replaces the old listener,
     * and null silences both callbacks.
     */
    public void setSwitchCurrencyClickListener(PrepaidBalanceInteractionListener listener) {
        this.listener = listener;
    }


    /**
     * Currency must be non-null because currency.code() picks the white wallet icon; the label
     * text is reset on every call.
     */
    public void setBalance(long value, PRCurrency currency) {
        balanceLabel.setText(R.string.prepaid_balance);
        String balanceString = Utils.formatValueToDollars(value, currency);
        balanceView.setText(balanceString);
        flagIcon.setImageResource(Utils.getWalletResourceIdWhite(currency.code()));
    }

    @Override
    public void onShowBalanceView() {
        swipeRight();
    }

}
