package com.calvanor.calvanor.activity;

import com.calvanor.calvanor.helpers.Utils;

/**
 * Runnable that shows the add funds tutorial after the complete profile dialog was dismissed
 */
class TutorialCheckRunnable implements Runnable {
    /**
     * Listener for the dialog
     */
    private final CompleteProfileDismissListener listener;

    /**
     * Instantiates a new Tutorial check runnable.
     *
     * @param listener the listener
     */
    TutorialCheckRunnable(CompleteProfileDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The flag is set before the preference and balance checks, so once this runs the tutorial
        // counts as showing even when step 3 is not shown.
        if (!listener.outer.activity.isTutorialShowing) {
            listener.outer.activity.isTutorialShowing = true;
            if (!Utils.getSharedPrefBool(listener.outer.activity.getApplicationContext(), "tutorial_fund_after_pr_credit_shown")) {
                // Step 3 is shown only when the balance of the wallet selected in the bottom bar
                // is zero or below.
                if (listener.outer.user.getBalance(listener.outer.activity.bottomBar.getWalletId()) <= 0) {
                    listener.outer.activity.showTutorialStep(3);
                }
            }
        }
    }
}
