/*
 * Shows a PIN creation dialog, with this handler as the dialog's listener, and relays its outcome.
 * A SAVE result stores the new PIN as the account's temporary PIN and then reports success with
 * it. Any other result reports cancellation. The listener is called without a null check.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;

import com.calvanor.calvanor.AccountManager;

public class ResetPinHandler extends CalvaNorDialogListenerImpl{

    private final Context context;
    private final ResetPinListener listener;

    public ResetPinHandler(Context context, ResetPinListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * The dialog reports back to onDismiss here, so the handler must stay as its listener.
     */
    public void go() {
        new CreatePinDialog(context, this).show();
    }

    @Override
    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result,
                          final String pin) {
        // Only SAVE counts as success; DONE or any other result goes to onCanceled.
        if(CalvaNorDialog.Result.SAVE == result){
            AccountManager.getInstance().setTempPin(pin);
            listener.onResetPinSuccess(pin);
        }
        else{
            listener.onCanceled();
        }
    }

    public interface ResetPinListener{
        public void onResetPinSuccess(String pin);
        public void onCanceled();
    }
}
