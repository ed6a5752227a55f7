package com.calvanor.calvanor.activity;

import android.os.Handler;

import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;

/**
 * Listener for dismissing the Complete profile dialog
 */
class CompleteProfileDismissListener extends CalvaNorDialogListenerImpl{
    /**
     * The Outer.
     */
    final CompleteProfileRunnable outer;

    /**
     * Instantiates a new Complete profile dismiss listener.
     *
     * @param outer the outer
     */
    CompleteProfileDismissListener(CompleteProfileRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String clientReferenceString) {
        Handler handler = new Handler();
        // Waits two seconds after the dialog closes before checking the tutorial. The Handler
        // binds to the calling thread's Looper, so onDismiss must run on a thread that has one.
        handler.postDelayed(new TutorialCheckRunnable(this), 2000);
    }
}
