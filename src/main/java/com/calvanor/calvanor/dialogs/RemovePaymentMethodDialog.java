/*
 * Asks the user to confirm removing a payment method, using the shared two-button layout with
 * every text set from string resources. The OK button reports Result.DONE with no value, and the
 * cancel button cancels.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class RemovePaymentMethodDialog extends CalvaNorDialog implements View.OnClickListener {
  private static final int okButtonId = R.id.ok;
  private static final int cancelButtonId = R.id.cancel;

  @Override
  protected View initLayout() {
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_two_button, null);
    ((TextView) view.findViewById(R.id.title)).setText(context.getResources().getString(R.string.confirmation_title));
    ((TextView) view.findViewById(R.id.message)).setText(context.getResources().getString(R.string.remove_payment_method));
    Button okButton = view.findViewById(okButtonId);
    // The confirm button's label comes from the card_removed string, not from the layout.
    okButton.setText(context.getResources().getString(R.string.card_removed));
    okButton.setOnClickListener(this);
    Button cancelButton = view.findViewById(cancelButtonId);
    cancelButton.setText(context.getResources().getString(R.string.cancel));
    cancelButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(final View v) {
    // Any click other than the OK button, including cancel, goes to cancel() instead of reporting
    // a result.
    switch (v.getId()) {
      case okButtonId:
        notifyDismiss(Result.DONE, null);
        break;
      default:
        cancel();
        break;
    }
  }

  public RemovePaymentMethodDialog(final Context context, final CalvaNorDialogListener listener) {
    super(context, listener);

  }
}
