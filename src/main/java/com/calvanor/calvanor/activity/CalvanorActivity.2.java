package com.calvanor.calvanor.activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calvanor.calvanor.adapters.LaundryViewCardItem;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.core.PRServiceConfig;
import com.calvanor.payrangesdk.core.ble.BrspConnection;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PROffer;
import com.squareup.picasso.Picasso;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;

import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Main screen that shows nearby devices either as swipeable machine cards or as a list. It drives
 * scanning, refresh, connection and offer display, and it receives SDK, account, payment, tutorial
 * and ad callbacks.
 */
public class CalvanorActivity extends AppCompatActivity
        implements CalvaNorLeftView.NavigationActionListener, ScanOfferHelper.ScanOfferListener,
        AccountManager.UserUpdateListener,
        TutorialView.TutorialListener,
        AccountManager.AuthListener,
        GooglePayManager.GooglePayListener,
        CustomUrlHelper.CustomUrlResultListener,
        PermissionHelper.PermissionListener,
        PRListener,
        TJConnectListener, TJPlacementListener,
        TJSetUserIDListener {
    private static final String USER_TAP_STAGING_FLAVOR = "UserTapStaging";
    BottomBar bottomBar;
    private final String logTag = getClass().getSimpleName();
    private PageIndicator pageIndicator;
    private ScanningView scanningView;
    private TutorialView tutorialView;


    private long deviceId;

    private RelativeLayout bottomContainer;


    private TextView titleText;

    private PRViewPagerAdapter pagerAdapter;

    private MachineCardFlipper machineCardFlipper;

    private long connectingDeviceId;

    private String offerBlurb;
    private Drawable backgroundDrawable;

    private Handler handler;
    private Runnable pendingRunnable;

    private Date connectStartTime;
    private boolean bleFallbackMode;
    private boolean refreshStarted;
    private boolean cardsShown;
    private boolean clearingDevices;


    private ScanOfferHelper scanOfferHelper;
    private int cameraMode;

    private ErrorDialog errorDialog;

    private CardUILayout cardLayout;
    private boolean cardLayoutClassic;

    private PRViewPager viewPager;
    private MainCardFlipper mainCardFlipper;
    private LaundryViewAdapter laundryAdapter;
    private RecyclerView recyclerView;
    private PRDevice selectedDevice;

    private void logDeviceFoundEvent() {
        Map<String, String> dataMap = FlurryManager.getDataMap("deviceCount",
                        "" + CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount());

        // bleFallbackMode is one-shot: it is cleared by the first found event it produces.
        if (bleFallbackMode) {
            bleFallbackMode = false;
            FlurryManager.logEvent("EVENT_DEVICE_FOUND_AFTER_REFRESH_ALL", dataMap);
        } else if (!Utils.getSharedPrefBool(getApplicationContext(), "device_found_flurry_event_thrown")) {
            // The sign-up event fires at most once, and only for a user with a stored registration
            // time. Both branches set the general flag, so this whole block runs once for as long
            // as the shared preferences keep it.
            if (Utils.getSharedPrefLong(this, "user_registered_at") > 0
                    && !Utils.getSharedPrefBool(getApplicationContext(), "device_found_flurry_event_after_register_thrown")) {
                FlurryManager.logEvent("EVENT_DEVICE_FOUND_AFTER_SIGNUP", dataMap);
                Utils.setSharedPrefBool(getApplicationContext(), "device_found_flurry_event_after_register_thrown", true);
            } else {
                FlurryManager.logEvent("EVENT_DEVICE_FOUND", dataMap);
            }
            Utils.setSharedPrefBool(getApplicationContext(), "device_found_flurry_event_thrown", true);
        }
    }

    private void resetAndReauthDevices(String reasonTag, boolean deviceInfoClear) {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "reauthAllDevices for reason " + reasonTag);
            PRLog.d("VolleyRequestHandler", "reauthAllDevices for reason " + reasonTag);
        }
        // Device infos are cleared only on request, and always before authorizations are cleared
        // and reauthorization starts.
        if (deviceInfoClear) {
            CalvaNorSDK.INSTANCE.getDeviceManager().clearDeviceInfos();
        }
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
        CalvaNorSDK.INSTANCE.getDeviceManager().reauthorizeAllDevices();
    }

    private void updateCurrencyView() {
        if (bottomBar != null) {
            PRId user = AccountManager.getInstance().getUser();

            // Guest sessions get the guest view, and the currency is not updated.
            if (AccountManager.getInstance().isGuestSession()) {
                bottomBar.chooseGuestView(Utils.isTipsDevice(selectedDevice));
            } else {
                PRCurrency currency = null;

                if (selectedDevice != null && selectedDevice.getDeviceInfo() != null) {
                    currency = selectedDevice.getDeviceInfo().getCurrency();
                }

                // The currency falls back from the device, to the user's default, to the index
                // stored for this user id, with -1 when none is stored. With no user and no device
                // currency, null is passed on.
                if (currency == null && user != null) {
                    // if not available populate with default currency
                    currency = AccountManager.getInstance().getUser().getDefaultCurrency();
                    if (currency == null) {
                        int currencyIndex = Utils.getSharedPrefInt(getApplicationContext(), "USER_SELECTED_CURRENCY_" + user.getId(), -1);
                        currency = PRCurrency.createWithIndex(currencyIndex);
                    }
                }
                bottomBar.updateCurrency(currency);
            }
        }
    }

    private void logBkConnectionEvent(PRDevice prDevice, String status) {
        Map dataMap = FlurryManager.getDataMap("status", status);

        if (prDevice != null) {
            dataMap.put("deviceId", "" + prDevice.getDeviceId());

            // The duration is added only when a device is given and a connect start time was
            // recorded.
            if (connectStartTime != null) {
                String timeInSeconds = FlurryManager.getTimeDifference(connectStartTime);
                if (!TextUtils.isEmpty(timeInSeconds)) {
                    dataMap.put("timeInSeconds", timeInSeconds);
                }
            }
        }

        // Only "started" opens the timed event. Every other status ends it.
        if ("started".equals(status)) {
            FlurryManager.logEvent("EVENT_BK_CONNECTION", dataMap, true);
        } else {
            FlurryManager.endTimedEvent("EVENT_BK_CONNECTION", dataMap);
        }
    }

    private void startScanOnRecovery() {
        if (startDeviceScan()) {
            if (PRLog.ENABLE_LOGS)
                PRLog.d(logTag, "scan started on recovery");
        }
    }

    /**
     * The weak reference lets delayed messages run without keeping a finished activity alive. Once
     * the activity is collected, messages are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<CalvanorActivity> activityRef;


        IncomingHandler(CalvanorActivity base) {
            activityRef = new WeakReference<>(base);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CalvanorActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                    activity.handleNoDevicesFound();
                } else if (msg.what == 2) {
                    // throw event when first compatible device is found
                    activity.logDeviceFoundEvent();
                }
            }
        }
    }

    private void setCardLayout(CardUILayout cardUILayout) {
        boolean flag = cardLayoutClassic;
        cardLayout = cardUILayout;
        // cardLayoutClassic is true only for the LIST layout. The older value is kept in flag so
        // the list adapter is reattached and reset only when the layout really changes.
        cardLayoutClassic = CardUILayout.LIST.equals(cardLayout);

        Utils.setSharedPrefString(this.getApplicationContext(), "CARD_LAYOUT_LAST_USED", cardLayout.name());

        boolean listLayoutChanged = flag != cardLayoutClassic;

        if (cardLayoutClassic) {
            mainCardFlipper.setVisibility(View.GONE);
            laundryAdapter.unSelectDevice(CalvaNorSDK.INSTANCE.getDeviceManager()
                    .getDeviceList());
            selectDevice(null);

            if (listLayoutChanged) {
                recyclerView.setAdapter(laundryAdapter);
                if (laundryAdapter != null) {
                    laundryAdapter.resetList();
                }
            }
            if (laundryAdapter != null) {
                laundryAdapter.syncUI(null);
            }
        } else {
            machineCardFlipper = getCurrentMachineCard();
            if (machineCardFlipper != null) {
                machineCardFlipper.updateView();
            }
            PRDevice prDevice = machineCardFlipper != null ? machineCardFlipper.getPRDevice() : null;
            selectDevice(prDevice);
        }

        updateCardView();
    }

    private boolean connectDevice(long deviceId, PRServiceType serviceType, PRServiceConfig config) {
        // While BLE is busy nothing changes and false is returned, so the caller knows no
        // connection was started.
        if (!isBleBusy()) {
            PRDevice prDevice = CalvaNorSDK.INSTANCE.getDeviceManager()
                    .getPRDevice(deviceId);
            // The start time is set before connecting so the connection event can report the
            // elapsed seconds.
            connectStartTime = new Date();
            if (serviceType != null) {
                CalvaNorSDK.INSTANCE.getDeviceManager()
                        .connectForServicing(deviceId, serviceType, config);
            } else {
                if (cardLayoutClassic) {
                    // The drawer stays locked during the transaction. collapseMachineCard and
                    // refreshAllDevices unlock it again.
                    setDrawerLocked(true);
                    CalvaNorSDK.INSTANCE.getDeviceManager()
                            .connectForTransaction(deviceId);
                } else {
                    // In card layout, a transaction is started through the card swipe-up rather
                    // than by calling the SDK directly.
                    MachineCardFlipper machineCard = getMachineCardForDevice(deviceId);
                    onCardSwipeUp(machineCard);
                }
            }
            return true;
        }
        return false;
    }


    private void syncDeviceList() {
        if (cardLayoutClassic && laundryAdapter != null) {
            laundryAdapter.syncUI(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList());
        }
    }

    private void applyOfferBanner(PROffer offer, long offerDeviceId) {
        if (offer != null) {
            ImageView imageView = new ImageView(this);

            Picasso.with(getApplicationContext())
                    .load(offer.getImage())
                    .placeholder(R.drawable.calvanor_logo_only)
                    .into(imageView);

            backgroundDrawable = imageView.getDrawable();
            offerBlurb = offer.getBlurb();
            // deviceId is overwritten in both branches, so clearing the banner also resets it, for
            // example to 0 on refresh.
            this.deviceId = offerDeviceId;
        } else {
            this.offerBlurb = null;
            this.backgroundDrawable = null;
            this.deviceId = offerDeviceId;
        }
    }

    private CardUILayout loadCardLayout() {
        String layoutNameKey = getCardLayoutPreference();
        // Any stored value other than "LIST", including none, gives CLASSIC.
        if (CardUILayout.LIST.name().equals(layoutNameKey)) {
            return CardUILayout.LIST;
        } else {
            return CardUILayout.CLASSIC;
        }
    }


    private void refreshAllDevices() {
        // This is cleared even when GPS is off or a refresh is already running.
        connectingDeviceId = 0;

        if (!Utils.isGPSEnabled(this)) {
            showErrorDialog(R.string.error_sorry, R.string.location_permission_denied_gps_off);
        } else if (!CalvaNorSDK.INSTANCE.getDeviceManager().isRefreshing()) {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "refreshAll clicked");

            // Removing before re-posting makes a repeated refresh restart the 30 s no-devices
            // timer and the 5 s found-event timer instead of stacking them. Message 1 ends in
            // handleNoDevicesFound and message 2 in logDeviceFoundEvent.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 30 * 1000); // 30 seconds

            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 5 * 1000); // 5 seconds

            setDrawerLocked(false);
            refreshAccount("refreshAll");
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "clearing devices in list");

            // The SDK refresh runs after 200 ms and preserveSavedDevices after 400 ms, so saved
            // devices are handled only after the refresh call. The UI reset below runs right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalvaNorSDK.INSTANCE.getDeviceManager().refresh(true);
                    clearingDevices = false;
                }
            }, 200L);
            refreshStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preserveSavedDevices();
                }
            }, 400L);


            pagerAdapter.resetPages(viewPager);
            cardsShown = false;
            mainCardFlipper.setVisibility(View.GONE);

            laundryAdapter.resetList();
            applyOfferBanner(null, 0);
            showScanningState();

            titleText.setText(getResources().getString(R.string.app_name));
            pageIndicator.setVisibility(View.INVISIBLE);
            CalvaNorSDK.INSTANCE.getDeviceManager().setCurrentDeviceId(0);
        } else {
            if (PRLog.ENABLE_LOGS) PRLog.d(logTag, "refreshAll() REFRESH_IN_PROGRESS");
        }
        // The FAB is shown on every path, including the GPS error and refresh-in-progress cases.
        setFabVisible(true);
    }


    private void updateCardView(long deviceId) {
        MachineCardFlipper machineCard = pagerAdapter.getCardOfDeviceId(deviceId);
        if (machineCard != null) {
            machineCard.updateView();
        }
    }


    private List<Long> getMyMachineIds() {
        // Device ids are the keys of the sparse array, so the list comes out in ascending id
        // order.
        LongSparseArray<Long> myMachinesList = Utils.getMyMachinesList(this, 4.0d);
        List<Long> deviceIds = new ArrayList<>();
        for (int i = 0; i < myMachinesList.size(); i++) {
            deviceIds.add(myMachinesList.keyAt(i));
        }
        return deviceIds;
    }

    private void resolveCardLayout() {
        // Consumer mode forces LIST when no layout is set or CLASSIC is set. Without consumer mode
        // an unset layout becomes CLASSIC, and a chosen LIST is kept in either mode.
        if (cardLayout == null || (cardLayout == CardUILayout.CLASSIC && AccountManager.getInstance().isConsumerMode())) {
            cardLayout = AccountManager.getInstance().isConsumerMode() ? CardUILayout.LIST : CardUILayout.CLASSIC;
        }
        cardLayoutClassic = CardUILayout.LIST.equals(cardLayout);
    }


    private MachineCardFlipper getCurrentMachineCard() {
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getMachineCardAt(viewPager.getCurrentItem());
        }
        return null;
    }

    private void clearTutorialCards() {
        LinearLayout machineCardView = (LinearLayout) tutorialView.findViewById(R.id.tutorial_machine_card);
        machineCardView.removeAllViews();
    }


    private void showScanningState() {
        resolveCardLayout();
        // The layout is resolved before this check, so it is updated even when cards are already
        // shown.
        if (cardsShown) {
            return;
        }
        if (scanningView != null) {
            scanningView.updateState(1);
        }

        if (laundryAdapter != null) {
            laundryAdapter.syncUI(null);
        }
    }


    private void selectDeviceBySpid(String spsid, boolean notAdminCheck) {
        if (TextUtils.isEmpty(spsid)) {
            return;
        }
        // Codes containing "calvanor" in any letter case are rejected outright with their own
        // error dialog.
        if (!spsid.toLowerCase().contains("calvanor")) {
            List<PRDevice> devices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
            Long deviceId = null;
            boolean isDuplicate = false;

            for (int i = 0; i < devices.size(); i++) {
                PRDevice prDevice = devices.get(i);

                int machineNumber = 0;
                try {
                    // Digit strings too large for an int throw NumberFormatException and leave
                    // machineNumber at 0. The empty string never gets here because of the early
                    // return above.
                    if (TextUtils.isDigitsOnly(spsid)) {
                        machineNumber = Integer.parseInt(spsid);
                    }
                } catch (NumberFormatException e) {
                    // not a machine number, keep 0
                }

                if (prDevice != null) {
                    if (deviceHasScanCode(prDevice, spsid)
                            || matchesMachinePosition(prDevice, machineNumber)
                            || matchesMachinePosition(prDevice, machineNumber - 10000)
                            ) {
                        // A second matching device ends the search as a duplicate, and then no
                        // device is selected at all.
                        if (null != deviceId) {
                            isDuplicate = true;
                            break;
                        } else {
                            deviceId = prDevice.getDeviceId();
                        }
                    }
                }
            }

            if (isDuplicate) {
                // When notAdminCheck is true, both the duplicate and the not-found cases return
                // silently with no dialog.
                if (!notAdminCheck) {
                    showCustomerSupportDialog(R.string.mulitple_matching_spid, AccountManager.getInstance().getSessionId());
                }
                return;
            }

            if (deviceId != null) {
                selectDevice(deviceId);
                // The stored custom URL is cleared only after a successful selection, so it can be
                // tried again after a failed match.
                CustomUrlHelper.clearCustomUrlPref();
            } else {
                if (!notAdminCheck) {
                    new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.spid_machine_not_found), null)
                            .show();
                }
            }
        } else {
            new ErrorDialog(this, getString(R.string.dialog_title_error), getString(R.string.calvanor_logo_scanned_instead), null)
                    .show();
        }
    }


    private void collapseMachineCard(PRDevice prDevice) {
        // The cached card is reused and looked up by device only when none is cached. The drawer
        // is unlocked in all cases.
        if (machineCardFlipper == null && prDevice != null) {
            machineCardFlipper = getMachineCardForDevice(prDevice.getDeviceId());
        }
        if (machineCardFlipper != null && machineCardFlipper.isCardUp()) {
            machineCardFlipper.onSwipeDown();
        }
        setDrawerLocked(false);
    }

    private void collapseDeviceCard(PRDevice prDevice) {
        // A null device falls back to the device of the cached card.
        if (prDevice == null && machineCardFlipper != null) {
            prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(machineCardFlipper.getDeviceId());
        }
        collapseMachineCard(prDevice);
    }


    private void startScanOffer(long scanDeviceId, PROffer offer, boolean saveOffer) {
        PRId user = AccountManager.getInstance().getUser();
        // Without a signed-in user nothing happens: no pending action is set and no permission is
        // requested.
        if (user != null) {
            setPendingAction(4, scanDeviceId);
            if (saveOffer) {
                scanOfferHelper.setPendingScanOffer(scanDeviceId, user.getId(), offer);
            }
            // The pending action is stored before asking for the camera, so the permission result
            // can find the mode and device.
            requestCameraPermission(4, true);
        }
    }

    private PRDeviceInfo getDisplayedDeviceInfo() {
        PRDeviceInfo deviceInfo = null;
        MachineCardFlipper machineCard = getCurrentMachineCard();
        if (machineCard != null) {
            PRDevice prDevice = machineCard.getPRDevice();
            if (hasOnBoardOffer(prDevice)) {
                deviceInfo = prDevice.getDeviceInfo();
            }
        } else {
            PRDevice prDevice;
            if (CalvaNorSDK.INSTANCE.getDeviceManager().getDevicesCount() > 0) {
                // In list layout with the main card showing, only that card's device is
                // considered, not the whole device list.
                if (cardLayoutClassic && mainCardFlipper != null && mainCardFlipper.getVisibility() == View.VISIBLE) {
                    prDevice = CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(mainCardFlipper.getDeviceId());
                    if (hasOnBoardOffer(prDevice)) {
                        deviceInfo = prDevice.getDeviceInfo();
                    }
                } else {
                    List<PRDevice> prDevices = CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList();
                    for (PRDevice prDeviceV : prDevices) {
                        // keep the device with the lowest on-board offer amount
                        if (hasOnBoardOffer(prDeviceV) && (null == deviceInfo || deviceInfo.getOnBoardOfferConfig().getAmount() > prDeviceV.getDeviceInfo().getOnBoardOfferConfig().getAmount())) {
                            deviceInfo = prDeviceV.getDeviceInfo();
                        }
                    }
                }
            }
        }
        return deviceInfo;
    }


    private MachineCardFlipper selectCardByDeviceId(long deviceId) {
        if (pagerAdapter != null && viewPager != null) {
            MachineCardFlipper machineCard = pagerAdapter.getCardOfDeviceId(deviceId);
            if (machineCard != null) {
                // The pager scrolls to the card with animation. Null is returned when the device
                // has no card.
                viewPager.setCurrentItem(pagerAdapter.getCardIndexOfDeviceId(deviceId), true);
                return machineCard;
            }
        }
        return null;
    }


    private MachineCardFlipper getMachineCardAt(int pageIndex) {
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getMachineCardAt(pageIndex);
        }
        return null;
    }


    private void selectDevice(long deviceId) {
        if (cardLayoutClassic) {
            laundryAdapter.selectDevice(deviceId);
        } else {
            selectCardByDeviceId(deviceId);
        }
    }

    private MachineCardFlipper getMachineCardForDevice(long deviceId) {
        if (viewPager != null && pagerAdapter != null) {
            return pagerAdapter.getCardOfDeviceId(deviceId);
        }
        return null;
    }


    private void trackVisibleOfferTiles(StickyHeadersLinearLayoutManager gridLayoutManager) {
        int firstItemPos = gridLayoutManager.findFirstVisibleItemPosition();
        int lastItemPos = gridLayoutManager.findLastVisibleItemPosition();
        // At least two visible positions are needed. With a single visible item, or none (-1),
        // nothing is tracked.
        if (firstItemPos < lastItemPos) {
            for (int i = firstItemPos; i <= lastItemPos; i++) {
                if (laundryAdapter.getItemViewType(i) == 2) {
                    LaundryViewCardItem vItem = ((LaundryViewCardItem) laundryAdapter.getItemAtIndex(i));
                    if (vItem != null && !vItem.tracked && vItem.getExperience() != null) {
                        // Marking the item first makes each tile log EVENT_TILE_SEEN only once
                        // while the item object lives.
                        vItem.tracked = true;
                        FlurryManager.logEventWithScreen("EVENT_TILE_SEEN", vItem.getExperience().getId(), vItem.getExperience().getCampaign());
                    }
                }
            }
        }
    }


    private int getCardCount() {
        if (pagerAdapter != null) {
            return pagerAdapter.getCount();
        }
        return 0;
    }


    /* BLE callbacks run on the UI thread when the preference says so;
     by default that is the case above API 23, otherwise a background thread is used */
    private void configureBleThread() {
        boolean useUIThread = Utils.getSharedPrefBool(getApplicationContext(), "USE_UI_THREAD_FOR_BLE"
                , Build.VERSION.SDK_INT > Build.VERSION_CODES.M);

        if (useUIThread) {
            PRLog.d("BLEThread", "UI Thread");
            // The handler is created only once and reused. A background-thread setting clears the
            // SDK's UI handler but keeps this one.
            if (handler == null) {
                handler = new IncomingHandler(this);
            }
            BrspConnection.setUIHandler(handler);
        } else {
            PRLog.d("BLEThread", "Background Thread");
            BrspConnection.setUIHandler(null);
        }
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Without an activity for location settings, starting the intent would throw, so an error
        // dialog is shown instead. 104 is the request code returned in the result.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 104);
        } else {
            new ErrorDialog(this, getString(R.string.dialog_alert_title), getString(R.string.location_permission_denied_gps_off), null)
                    .show();
        }
    }

    /**
     * Stores the camera mode together with the target device, replacing any earlier pending
     * action.
     */
    private void setPendingAction(int action, long deviceId) {
        cameraMode = action;
        this.deviceId = deviceId;
    }

    private enum CardUILayout {CLASSIC, LIST}
}
