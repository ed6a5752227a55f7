package com.calvanor.calvanor.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.InfoMessageDialog;
import com.calvanor.calvanor.dialogs.InfoMessageModel;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PushNotificationInfoDialog;
import com.calvanor.calvanor.dialogs.VendNowPopoverDialog;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.helpers.biometrics.BiometricCallbackImpl;
import com.calvanor.calvanor.helpers.biometrics.BiometricManager;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.rate.RateCalvaNor;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalvanorActivity extends AppCompatActivity implements
		CalvaNorLeftView.NavigationActionListener,
		ScanOfferHelper.ScanOfferListener,
		AccountManager.UserUpdateListener,
		TutorialView.TutorialListener,
		AccountManager.AuthListener,
		GooglePayManager.GooglePayListener,
		CustomUrlHelper.CustomUrlResultListener,
		PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

	private final String logTag = this.getClass().getSimpleName();
	private static final String USER_TAP_FLAVOR = "UserTap";
	private static final String USER_TAP_DEV_FLAVOR = "UserTapDev";
	private static final String USER_TAP_STAGING_FLAVOR = "UserTapStaging";
	private final int cardLimit;

	private enum CardUILayout {
		CLASSIC, LIST
	}

	private boolean showVendNowPopover;
	private String pendingTitle;

	private boolean cardsShown;
	private PageIndicator pageIndicator;

	private Set<Long> favoriteDeviceIds;

	private boolean cardLayoutClassic;
	private MainCardFlipper mainCardFlipper;

	private long deviceId;
	private PRViewPagerAdapter pagerAdapter;
	private PRViewPager viewPager;
	private Drawable backgroundDrawable;
	private RelativeLayout bottomOverlayContainer;
	private Button actionButton;
	private String offerBlurb;

	private RecyclerView recyclerView;
	private LaundryViewAdapter laundryAdapter;
	private Comparator<MachineCardFlipper> cardComparator;
	private TextView titleText;
	private CardUILayout cardLayout;

	private PushNotificationInfoDialog pushNotificationDialog;
	private ScanningView scanningView;
	private MachineStatusView machineStatusView;
	private CustomUrlHelper customUrlHelper;
	private MachineCardFlipper machineCardFlipper;
	private Handler handler;
	private Runnable refreshRunnable;
	private ConfirmDialog confirmDialog;
	private VendNowPopoverDialog vendNowDialog;
	private ErrorDialog errorDialog;
	private CardInteractionListener cardInteractionListener;
	private BiometricManager biometricManager;
	public static String orderNum;

	private void refreshCardViews() {
		List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

		mainCardFlipper.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);

		machineStatusView.hide();

		// A view can have only one parent, so the scanning view is detached from its current
		// container before it is added to the bottom overlay.
		RelativeLayout view = (RelativeLayout) scanningView.getParent();
		if (view != bottomOverlayContainer) {
			if (view != null) {
				view.removeView(scanningView);
			}
			bottomOverlayContainer.addView(scanningView);
			bottomOverlayContainer.setVisibility(View.VISIBLE);
		}

		// Existing cards are indexed by device ID so that devices still in the list keep their
		// card instead of getting a new one.
		LongSparseArray<MachineCardFlipper> oldCards = new LongSparseArray<>();
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			MachineCardFlipper existingCard = pagerAdapter.getMachineCardAt(i);
			if (existingCard != null) {
				oldCards.put(existingCard.getDeviceId(), existingCard);
			}
		}

		List<MachineCardFlipper> newCards = new ArrayList<>();

		long selectedDeviceId = pagerAdapter.getCurrentDeviceId();

		boolean deleteCache = false;

		for (int i = 0; i < deviceList.size(); i++) {
			PRDevice device = deviceList.get(i);
			MachineCardFlipper card = oldCards.get(device.getDeviceId());
			if (card == null) {
				card = createMachineCard(device, false);
			} else {
				oldCards.remove(device.getDeviceId());
			}
			newCards.add(card);
		}

		// Anything left here belongs to a device that has left the list. The pager pages are then
		// reset so no stale card stays cached.
		if (oldCards.size() > 0) {
			oldCards.clear();
			deleteCache = true;
		}

		// Reorder cards only if > 3
		if (newCards.size() > 3) {
			Collections.sort(newCards, cardComparator);
		}

		if (!newCards.isEmpty()) {
			// The pager returns to the previously selected device. If that device is gone, it
			// falls back to the first card.
			int pos = 0;
			for (int i = 0; i < newCards.size(); i++) {
				MachineCardFlipper newCard = newCards.get(i);
				newCard.setCardIndex(i);
				if (newCards.get(i).getDeviceId() == selectedDeviceId) {
					pos = i;
				}
			}

			if (deleteCache) {
				pagerAdapter.resetPages(viewPager);
			}
			viewPager.setCurrentItem(pos);
			pagerAdapter.updateViews(newCards);
			viewPager.setVisibility(View.VISIBLE);
			pageIndicator.updatePageCount();
			machineCardFlipper = getMachineCardAt(pos);
			if (machineCardFlipper != null) {
				selectDevice(machineCardFlipper.getPRDevice());
			}
		}

		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() < 1) {
			pageIndicator.setVisibility(View.INVISIBLE);
		} else {
			pageIndicator.setVisibility(View.VISIBLE);
		}

		// Kick off device scan after updating UI
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startDeviceScan();
			}
		}, 100L);

		scheduleServiceButtonAnimation();
	}

	private void preserveSavedDevices() {
		String lastUsedLayout = Utils.getSharedPrefString(getApplicationContext(), "CARD_LAYOUT_LAST_USED");
		// Saved machines are pinned only when the list layout is active now or was the last one
		// used.
		if (CardUILayout.LIST.equals(cardLayout) || CardUILayout.LIST.name().equals(lastUsedLayout)) {
			// Keep saved machines in the device list
			List<Long> myDevices = getMyMachineIds();
			if (myDevices != null && !myDevices.isEmpty()) {
				for (Long savedId  : myDevices) {
					PRDevice myDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(savedId);
					if (myDevice == null) {
						myDevice = CalvaNorSDK.INSTANCE.getDeviceManager().addOfflineDevice(-70, savedId);
					}

					if (myDevice != null) {
						myDevice.setDontDelete(true);
					}
				}
			}
		}
	}

	/**
	 * A machine counts as recent if it was last used or connected within the past five minutes.
	 * Favorites never count, and an unknown device returns false.
	 */
	private boolean isRecentlyConnected(long deviceId) {
		if (favoriteDeviceIds.contains(deviceId)) {
			return false;
		}

		PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
		long recentLimit = System.currentTimeMillis() - (5 * DateUtils.MINUTE_IN_MILLIS);

		if (machine != null) {
			PRDeviceInfo prDeviceInfo = machine.getDeviceInfo();
			long connectedTime = machine.getConnectedTime() != null ? machine.getConnectedTime().getTime() : 0L;

			// A last use started by this user wins over the connect time. Its start time is in
			// seconds, so 1700000000 becomes 1700000000000 ms before the comparison. With neither
			// time present the value is 0, which is never recent.
			long lastUsedTime = (prDeviceInfo != null && prDeviceInfo.getMachineLastUse() != null
					&& prDeviceInfo.getMachineLastUse().isStartedByMe())
					? 1000L * prDeviceInfo.getMachineLastUse().getStartTime() : connectedTime;

			return lastUsedTime > recentLimit;
		}
		return false;
	}

	/**
	 * Process connection events returning from the SDK
	 *
	 * @param deviceId ID of the device
	 * @param event    State of the current event
	 */
	private void onConnectionEvent(long deviceId, PRConnectionEvent event) {
		int keypadType;

		if (PRLog.ENABLE_LOGS) {
			PRLog.d(logTag, "ConnectionState " + deviceId + " : " + event.name());
		}
		PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
		switch (event) {
			case CONNECTING:
				keypadType = prDevice.getKeypadType();
				// The vend-now popover is wanted only when the machine has a keypad type and no
				// item selection or TL keys are set yet.
				showVendNowPopover = (keypadType > -1 && prDevice.getItemSelectionId() == null && prDevice.getTLKeys() == null);
				String message = prDevice.getItemSelectionLabel();
				pendingTitle = message;

				// Log event
				logBkConnectionEvent(prDevice, "started");

				// Status text appears only outside the classic layout and outside service
				// connections. The background and offer blurb are shown only for the currently
				// selected device.
				if (!cardLayoutClassic && !CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
					if (deviceId == this.deviceId) {
						machineStatusView.setStatus(R.string.status_connecting, backgroundDrawable, offerBlurb);
					} else {
						machineStatusView.setStatus(R.string.status_connecting, null, null);
					}
				}
				break;

			case CONNECTION_SUCCESS:
				logBkConnectionEvent(prDevice, "success");

				if (!cardLayoutClassic && !CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
					if (deviceId == this.deviceId) {
						machineStatusView.setStatus(R.string.status_complete_transaction_on_machine, backgroundDrawable, offerBlurb);
					} else {
						machineStatusView.setStatus(R.string.status_complete_transaction_on_machine, null, null);
					}
				}

				if (!CalvaNorSDK.INSTANCE.getDeviceManager().isServiceConnection()) {
					// Show prompt if applicable
					String showOnMachinePrompt = "INFO_MESSAGE_ID_SELECT_ON_MACHINE_PROMPT_" + AccountManager.getInstance().getUser().getId();
					if (showVendNowPopover) {
						vendNowDialog = new VendNowPopoverDialog(CalvanorActivity.this, null, prDevice, false);
						vendNowDialog.show();
					}
					if (!Utils.getSharedPrefBool(this, showOnMachinePrompt, false)) {
						if (Utils.isPoolDevice(prDevice)) {
							// Returning here also skips the signup-to-first-connection tracking
							// below for pool devices whose prompt has not been dismissed.
							return;
						}
						// The generic selection prompt is shown only when no vend-now popover
						// exists. A keypad device replaces the text with the pending item label.
						if (vendNowDialog == null) {
							int imageId;
							String statusMessage;
							if (Utils.isBluTapDevice(prDevice)) {
								imageId = R.drawable.info_start_blutap;
								statusMessage = getString(R.string.make_a_selection_blutap);
							} else if (Utils.isLaundryDevice(prDevice)) {
								imageId = R.drawable.img_start_laundry;
								statusMessage = getString(R.string.select_your_laundry_cycle_options_on_machine);
							} else {
								imageId = R.drawable.img_start_vending;
								statusMessage = getString(R.string.make_a_selection_on_machine);
							}
							if (prDevice.getKeypadType() > -1) {
								 statusMessage = getString(R.string.now_selecting_item, pendingTitle);
							}
							InfoMessageModel infoMessage = new InfoMessageModel(imageId,
									statusMessage,
									null);
							infoMessage.setDontShowAgain(true);
							infoMessage.setDimissOnTimeout(true);
							infoMessage.setInfoId(showOnMachinePrompt);
							new InfoMessageDialog(this, infoMessage, null).show();
						}
					}
				}

				// Track user signup to first connection
				long timeInt = Utils.getSharedPrefLong(this, "user_registered_at");
				if (timeInt > 0) {
					Map<String, String> params = FlurryManager.getDataMap("deviceId", deviceId + "");
					params.put("timeInSeconds", FlurryManager.getTimeDifference(new Date(timeInt)));
					FlurryManager.logEvent("EVENT_DEVICE_CONNECT_AFTER_SIGNUP_TIME", params);
					// The key is deleted after logging, so this event is sent at most once per
					// registration.
					Utils.deleteSharedPreferenceforKey(this, "user_registered_at");
				}
				break;

			case CONNECTION_CANCELLED:
				// Log event
				logBkConnectionEvent(prDevice, "canceled");
				break;

			// Errors and failed authorization are logged and then fall through to reset the
			// purchase count, the same as a transaction error.
			case CONNECTION_ERROR:
			case CONNECTION_FAILED_INVALID_AUTHORIZATION:
				// Log event
				logBkConnectionEvent(prDevice, "failure");

			case TRANSACTION_ERROR:
				RateCalvaNor.getInstance().resetPurchaseCount(this);
				break;

			case TRANSACTION_SUCCESSFUL:
				handlePurchaseComplete(deviceId);
				break;

			case TRANSACTION_UPLOAD_FAILURE:
				FlurryManager.logEvent("EVENT_UPLOAD_TXNS_FAILED");
				break;

			case DISCONNECTED:
				showVendNowPopover = false;
				pendingTitle = "";
				if (vendNowDialog != null) {
					vendNowDialog.dismiss();
					vendNowDialog = null;
				}

				// Logging out and rescanning happen only while the activity is still alive. The
				// popover state is cleared in every case.
				if (!isDestroyed() && !isFinishing()) {
					logOut();
					startDeviceScan();
				}
				if (cardLayoutClassic) {
					onCardSlidDown(deviceId);
				}
				break;

			// A failed transaction resets the purchase count and then falls through to the same
			// account refresh as a cancellation.
			case TRANSACTION_FAILED:
				RateCalvaNor.getInstance().resetPurchaseCount(CalvanorActivity.this);
			case TRANSACTION_CANCELLED:
				refreshAccount("Txn Cancelled");
				break;

			default:
				break;
		}
	}

	private void handlePendingCustomUrl() {
		// Nothing happens while the push notification dialog is up. A URL that came from a push is
		// cleared rather than handled.
		if (pushNotificationDialog == null) {
			if (customUrlHelper.isCustomUrlFromPush()) {
				CustomUrlHelper.clearCustomUrlPref();
			} else {
				customUrlHelper.handleCustomUrl();
			}
		}
	}

	/**
	 * Check if user should be prompted to add offer comments
	 * @param deviceId ID of Device to check
	 * @param offerId ID of Offer that should prompt for comment
	 */
	private boolean promptOfferComment(final long deviceId, final String offerId) {

		// Get local machine
		PRDevice machine = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(deviceId);
		if (machine != null && machine.getDeviceInfo() != null) {

			// Find associated offer and prompt if necessary
			final PROffer offer = machine.getDeviceInfo().getOfferById(offerId);
			if (offer != null && offer.shouldAskForComment() && offer.getUserComment() == null) {

				// Show comment dialog
				final EditText commentEditText = new EditText(CalvanorActivity.this);
				// The last order number, if any, is filled in as the default comment.
				if (!TextUtils.isEmpty(orderNum)) {
					commentEditText.setText(orderNum);
				}

				final android.app.AlertDialog commentDialog = new android.app.AlertDialog.Builder(CalvanorActivity.this, R.style.CalvaNorAppCompatDialog)
						.setTitle("Attendant")
						.setMessage("Enter a receipt or tracking number")
						.setView(commentEditText)
						.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Set user comment
								String comment = commentEditText.getText().toString();
								if (comment != null && comment.length() > 0) {
									offer.setUserComment(comment);
								} else {
									// This placeholder is stored if an empty comment still gets
									// submitted.
									offer.setUserComment("<Not Supplied>");
								}

								cardInteractionListener.setOfferId(deviceId, offerId);
							}
						})
						.create();
				commentDialog.show();

				// The watcher and the button state calls use getButton, which only returns the
				// button once the dialog has been shown. They must stay after show().
				commentEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Enable/Disable submit button accordingly
						commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
						if (s.length() > 0) {
							commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
						} else {
							commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				// Disable submit button when there is no order number
				if (TextUtils.isEmpty(orderNum)) {
					commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);
				}

				// Show the keyboard after a short delay
				commentEditText.requestFocus();
				// The keyboard is requested 250 ms later so the dialog window can take focus
				// first.
				commentEditText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(commentEditText, 0);
					}
				}, 250L);

				return true;
			}
		}

		return false;
	}

	private void showPreConnectionMessage(PRDevice device) {

		// Show message
		PRPreConnectionState preConnectionState = device.getPreConnectionState();
		InfoMessageModel infoMessageModel = null;
		// A guest session takes precedence over balance and wallet states. Any other
		// pre-connection state shows no message.
		if (AccountManager.getInstance().isGuestSession()){
			infoMessageModel = new InfoMessageModel(
					R.drawable.img_not_logged_in,
					getString(R.string.info_message_guest),
					null);

		} else if (PRPreConnectionState.LOW_BALANCE.equals(preConnectionState)){
			infoMessageModel = new InfoMessageModel(
					R.drawable.img_not_funded,
					getString(R.string.info_message_low_balance),
					getString(R.string.info_message_fund_account));

		} else if (PRPreConnectionState.DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY.equals(preConnectionState)) {
			infoMessageModel = new InfoMessageModel(
					R.drawable.img_not_funded,
					getString(R.string.info_message_invalid_wallet),
					null);
		}

		if (infoMessageModel != null){
			showInfoMessage(infoMessageModel);
		}
	}

	private void openActivateAccount() {
		Intent intent = new Intent(getApplicationContext(), ActivateAccountActivity.class);
		startActivity(intent);
	}

	private void setupPager() {
		showScanningState();
		pageIndicator.setPager(viewPager);
	}

	private void showDeviceList() {
		List<PRDevice> deviceList = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();

		recyclerView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		pageIndicator.setVisibility(View.GONE);
		bottomOverlayContainer.setVisibility(View.GONE);
		boolean found = false;
		// The device on the visible main card is taken out of the list and selected, so it is not
		// listed twice. If it is not in the list, the list is hidden instead.
		if (mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE) {

			long currId = mainCardFlipper.getDeviceId();
			int i = 0;
			for (PRDevice prDevice : deviceList) {
				if (prDevice.getDeviceId() == currId) {
					deviceList.remove(i);
					selectDevice(prDevice);
					found = true;
					break;
				}

				i++;
			}

			if (!found) {
				hideDeviceList(false);
			}
		}

		refreshTitle();
		// List items are refreshed only after the cards have been shown.
		if (cardsShown) {
			machineStatusView.hide();
			laundryAdapter.updateItems(deviceList, false);
		}
	}

	/**
	 * @param title       Subtitle shown in the prompt
	 * @param description Description of the prompt
	 */
	private void showBiometricPrompt(String title, String description,
									 BiometricCallbackImpl.BiometricAuthenticationResult listener) {
		// Any earlier prompt is dismissed first so only one biometric dialog is live at a time.
		if (biometricManager != null) {
			biometricManager.dismissDialog();
			biometricManager = null;
		}

		Utils.getSharedPrefString(getApplicationContext(), "payr_last_logged_email");
		biometricManager = new BiometricManager.BiometricBuilder(CalvanorActivity.this)
				.setTitle(getString(R.string.biometric_title))
				.setSubtitle(title)
				.setDescription(description)
				.setNegativeButtonText(getString(R.string.cancel))
				.build();

		biometricManager.authenticate(new BiometricCallbackImpl(listener));
	}

	private void showConfirmDialog2(int title, final int message) {
		dismissCurrentDialog();
		confirmDialog = new ConfirmDialog(this, title, message, R.string.settings, new CalvaNorDialogListenerImpl() {

			@Override
			public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String sourceId) {
				if (result.equals(CalvaNorDialog.Result.DONE)) {
					// The GPS-off message opens location settings. Every other message opens app
					// settings with request code 104. handleNoDevicesFound runs whatever button
					// was pressed.
					if (message == R.string.location_permission_denied_gps_off) {
						openLocationSettings();
					} else {
						startAppSettings(104);
					}
				}
				handleNoDevicesFound();
			}
		});
		confirmDialog.show();
	}

	/**
	 * @param resetFingerPrint True to show the setup description instead of the verification one
	 * @param listener         Callback payload to pass back to the listener
	 */
	private void showBiometricLogin(boolean resetFingerPrint,
									BiometricCallbackImpl.BiometricAuthenticationResult listener) {
		String email = Utils.getSharedPrefString(getApplicationContext(), "payr_last_logged_email");
        // The last logged-in email is passed as a format argument to whichever description string
        // is chosen.
        showBiometricPrompt(getString(R.string.biometric_subtitle),
                getString(resetFingerPrint
                        ? R.string.biometric_setup_description
                        : R.string.biometric_verification_description, email), listener);
    }
}
