/*
 * Base for the device registration step views. Each subclass inflates its layout in init, names
 * its title and section, and refreshes from device info in updateUI. This class keeps the owning
 * DeviceRegistration activity and shows or hides the soft keyboard for it.
 */
package com.calvanor.calvanor.views.device;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

public abstract class BaseDeviceRegistrationView extends FrameLayout {

  public static final String COMMA = ",";

  private DeviceRegistration activity;

  public BaseDeviceRegistrationView(Context context) {
    super(context);
  }

  public BaseDeviceRegistrationView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BaseDeviceRegistrationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Only this constructor stores the activity and calls init; the other constructors leave
   * activity null and skip init. Because init runs inside the superclass constructor, any subclass
   * field with an initializer is assigned again after init returns.
   */
  BaseDeviceRegistrationView(DeviceRegistration activity) {
    super(activity);
    this.activity = activity;
    init();
  }

  protected abstract void init();

  public abstract int getTitle(boolean isEdit);

  public abstract ViewSection getViewSection();

  public void onViewResume() {
  }

  public enum ViewSection {
    SEARCH, IDENTITY, LOCATION, PICTURE, OTHER_INFO, PRICING, CONFIGURATION
  }

  public abstract void updateUI(final PRDeviceInfo deviceInfo, final boolean isEdit);

  DeviceRegistration getActivity() {
    return activity;
  }

  void hideKeyboard(View focusedView) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
  }

  void showKeyboard(View editText) {
    // The keyboard is shown only if the field actually takes focus.
    if(editText.requestFocus()) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
      }
    }
  }
}
