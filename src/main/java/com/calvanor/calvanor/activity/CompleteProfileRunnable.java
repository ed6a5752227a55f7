package com.calvanor.calvanor.activity;

import com.calvanor.calvanor.dialogs.CompleteProfileDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRUser;

/**
 * Runnable that displays the complete profile dialog
 */
class CompleteProfileRunnable implements Runnable {
    /**
     * The Prefkey.
     */
    final String prefkey;
    /**
     * The Activity.
     */
    final CalvanorActivity activity;
    /**
     * The User.
     */
    final PRUser user;

    /**
     * Instantiates a new Complete profile runnable.
     *
     * @param activity the activity
     * @param user     the user
     * @param prefkey  the prefkey
     */
    CompleteProfileRunnable(CalvanorActivity activity, PRUser user, String prefkey) {
        this.activity = activity;
        this.user = user;
        this.prefkey = prefkey;
    }

    @Override
    public void run() {
        CompleteProfileDialog dialog = new CompleteProfileDialog(this.activity, new CompleteProfileDismissListener(this));
        dialog.show();
        // The preference is set right after showing the dialog, not when it is dismissed, so
        // closing it without finishing still marks it as shown.
        Utils.setSharedPrefBool(activity.getApplicationContext(), prefkey, true);
    }
}
