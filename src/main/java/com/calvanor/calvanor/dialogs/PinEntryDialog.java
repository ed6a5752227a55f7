/*
 * Collects a PIN, and in confirm mode also a postal or zip code, then reports it to the listener
 * as Result.DONE with the parts joined by a colon. The constructors chain down to the
 * five-argument one, and each adds state: the currency sets the minimum postal length, a title
 * string overrides the title resource, and an auto-reload message turns on the toggle section.
 * initLayout binds the views and attaches a shared TextChangeListener, which enables the done
 * button only when the inputs are long enough. The keyboard done action applies the same length
 * checks. Forgot-PIN results and auto-reload taps reach the listener through a nested dialog and
 * through onEvent.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.Map;

public class PinEntryDialog extends CalvaNorDialog implements View.OnClickListener, TextView.OnEditorActionListener {

  /**
   * Event name passed to the listener's onEvent each time the user taps the auto-reload toggle.
   */
  public static final String EVENT_AUTO_RELOAD_TOOGLED = "auto_reload_toggled";

  private static final int MIN_PIN_LENGTH = 4;
  private static final int MIN_ZIP_LENGTH = 5;
  /**
   * Same value as EditorInfo.IME_ACTION_DONE; any other editor action is left to default handling.
   */
  private static final int IME_ACTION_DONE = 6;

  /**
   * These are static constants so they can serve as case labels in the switch in onClick.
   */
  private static final int doneButtonId = R.id.done;
  private static final int cancelButtonId = R.id.cancel;

  private EditText pinField;
  private EditText zipField;
  private EditText postalField;
  private TextView statusView;
  private Button doneButton;

  private final int titleResId;
  private int hintResId;
  private final boolean showForgotPin;
  /**
   * One watcher instance is shared by the PIN field and the postal field, so an edit in either
   * re-runs the same done-button check.
   */
  private final PinEntryDialog.TextChangeListener textWatcher;
  private PRCurrency currency;
  /**
   * Minimum length of the postal or zip field, not of the PIN: 6 for CAD and 5 for any other
   * currency. The PIN minimum is MIN_PIN_LENGTH.
   */
  private int pinLength;
  private boolean usesZip;
  private boolean confirmMode;
  private String title;
  private ToggleButton autoReloadToggle;
  private String autoReloadMsg;

  /*
  0. Initialization methods
   */
  public PinEntryDialog(final Context context,
                        final String title,
                        final boolean confirmMode,
                        final PRCurrency currency,
                        final CalvaNorDialog.CalvaNorDialogListener listener) {
    // The chained constructor sets confirmMode to false, so confirmMode has to be assigned after
    // this call.
    this(context, currency, listener);
    this.title = title;
    this.confirmMode = confirmMode;

    // Confirm mode replaces the default hint; the title stays the string passed in.
    if (confirmMode) {
      hintResId = R.string.confirm_pin_hint;
    }
  }

  /**
   * With an auto-reload message, the dialog shows it with the auto-reload toggle. isMasterPass is
   * not used by the dialog itself.
   */
  public PinEntryDialog(final Context context,
                        final String autoReloadMsg,
                        final PRCurrency currency,
                        final boolean isMasterPass,
                        final CalvaNorDialog.CalvaNorDialogListener listener) {
    // Only the message is stored here; initLayout shows the auto-reload section when the message
    // is non-empty.
    this(context, currency, listener);
    this.autoReloadMsg = autoReloadMsg;
  }

  public PinEntryDialog(final Context context,
      final PRCurrency currency,
      final CalvaNorDialog.CalvaNorDialogListener listener) {
    this(context, R.string.dialog_enter_pin, R.string.dialog_enter_pin_hint, true, listener);
    this.currency = currency;
    // Example: with CAD the postal field needs 6 characters before done enables, while USD needs
    // 5.
    this.pinLength = (PRCurrency.CAD.equals(currency)) ? 6 : 5;
    this.confirmMode = false;
  }

  public PinEntryDialog(final Context context,
      final int titleResId,
      final int hintResId,
      final boolean showForgotPin,
      final CalvaNorDialog.CalvaNorDialogListener listener) {
    // hintResId is not final because the confirm-mode constructor swaps it after this chain has
    // run.
    super(context, listener);
    this.titleResId = titleResId;
    this.hintResId = hintResId;
    this.showForgotPin = showForgotPin;
    this.textWatcher = new TextChangeListener();
  }

  /*
  1. Protected overrides / inherited
   */
  @Override
  protected View initLayout() {
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_entry, null);
    pinField = view.findViewById(R.id.pin_entry);
    // The text is cleared before the watcher is attached, so the watcher does not fire while
    // doneButton is still unassigned.
    pinField.setText("");
    pinField.setHint(hintResId);
    pinField.setOnEditorActionListener(this);
    pinField.addTextChangedListener(textWatcher);
    if (confirmMode) {
      // Confirm mode asks for the card's zip (or postal) code with the PIN.
      postalField = view.findViewById(R.id.postal_entry);
      postalField.setVisibility(View.VISIBLE);
      postalField.addTextChangedListener(textWatcher);
    }
    pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        /*
        * When edit text loses or gains focus
        *
        */
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Runs both when the field gains focus and when it loses focus.
        setAdjustResize();
      }
    });

    TextView tv = view.findViewById(R.id.title);
    // Title precedence: an explicit title string first, then the enter-PIN resource formatted with
    // the reload amount for the currency, then the plain titleResId.
    if (!TextUtils.isEmpty(title)) {
      tv.setText(title);
    } else {
      if (titleResId == R.string.dialog_enter_pin) {
        if (usesZip) {
          if (PRCurrency.CAD.equals(currency)) {
            tv.setText(getContext().getString(R.string.enter_pin_and_postal,
                AccountManager.getInstance().getReloadAmountString(currency)));
          } else {
            tv.setText(getContext().getString(R.string.enter_pin_and_zip,
                AccountManager.getInstance().getReloadAmountString(currency)));
          }
        } else {
          tv.setText(getContext().getString(R.string.dialog_enter_pin,
              AccountManager.getInstance().getReloadAmountString(currency)));
        }
      } else {
        tv.setText(titleResId);
      }
    }
    doneButton = view.findViewById(doneButtonId);
    doneButton.setOnClickListener(this);
    final TextView forgotPin = view.findViewById(R.id.forgot_pin);

    if (showForgotPin) {
      forgotPin.setOnClickListener(this);
    } else {
      forgotPin.setVisibility(View.GONE);
    }

    view.findViewById(cancelButtonId).setOnClickListener(this);

    // With no message the whole section is hidden and autoReloadToggle stays null, which
    // isToggleButtonOn and toggleToggleButtonState both check for.
    if (TextUtils.isEmpty(autoReloadMsg)) {
      view.findViewById(R.id.auto_reload_section).setVisibility(View.GONE);
    } else {
      ((TextView) view.findViewById(R.id.auto_reload_info)).setText(autoReloadMsg);
      autoReloadToggle = view.findViewById(R.id.auto_reload_switch);
      // Only a tap reports the toggle; toggleToggleButtonState does not.
      autoReloadToggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Without a listener, a tap only flips the toggle.
          if (getListener() != null) {
            getListener().onEvent(PinEntryDialog.this, EVENT_AUTO_RELOAD_TOOGLED);
          }
        }
      });
    }

    return view;
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case doneButtonId:
        // The watcher enables the done button only when the lengths pass, so this path relies on
        // that state and reports the joined value, for example 1234:K1A0B1.
        notifyDismiss(Result.DONE, getPinValue());
        break;
      case R.id.forgot_pin:
        FlurryManager.logEvent("User_ForgotPin",
                FlurryManager.getDataMap("status", "started"));
        // Only a CONTINUE result from the forgot-PIN dialog closes this dialog, passing that
        // dialog's value through as this dialog's result. Any other result logs the canceled
        // status and leaves PIN entry open.
        new ForgotPinDialog(getContext(), new CalvaNorDialogListenerImpl() {
          @Override
          public void onDismiss(final CalvaNorDialog dialog, final Result result, final String value) {
            if (result.equals(Result.CONTINUE)) {
              PinEntryDialog.this.notifyDismiss(result, value);
            } else {
              FlurryManager.logEvent("User_ForgotPin",
                      FlurryManager.getDataMap("status", "canceled"));
            }
          }
        }).show();
        break;
      default:
        // Reached by the cancel button and by any other view routed here; no result goes through
        // notifyDismiss on this path.
        cancel();
        break;
    }
  }

  @Override
  public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    if (actionId != IME_ACTION_DONE) {
      // Returning false lets the system handle other actions, such as next.
      return false;
    }
    // A PIN shorter than 4, or a short postal field in confirm mode, consumes the action but keeps
    // the dialog open. Like the done button, this path reports the joined value.
    if (pinField.getText().length() >= MIN_PIN_LENGTH
        && (!confirmMode || postalField == null || postalField.length() >= pinLength)) {
      notifyDismiss(Result.DONE, getPinValue());
    }
    return true;
  }

  @Override
  void notifyDismiss(final Result result, final String value) {
    // Hide keyboard
    hideKeyboard();
    // The keyboard is hidden before the base class notifies, so each result sent through
    // notifyDismiss, including the forwarded forgot-PIN result, closes the keyboard first.
    super.notifyDismiss(result, value);
  }

  public boolean isToggleButtonOn() {
    // Returns false both when the auto-reload section was hidden and before initLayout has run.
    return autoReloadToggle != null && autoReloadToggle.isChecked();
  }

  public void toggleToggleButtonState() {
    if (autoReloadToggle != null) {
      // Flips the checked state in code; this does not fire the click listener, so no onEvent is
      // sent.
      autoReloadToggle.setChecked(!autoReloadToggle.isChecked());
    }
  }

  public void dropFlurryEvent(final boolean autoReloadOn, final String status) {
    // Logs User_AutoReload with the status plus auto_reload set to "true" or "false"; the map from
    // getDataMap is changed in place before logging.
    Map<String, String> params = FlurryManager.getDataMap("status", status);
    params.put("auto_reload", String.valueOf(autoReloadOn));
    FlurryManager.logEvent("User_AutoReload", params);
  }

  /*
  3. Private methods and classes
   */
  private class TextChangeListener implements TextWatcher {
    @Override
    public void afterTextChanged(final Editable s) {
      // "Password" here means the PIN, which counts as valid at 4 or more characters.
      final boolean isPasswordValid = pinField.length() >= MIN_PIN_LENGTH;
      // Example in confirm mode with USD: a PIN of 1234 and a postal entry of 9410 keep done
      // disabled because the postal field needs 5 characters; typing a fifth character enables it.
      if (confirmMode && postalField != null) {
        if (postalField.length() >= pinLength) {
          doneButton.setEnabled(isPasswordValid);
        } else {
          doneButton.setEnabled(false);
        }
      } else if (usesZip && zipField != null) {
        if (zipField.length() >= pinLength) {
          doneButton.setEnabled(isPasswordValid);
        } else {
          doneButton.setEnabled(false);
        }
      } else {
        doneButton.setEnabled(isPasswordValid);
      }
    }

    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start,
                                  final int count,
                                  final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, 
                              final int start,
                              final int before, 
                              final int count) {
    }
  }

  /**
   * Returns the PIN alone, or the PIN, a colon and the postal or zip text when that field is in
   * use, e.g. 1234 or 1234:94105.
   */
  private String getPinValue() {
    String value = pinField.getText().toString();
    if (confirmMode && postalField != null) {
      value += ":" + postalField.getText().toString();
    } else if (usesZip && zipField != null) {
      value += ":" + zipField.getText().toString();
    }

    return value;
  }
}
