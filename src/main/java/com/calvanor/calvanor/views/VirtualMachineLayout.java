/*
 * Shows a card for a virtual machine whose device details may not have arrived yet. It polls on a
 * timer until they do, then fills in the favorite button, thumbnail, preset amount picker and
 * action button. A Handler drives the polling: pollDeviceStatus reschedules itself through
 * setupTimerToCheckInNSeconds with a growing delay and hands over to updateView once device info
 * exists. Attaching to a window restarts polling and detaching cancels it. The chosen preset is
 * tracked by selectedIndex into amountFields, whose labels are mirrored in amountLabels for the
 * dropdown list. That index feeds both the Google Pay button and getTipAmount.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRAmountField;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineLayout extends BaseMachineCard {

  /**
   * Base polling delay in milliseconds; later waits are this value times the poll count.
   */
  private static final int checkIntervalMillis = 2000;

  private final ImageView deviceImage;
  private final ImageView spinnerArrow;
  private final TextView selectedPresetText;
  private final Button actionButton;
  private final Button favButton;
  private final TextView connectionStatus;
  /**
   * Status texts shown while waiting for device info, picked by poll count, with the last one
   * repeating once the count passes the array's end.
   */
  private final String[] connectionMessages;
  /**
   * Posts the polling ticks; every pending tick is removed on attach and on detach.
   */
  private final Handler handler;
  private final FrameLayout presetOptionsContainer;
  private final RelativeLayout presetLayout;
  /**
   * Built over amountLabels, which ArrayAdapter uses as its backing list, so edits to that list
   * followed by notifyDataSetChanged update the dropdown.
   */
  private final ArrayAdapter presetAdapter;
  private final List<String> amountLabels = new ArrayList<>();

  /**
   * Null until presets first load; kept in the same order as amountLabels, so a dropdown row index
   * is also an index here.
   */
  private List<PRAmountField> amountFields;
  /**
   * Index of the chosen preset in amountFields; kept across reloads and reset to 0 only when a
   * reload brings too few presets.
   */
  private int selectedIndex = 0;
  /**
   * Number of polls that found no device info; it picks the status message and stretches the next
   * delay, and is never reset.
   */
  private int checkCount = 0;
  private Activity parentActivity;

  public VirtualMachineLayout(Activity activity, PRDevice device, final CardActionsListener actionsListener) {
    super(activity, device, actionsListener, null);

    parentActivity = activity;
    handler = new Handler();

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.layout_virtual_machine_card, this, true);
    this.deviceImage = findViewById(R.id.device_image);
    actionButton = findViewById(R.id.action_btn);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps are forwarded only for a logged-in user; otherwise the click does nothing.
        if (actionsListener != null && AccountManager.getInstance().isUserLoggedIn()) {
          actionsListener.onTap();
        }
      }
    });
    connectionStatus = findViewById(R.id.connection_status);

    favButton = findViewById(R.id.fav_button);
    favButton.setVisibility(GONE);
    favButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button's selected state mirrors the favorite state, so a click flips it.
        final boolean addingToFavs = !favButton.isSelected();

        FlurryManager.logEvent(addingToFavs ? "User_Favorited" : "User_UnFavorited");

        // Add or remove this machine from user's favorite list!
        FavoritesManager favManager = AccountManager.getInstance().getFavoritesManager();
        // An empty id means there is no device, so only the button state flips and the favorites
        // list is left unchanged.
        final String devStrId = device != null ? String.valueOf(device.getDeviceId()) : "";

        if (!TextUtils.isEmpty(devStrId)) {
          if (addingToFavs) {
            favManager.add(devStrId);
          } else {
            favManager.remove(devStrId);
          }
        }

        favButton.setSelected(addingToFavs);
      }
    });

    presetOptionsContainer = findViewById(R.id.preset_options_container);
    presetLayout = findViewById(R.id.preset_layout);
    final RelativeLayout holderLayout = findViewById(R.id.holder_layout);
    holderLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // some devices may return just one or no preset amount.
        if (amountFields != null && amountFields.size() > 1) {
          togglePresetOptions();
        } else {
          hidePresetOptions();
        }
      }
    });
    selectedPresetText = findViewById(R.id.selected_preset_textview);
    spinnerArrow = findViewById(R.id.spinner_arrow);

    ListView lineItemsList = findViewById(R.id.preset_amount_listview);
    presetAdapter = new ArrayAdapter(getContext(), R.layout.spinner_drop_down, amountLabels);
    lineItemsList.setAdapter(presetAdapter);
    lineItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The row index maps straight into amountFields because both lists share one order.
        if (amountFields == null || amountFields.get(index) == null) {
          return;
        }

        PRAmountField amountField = amountFields.get(index);
        if (amountField != null) {
          // Stores the choice for Google Pay and getTipAmount; the list must be open with more
          // than one row to be tapped, so the toggle below closes it.
          selectedIndex = index;

          setSelectedPriceText(amountField.getLabel());

          // update price text view ref and hide presets container
          togglePresetOptions();
        }
      }
    });

    FrameLayout googlePayLayout = findViewById(R.id.google_pay_layout);
    // Visibility is decided once, from Google Pay readiness at construction time.
    googlePayLayout.setVisibility(GooglePayManager.getInstance().isGooglePayReady() ? VISIBLE : GONE);
    googlePayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Does nothing until presets have loaded; the currency passed is null when the device has
        // no info.
        if(amountFields != null && amountFields.size() > selectedIndex) {
          PRAmountField amountField = amountFields.get(selectedIndex);
          GooglePayManager.getInstance().startPayment(activity, device.getDeviceInfo() != null ? device.getDeviceInfo().getCurrency() : null,
                  amountField.getAmount(), 1, null);
        }
      }
    });

    // Must be loaded before the first scheduled poll, which indexes into this array.
    connectionMessages = getResources().getStringArray(R.array.virtual_device_connection_messages);

    // check again later whether the device info has arrived.
    setupTimerToCheckInNSeconds(checkIntervalMillis);
  }

  /**
   * Each tick without device info shows message checkCount (clamped to the last) and, after
   * incrementing, waits checkCount × 2000 ms. So the first tick fires at 2000 ms showing message
   * 0, then waits of 2000, 4000 and 6000 ms follow with messages 1, 2 and 3. Once info exists it
   * calls updateView and stops rescheduling.
   */
  private void pollDeviceStatus() {
    if (device == null || device.getDeviceInfo() == null) {

      int msgIdx = checkCount >= connectionMessages.length ? (connectionMessages.length - 1) : checkCount;
      connectionStatus.setText(connectionMessages[msgIdx]);

      int millis = (++checkCount) * checkIntervalMillis;
      setupTimerToCheckInNSeconds(millis);
    } else {
      updateView(false);
    }
  }

  /**
   * Ignores bitmaps passed in from the base card; this card sets its image only through
   * loadDeviceImage.
   */
  @Override
  public void setMachineImage(Bitmap image) {
  }

  private void hidePresetOptions() {
    // Closes the list only if it is open, by way of the toggle, which acts only when the adapter
    // holds more than one entry.
    if (presetOptionsContainer.getVisibility() == VISIBLE) {
      togglePresetOptions();
    }
  }

  /**
   * Rebuilds the preset picker from the device's presets; device must be non-null, which
   * updateView checks before calling this.
   */
  private void loadAmountPresets() {
    hidePresetOptions();

    PRDeviceInfo deviceInfo = device.getDeviceInfo();
    if (deviceInfo != null
            && deviceInfo.getAmountPresets() != null
            && !deviceInfo.getAmountPresets().isEmpty()) {

      if (amountFields == null) {
        amountFields = new ArrayList<>();
      }

      // Replaces the contents rather than the list, so amountFields stays the same object after
      // the first load.
      amountFields.clear();
      amountFields.addAll(deviceInfo.getAmountPresets());
      presetLayout.setVisibility(VISIBLE);

      if (presetAdapter != null) {
        // Clearing an ArrayAdapter built from a List empties that list, so this empties
        // amountLabels; without it each reload would append duplicate labels.
        presetAdapter.clear();
      }

      for (PRAmountField amountField : amountFields) {
        amountLabels.add(amountField.getLabel());
      }

      // With one preset the list never opens, so its arrow is hidden.
      spinnerArrow.setVisibility(amountLabels.size() == 1 ? GONE : VISIBLE);

      if (presetAdapter != null) {
        presetAdapter.notifyDataSetChanged();
      }

      // Shows the label at selectedIndex, which is kept across reloads and starts at the first
      // preset. It falls back to the first preset when a reload brings fewer presets.
      if (selectedIndex >= amountLabels.size()) {
        selectedIndex = 0;
      }
      setSelectedPriceText(amountLabels.get(selectedIndex));
    } else {
      // Without presets the whole picker is hidden.
      presetLayout.setVisibility(GONE);
    }
  }

  // loads device thumbnail and adjusts height/width of thumbnail if necessary.
  private void loadDeviceImage(final String imageUrl) {
    // load the thumbnail if set, otherwise the logo
    if (!TextUtils.isEmpty(imageUrl)) {
      Picasso.with(getContext())
              .load(imageUrl)
              .placeholder(R.drawable.calvanor_logo)
              .resizeDimen(R.dimen.pos_image_size_in_card, R.dimen.pos_image_size_in_card)
              .transform(new CropCircleTransformation())
              .centerInside()
              .into(deviceImage);
    } else {
      Picasso.with(getContext())
              .load(R.drawable.calvanor_logo_only)
              .resizeDimen(R.dimen.pos_image_size_in_card, R.dimen.pos_image_size_in_card)
              .transform(new CropCircleTransformation())
              .centerInside()
              .into(deviceImage);
    }
    // The card dimension applies to logged-in users and the classic layout dimension otherwise,
    // while Picasso always resizes to the card dimension.
    final int size = (int) (AccountManager.getInstance().isUserLoggedIn() ?
            getResources().getDimension(R.dimen.pos_image_size_in_card) :
            getResources().getDimension(R.dimen.pos_image_size_classic_layout));

    // We are using a circle transform for image, so we want same height and width.
    deviceImage.getLayoutParams().height = size;
    deviceImage.getLayoutParams().width = size;

    // Changing the layout params fields directly does not trigger a relayout, so one is requested
    // here.
    deviceImage.requestLayout();
  }

  private void togglePresetOptions() {
    // Does nothing with zero or one entry, even if the container is currently visible.
    if(presetAdapter != null && presetAdapter.getCount() > 1) {
      if (presetOptionsContainer.getVisibility() == GONE) {
        presetOptionsContainer.setVisibility(VISIBLE);
      } else {
        presetOptionsContainer.setVisibility(GONE);
      }
    }
  }

  public int getTipAmount() {
    // Returns the selected preset's amount, or 0 when presets are not loaded or the index is out
    // of range.
    if(amountFields != null && amountFields.size() > selectedIndex) {
      return amountFields.get(selectedIndex).getAmount();
    }

    return 0;
  }

  public void handleButtonsState() {
    // The button is always shown but enabled only for a logged-in user.
    actionButton.setVisibility(VISIBLE);
    actionButton.setEnabled(AccountManager.getInstance().isUserLoggedIn());
  }

  @Override
  public void updateView(final boolean updateLocation) {
    // A null device leaves the card unchanged; without device info only the logo placeholder is
    // loaded, and polling keeps going.
    if (device != null) {
      PRDeviceInfo deviceInfo = device.getDeviceInfo();
      if(deviceInfo != null) {
        favButton.setVisibility(VISIBLE);
        connectionStatus.setVisibility(GONE);
        // update UI elements from deviceInfo.
        favButton.setSelected(AccountManager.getInstance().isFavouriteDevice(device.getDeviceId()));
        loadDeviceImage(deviceInfo.getThumbnailUrl() != null ? deviceInfo.getThumbnailUrl() : "");
        loadAmountPresets();
        handleButtonsState();
      } else {
        Picasso.with(getContext())
                .load(R.drawable.calvanor_logo)
                .resizeDimen(R.dimen.pos_image_size_in_card, R.dimen.pos_image_size_in_card)
                .transform(new CropCircleTransformation())
                .centerInside()
                .into(deviceImage);
      }
    }
  }

  // shows the selected preset label.
  private void setSelectedPriceText(final String label) {
    selectedPresetText.setText(label);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Clears any pending tick first so reattaching never leaves two polling chains. Polling
    // restarts at the base delay, but checkCount keeps its value, so later waits go on growing.
    handler.removeCallbacksAndMessages(null);
    if (device == null || device.getDeviceInfo() == null) {
      setupTimerToCheckInNSeconds(checkIntervalMillis);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancels pending ticks so no poll runs while the view is off the window.
    handler.removeCallbacksAndMessages(null);
    super.onDetachedFromWindow();
  }

  /**
   * Takes the delay in milliseconds and schedules one pollDeviceStatus call on the handler.
   */
  private void setupTimerToCheckInNSeconds(int millis) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        pollDeviceStatus();
      }
    }, millis);
  }
}
