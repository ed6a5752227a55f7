/*
 * Edits four pulse timing numbers and reports them as one comma-separated string with Result.SAVE.
 * updateUI fills the fields from a PRPricing. Saving happens on the save button or on the keyboard
 * done action in any of the four fields, and the cancel button cancels.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.models.PRPricing;

public class PulseTimingFieldsDialog extends CalvaNorDialog implements View.OnClickListener, TextView.OnEditorActionListener {
  private static final int IME_ACTION_DONE = 6;
  private static final int saveButtonId = R.id.save;
  private static final int cancelButtonId = R.id.cancel;
  private static final String SEPARATOR = ",";
  /**
   * A timing value equal to this is shown as an empty field instead of a number.
   */
  private static final int NO_VALUE = -1;

  private EditText onTimeField;
  private EditText offTimeField;
  private EditText inhibitThresholdField;
  private EditText maxWidthField;

  /**
   * Notifies the dialog listener of the entered timing values, joined by commas.
   */
  private void saveTimingValues() {
    final String onTime = onTimeField.getText().toString();
    final String offTime = offTimeField.getText().toString();
    final String thresh = inhibitThresholdField.getText().toString();
    final String width = maxWidthField.getText().toString();

    // No validation or trimming happens. The order is always on, off, threshold, width, and an
    // empty field leaves an empty slot, e.g. "120,80,,30".
    notifyDismiss(Result.SAVE, onTime + SEPARATOR + offTime + SEPARATOR + thresh + SEPARATOR + width);
  }

  @Override
  protected View initLayout() {
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pulse_timing_fields, null);

    onTimeField = view.findViewById(R.id.pulse_on_time);
    offTimeField = view.findViewById(R.id.pulse_off_time);
    inhibitThresholdField = view.findViewById(R.id.pulse_inhib_thresh);
    maxWidthField = view.findViewById(R.id.pulse_max_width);
    onTimeField.setOnEditorActionListener(this);
    offTimeField.setOnEditorActionListener(this);
    inhibitThresholdField.setOnEditorActionListener(this);
    maxWidthField.setOnEditorActionListener(this);

    view.findViewById(saveButtonId).setOnClickListener(this);
    view.findViewById(cancelButtonId).setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case saveButtonId:
        saveTimingValues();
        break;
      default:
        cancel();
        break;
    }
  }

  @Override
  public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    if (actionId != IME_ACTION_DONE) {
      return false;
    }
    // Done in any one field saves all four at once, even if the others are still empty.
    saveTimingValues();
    return true;
  }

  /**
   * initLayout must have run first, since the fields are assigned there; a null pricing leaves the
   * fields as they are.
   */
  public void updateUI(final PRPricing pricingInfo) {
    if (pricingInfo != null) {
      onTimeField.setText(formatTimingValue(pricingInfo.getPulseOnTime()));
      offTimeField.setText(formatTimingValue(pricingInfo.getPulseOffTime()));
      inhibitThresholdField.setText(formatTimingValue(pricingInfo.getPulseInhibitThreshold()));
      maxWidthField.setText(formatTimingValue(pricingInfo.getPulseMaxWidth()));
    }
  }

  public PulseTimingFieldsDialog(final Context context, final CalvaNorDialogListener listener) {
    super(context, listener);
  }

  private String formatTimingValue(final int value) {
    // Example: 250 becomes "250", and -1 becomes "".
    return NO_VALUE != value ? String.valueOf(value) : "";
  }
}
