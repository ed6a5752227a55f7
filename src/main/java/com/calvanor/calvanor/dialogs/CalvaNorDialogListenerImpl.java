/*
 * Implements both listener callbacks as no-ops, so a subclass can override just one.
 */
package com.calvanor.calvanor.dialogs;

public class CalvaNorDialogListenerImpl implements CalvaNorDialog.CalvaNorDialogListener {
    @Override
    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String message) {

    }

    @Override
    public void onEvent(CalvaNorDialog dialog, String event) {

    }
}
