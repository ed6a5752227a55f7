/*
 * An overlay with three panels: a machine-selection hint, a card panel and a funds panel.
 * showTutorial makes one panel visible with a step-specific message, and each known step writes a
 * shared preference flag recording that it was shown. Every call schedules an auto-dismiss that
 * acts only while this view is visible. A tap on any panel, or the timer, ends in dismissTutorial,
 * which hides the view and passes the current step to the listener. showTutorial leaves this
 * view's own visibility unchanged, so the caller has to make it visible.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

public class TutorialView extends RelativeLayout implements View.OnClickListener {

    public interface TutorialListener {
        void onTutorialDismiss(int tutorialNumber);
    }

    private final TextView fundsMessage;
    private final TextView cardMessage;

    private final LinearLayout cardTutorialLayout;
    private final LinearLayout fundsTutorialLayout;
    private final LinearLayout selectMachineLayout;

    private final ImageView cardArrow;

    /**
     * The last step passed to showTutorial; reported to the listener on dismissal.
     */
    private int step;

    /**
     * Kept so the next showTutorial can cancel the previous pending auto-dismiss.
     */
    private Handler autoDismissHandler = null;
    private Runnable autoDismissRunnable = null;

    private TutorialListener tutorialListener = null;

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_tutorial, this);

        selectMachineLayout = findViewById(R.id.tutorial1);
        cardTutorialLayout = findViewById(R.id.tutorial2);
        fundsTutorialLayout = findViewById(R.id.tutorial3);
        fundsMessage = findViewById(R.id.tutorial_funds_message);
        cardMessage = findViewById(R.id.tutorial_card_message);
        cardArrow = findViewById(R.id.card_tutorial_arrow);

        setClickListeners();
    }

    private void setClickListeners() {
        selectMachineLayout.setOnClickListener(this);
        cardTutorialLayout.setOnClickListener(this);
        fundsTutorialLayout.setOnClickListener(this);
    }

    private void showCardTutorial() {
        cardTutorialLayout.setVisibility(VISIBLE);
        selectMachineLayout.setVisibility(GONE);
        fundsTutorialLayout.setVisibility(GONE);
        cardArrow.setVisibility(VISIBLE);
    }

    private void showFundsTutorial() {
        fundsTutorialLayout.setVisibility(VISIBLE);
        selectMachineLayout.setVisibility(GONE);
        cardTutorialLayout.setVisibility(GONE);
        cardArrow.setVisibility(GONE);
    }

    /**
     * Fires the listener on every call, including calls from the timer and for an unknown step.
     */
    public void dismissTutorial() {
        this.setVisibility(GONE);
        if (tutorialListener != null) {
            tutorialListener.onTutorialDismiss(step);
        }
    }

    public void showTutorial(int step) {
        this.step = step;

        // Steps 2 and 5 share the card panel and steps 3 and 4 share the funds panel, differing
        // only in message and preference key.
        switch (step) {
            case 1:
                Utils.setSharedPrefBool(getContext(), "tutorial_select_machine_shown", true);
                selectMachineLayout.setVisibility(VISIBLE);
                cardTutorialLayout.setVisibility(GONE);
                fundsTutorialLayout.setVisibility(GONE);
                cardArrow.setVisibility(GONE);
                break;
            case 2:
                Utils.setSharedPrefBool(getContext(), "tutorial_swipe_up_after_mobile_verification_shown", true);
                cardMessage.setText(R.string.tutorial_card_swipe_up_msg);
                showCardTutorial();
                break;
            case 3:
                Utils.setSharedPrefBool(getContext(), "tutorial_fund_after_pr_credit_shown", true);
                fundsMessage.setText(R.string.tutorial_congrats_fund_account);

                showFundsTutorial();
                break;
            case 4:
                Utils.setSharedPrefBool(getContext(), "tutorial_after_signup_1_shown", true);
                fundsMessage.setText(R.string.tutorial_fund_amount);

                showFundsTutorial();
                break;
            case 5:
                Utils.setSharedPrefBool(getContext(), "tutorial_after_signup_2_shown", true);
                cardMessage.setText(R.string.tutorial_almost_there_swipe_up);
                showCardTutorial();
                break;
            // An unknown step dismisses at once, yet the timer below is still scheduled and will
            // find the view hidden.
            default:
                dismissTutorial();
        }

        // Auto-dismiss after five seconds if still showing
        if (autoDismissHandler != null) {
            // Cancelling the earlier runnable keeps a previous step's timer from cutting the new
            // one short.
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
        }
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a thread that has one, normally the UI thread.
        autoDismissHandler = new Handler();
        autoDismissRunnable = new Runnable() {
            @Override
            public void run() {
                // The posted runnable is not cancelled on dismissal, so this check keeps an already
                // dismissed view from being dismissed again.
                if (getVisibility() == VISIBLE) {
                    dismissTutorial();
                }
            }
        };
        autoDismissHandler.postDelayed(autoDismissRunnable, 5000);
    }

    @Override
    public void onClick(View v) {
        // Any tap on a panel dismisses, whichever step is showing.
        dismissTutorial();
    }

    public void setTutorialListener(TutorialListener tutorialListener) {
        this.tutorialListener = tutorialListener;
    }
}
