package com.calvanor.calvanor.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.navigationdrawer.CalvaNorLeftView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.FavoritesManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewAdapter;
import com.calvanor.calvanor.adapters.LaundryViewCardItem;
import com.calvanor.calvanor.adapters.LaundryViewItem;
import com.calvanor.calvanor.adapters.PRViewPagerAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PushNotificationInfoDialog;
import com.calvanor.calvanor.dialogs.ScanDialog;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.PushNotification;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.calvanor.views.CardInteractionListener;
import com.calvanor.calvanor.views.MachineCardFlipper;
import com.calvanor.calvanor.views.MachineStatusView;
import com.calvanor.calvanor.views.MainCardFlipper;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.PageIndicator;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.calvanor.views.TutorialView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAppBleStatus;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRAlertMessageList;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PROperator;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;

import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager;
import java.util.HashMap;
import java.util.Map;

public class CalvanorActivity extends AppCompatActivity
        implements CalvaNorLeftView.NavigationActionListener, ScanOfferHelper.ScanOfferListener, AccountManager.UserUpdateListener, TutorialView.TutorialListener, AccountManager.AuthListener, GooglePayManager.GooglePayListener, CustomUrlHelper.CustomUrlResultListener, PermissionHelper.PermissionListener, PRListener, TJConnectListener, TJPlacementListener, TJSetUserIDListener {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    BottomBar bottomBar;
    private CalvaNorLeftView navigationView;
    private RelativeLayout mainContainer;
    private RelativeLayout bottomOverlayContainer;
    private ScanningView scanningView;
    private RelativeLayout infoMessageContainer;
    private TutorialView tutorialView;
    private ErrorDialog errorDialog;
    private ProgressDialog progressDialog;
    private AccountManager accountManager;
    private ScanOfferHelper scanOfferHelper;
    private FavoritesChangedListener favoritesChangedListener;
    private PermissionHelper permissionHelper;
    private ImageButton fabButton;
    private FloatingActionButton chatFab;
    private TextView titleText;
    private ImageView leftIcon;
    private PushNotificationInfoDialog pushNotificationDialog;
    private PageIndicator pageIndicator;
    private PopupMenu overflowMenu;
    private ImageView overflowButtonView;
    private static View hamburgerBadge;
    private ScanDialog scanDialog;
    private long deviceId;
    private MachineStatusView machineStatusView;
    private View actionBarMask;
    private PRViewPagerAdapter pagerAdapter;
    private PRViewPager viewPager;
    private LaundryViewAdapter laundryAdapter;
    private CardInteractionListener cardInteractionListener;
    private Button retryButton;
    private Button actionButton;
    private Handler handler;
    private Runnable pendingRunnable;
    private MainCardFlipper mainCardFlipper;
    private MachineCardFlipper machineCardFlipper;
    private RecyclerView recyclerView;
    private boolean cardLayoutClassic;
    /**
     * Forwards favorite changes to the account manager by name, keeping its copy in step with the
     * favorites manager.
     */
    private class FavoritesChangedListener implements FavoritesManager.OnFavoritesChangedListener {

        @Override
        public void onFavoriteAdded(final String pName) {
            AccountManager.getInstance().onFavoriteAdded(pName);
        }

        @Override
        public void onFavoriteRemoved(final String pName) {
            AccountManager.getInstance().onFavoriteRemoved(pName);
        }
    }

    // Re-render the slide-out menu, reloading the chosen operator first when there is one.
    private void refreshOperatorNavigation() {
        final String operatorId = AccountManager.getInstance().getChosenOperatorId();
        if (!TextUtils.isEmpty(operatorId)) {
            // The navigation is redrawn only after the operator loads. On error it is not redrawn
            // at all.
            AccountManager.getInstance().fetchOperator(operatorId, new PRApiResultCallback<PROperator>() {
                @Override
                public void onResponse(final PROperator response) {
                    showOperatorModeInfo();
                    navigationView.redrawNavigation();
                }

                @Override
                public void onError(final PRBaseResponse response) {
                }
            });
        } else {
            navigationView.redrawNavigation();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        fetchPublicConfigIfNeeded();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            this.actionBarMask = toolbar.findViewById(R.id.action_bar_mask_view);
            // The mask takes touches so they do not reach the toolbar controls beneath it.
            actionBarMask.setOnTouchListener(createTouchBlocker());

            pageIndicator = toolbar.findViewById(R.id.indicator);
            hamburgerBadge = toolbar.findViewById(R.id.badge);
            titleText = toolbar.findViewById(R.id.tvMachineName);

            leftIcon = toolbar.findViewById(R.id.action_refresh);
            overflowButtonView = toolbar.findViewById(R.id.action_overflow_menu);
            overflowMenu = new PopupMenu(this, overflowButtonView);
            // The views above are looked up only when an action bar exists. Otherwise those fields
            // stay null.
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }

        scanOfferHelper = new ScanOfferHelper(this);
        scanOfferHelper.setScanOfferListener(this);
        bottomBar = findViewById(R.id.bottom_bar);
        tutorialView = findViewById(R.id.tutorial);
        drawerLayout = findViewById(R.id.drawer_layout);
        mainContainer = findViewById(R.id.welcome_screen_view);
        machineStatusView = findViewById(R.id.machine_status_view);
        bottomOverlayContainer = findViewById(R.id.scanning_overlay);

        scanningView = findViewById(R.id.card_scanning_view);
        scanningView.setListener(this);

        pagerAdapter = new PRViewPagerAdapter();

        viewPager = (PRViewPager) findViewById(R.id.viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The field follows the selected page. Pages without a machine card leave it null
                // and keep the adapter's current device unchanged.
                machineCardFlipper = getMachineCardAt(position);
                if (machineCardFlipper != null) {
                    pagerAdapter.setCurrentDeviceId(machineCardFlipper.getDeviceId());
                    selectDevice(machineCardFlipper.getPRDevice());
                    checkSurpriseRewardOnCard();
                    machineCardFlipper.recordCardSeen();
                    machineCardFlipper.updateView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


        // With clipping off, the side padding shows the neighbouring cards at the edges instead of
        // leaving them blank.
        viewPager.setClipToPadding(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Extra side padding on screens with a fractional density
        float paddingDip = (float) (displayMetrics.density % 1.0f > 0.0f ? 14.0 : 0.0) + 20.0f;
        // paddingDip is always 20 or 34, so the int cast loses nothing before the conversion to
        // pixels.
        int padding = Utils.convertDipToPixel(getApplicationContext(), (int) paddingDip);
        viewPager.setPadding(padding, 0, padding, 0);
        viewPager.setAdapter(pagerAdapter);

        LinearLayout cardContainer = findViewById(R.id.main_card_container);
        mainCardFlipper = new MainCardFlipper(this, null, cardInteractionListener, scanOfferHelper);
        mainCardFlipper.setVisibility(View.GONE);
        cardContainer.addView(mainCardFlipper);

        final StickyHeadersLinearLayoutManager layoutManager = new StickyHeadersLinearLayoutManager<>(this, StickyHeadersLinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) findViewById(R.id.laundry_list_view);
        recyclerView.setLayoutManager(layoutManager);
        // A null animator turns off item change animations, so syncUI updates redraw rows in
        // place.
        recyclerView.setItemAnimator(null);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Offer tiles are tracked once the list settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackVisibleOfferTiles(layoutManager);
                }
            }
        });

        laundryAdapter = new LaundryViewAdapter(this, new LaundryViewAdapter.ActionListener() {
            @Override
            public boolean onItemSelect(LaundryViewItem laundryViewItem) {
                // While BLE is connecting or connected, selection is ignored and false is returned
                // so the adapter knows the tap was not handled.
                if (!isBleBusy()) {
                    // Tips devices are virtual too, but they skip Scan to Pay and fall through to
                    // the category check and the card.
                    if (laundryViewItem.getPrDevice() != null && laundryViewItem.getPrDevice().isVirtualDevice() && !Utils.isTipsDevice(laundryViewItem.getPrDevice())) {
                        // user selected Scan to Pay
                        openScanToPayActivity(laundryViewItem.getPrDevice().getDeviceId(), null);
                    } else {
                        // The categories are compared exactly and are case-sensitive. Any other
                        // category, or none, shows the laundry card.
                        if (laundryViewItem.getPrDevice() != null && laundryViewItem.getPrDevice().getTopLevelCategory() != null
                                && (laundryViewItem.getPrDevice().getTopLevelCategory().equals("Power Tools")
                                || laundryViewItem.getPrDevice().getTopLevelCategory().equals("Secure Cabinet"))) {

                            openDeviceTxnActivity(laundryViewItem.getPrDevice().getDeviceId());
                        } else {
                            showLaundryCard(laundryViewItem);
                        }
                    }

                    return true;
                }
                return false;
            }

            @Override
            public RecyclerView.ViewHolder getViewHolderForPosition(int position) {
                return recyclerView.findViewHolderForAdapterPosition(position);
            }

            @Override
            public void onFreshDraw() {
                centerListView();
            }

            @Override
            public ScanningView getScanningView() {
                // Pick the card layout for this draw, then detach the shared scan view
                // from its current parent.
                resolveCardLayout();
                // A view can have only one parent, so the shared scanning view is detached before
                // the adapter places it again. It is detached even when null is returned, so in
                // the non-classic layout it has no parent afterwards.
                RelativeLayout oldParent = (RelativeLayout) scanningView.getParent();
                if (oldParent != null) {
                    oldParent.removeView(scanningView);
                }
                // The layout is resolved just above, so each fresh draw picks it again. Null tells
                // the adapter not to embed the scanning view.
                return cardLayoutClassic ? scanningView : null;
            }

            @Override
            public void onCardTapped(LaundryViewCardItem item) {
                if (item == null || item.getExperience() == null) {
                    return;
                }
                openExperience(item.getExperience().getId(), item.getExperience().getCampaign());
            }

            @Override
            public void onCardSwipeLeft(LaundryViewCardItem item) {
                if (item != null && item.getExperience() != null) {
                    confirmHideExperience(item.getExperience());
                }
            }

            @Override
            public void onItemRemovedFromStartedByMeSection(long deviceId) {
                // Instead of waiting for the next refresh, update the adapter immediately on the UI
                CalvaNorSDK.INSTANCE.getDeviceManager().removeOfflineDevice(deviceId);
                laundryAdapter.syncUI(CalvaNorSDK.INSTANCE.getDeviceManager().getDeviceList());
            }


        });

        recyclerView.setAdapter(laundryAdapter);

        retryButton = findViewById(R.id.try_again);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The public config is requested again before login is retried, because the first
                // attempt may have failed on either one.
                fetchPublicConfigIfNeeded();
                tryAutoLogin();
            }
        });

        actionButton = findViewById(R.id.splash_log_out);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> options = new HashMap<>();
                options.put("action", "SIGN_OUT");
                FlurryManager.logEvent("EVENT_SPLASH_LOGOUT", options);

                // After signing out, the auth-success path runs with a null user so the screen
                // redraws for the signed-out state.
                signOutUser("splash_logout");
                onUserAuthSuccess(null);
            }
        });

        fabButton = findViewById(R.id.qrscan_fab);
        chatFab = findViewById(R.id.chatbot_fab);
        chatFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.calvanor_blue)));

        infoMessageContainer = findViewById(R.id.mask_layout);
        infoMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoMessageContainer.setVisibility(View.GONE);
            }
        });
        setupToolbarAndListeners();

    }

    private void showProgressDialog(int title, int message) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            // A single dialog is reused for every call. Title and message are string resource ids,
            // and nothing is shown once the activity is finishing.
            progressDialog = Utils.showProgressDialog(this, title, message);
        }
        else {
            progressDialog.setTitle(title);
            String messageText = getResources().getString(message);
            progressDialog.setMessage(messageText);
        }
        progressDialog.show();
    }

    /**
     * Extract information from push notifications launching this activity to show push
     * notifications if needed.
     */
    private void handlePushIntent(Intent intent) {
        // The popup shows only when this activity is recorded as the current one. Otherwise the
        // extras stay on the intent, because only showPushNotification removes them.
        if (intent.getBooleanExtra("PUSH_NOTIFICATION_SERVICE", false)) {
            String currentActivity = AccountManager.getInstance().getCurrentActivity();
            if (currentActivity != null && currentActivity.equals(getClass().getSimpleName())) {
                // Current activity is at the top, showing the push notification
                showPushNotification(intent);
            }
        } else {
            handlePendingCustomUrl();
        }
    }

    private void registerAccountListeners() {
        // Listen on user login changes to update the activity display
        accountManager = AccountManager.getInstance();
        accountManager.addUserUpdateListener(this);

        // Listen on favorites changes
        favoritesChangedListener = new FavoritesChangedListener();

        FavoritesManager favManager = accountManager.getFavoritesManager();
        favManager.addOnFavoritesChangedListener(favoritesChangedListener);
    }

    /**
     * Show any push notifications that may be launching this activity through the push notification service.
     */
    private void showPushNotification(Intent intent) {

        String pushMessage = intent.getStringExtra("push_notification_message");
        boolean hidePopup = intent.getBooleanExtra("push_notification_hidepopup", false);
        // Only show a popup if there is a message provided and the hide flag has not been set
        if (!TextUtils.isEmpty(pushMessage) && !hidePopup) {

            String pushURL = intent.getStringExtra("push_notification_url");
            String pushLinkText = intent.getStringExtra("push_notification_urlLinkText");

            PushNotification pushNotification = new PushNotification(pushMessage, Utils.parseCampaignFromPushJSON(intent.getStringExtra("push_notification_data")), pushURL, pushLinkText);
            pushNotificationDialog = new PushNotificationInfoDialog(this, pushNotification, CalvanorActivity.this, new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                    super.onDismiss(dialog, result, matchedValue);
                    // Dropping the reference on dismiss lets the field show whether a push popup
                    // is open.
                    pushNotificationDialog = null;
                }
            });

            pushNotificationDialog.show();
        }
        // Clear the push notification extras from the intent
        intent.removeExtra("BROADCAST_PUSH_NOTIFICATION");
        intent.removeExtra("PUSH_NOTIFICATION_SERVICE");
        intent.removeExtra("push_notification_message");
        intent.removeExtra("push_notification_data");
        intent.removeExtra("push_notification_hidepopup");
        intent.removeExtra("push_notification_url");
        intent.removeExtra("push_notification_urlLinkText");

    }

    // Check for location permission first
    private void checkLocationPermission() {
        // If the location permission has not been granted, ask for it.
        // Otherwise continue with the normal flow
        if (permissionHelper.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")) {
            // The full refresh runs only once fine location is granted. Otherwise the permission
            // request comes first.
            refreshAll2();
        } else {
            requestLocationPermission();
        }
    }

    private boolean isBleBusy(){
        PRAppBleStatus bleStatus = null;
        if(CalvaNorSDK.INSTANCE.getDeviceManager() != null) {
           bleStatus = CalvaNorSDK.INSTANCE.getDeviceManager().getAppBleStatus();
        }
        // With no device manager the status stays null, which counts as not busy.
        return PRAppBleStatus.CONNECTING.equals(bleStatus) || PRAppBleStatus.CONNECTED.equals(bleStatus);
    }

    // Show the scan dialog
    private void showScanDialog(boolean scanMode) {
        // A dialog that is already open is left as it is, even if the requested mode differs.
        if (scanDialog != null && scanDialog.isShowing()) {
            return;
        }
        // One dialog is built and reused. Its listener and constructor flags are fixed at
        // creation, and only the text-only flag follows each call.
        if (scanDialog == null) {
            scanDialog = new ScanDialog(this,
                                        false,
                                        !scanMode,
            new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                    // Only a scanned or typed value that is not empty is processed. Cancel and
                    // other results do nothing.
                    if (result != null && !TextUtils.isEmpty(matchedValue) && (result.equals(CalvaNorDialog.Result.SCAN) ||
                                                                               result.equals(CalvaNorDialog.Result.TEXT))) {
                        // Process the scan result
                        handleScanResult(matchedValue);
                    }
                }
            });
        } else {
            scanDialog.setIsTextOnlyView(!scanMode);
        }
        scanDialog.show();
    }

    private void checkUserAlerts() {
        if (AccountManager.getInstance().isUserLoggedIn()) {
            // Check for user alert messages
            final CalvaNorSDK sdk = CalvaNorSDK.INSTANCE;
            sdk.getApiManager().fetchUserAlertMessages(0, new PRApiResultCallback<PRAlertMessageList>() {
                @Override
                public void onResponse(final PRAlertMessageList response) {
                    // Only the first alert in the list is shown. An empty or null list shows
                    // nothing.
                    if (response != null && response.getAlerts() != null && response.getAlerts().size() > 0) {
                        CalvanorActivity.showUserAlertMessageDialog(CalvanorActivity.this, (PRAlertMessage) response.getAlerts().get(0));
                    }
                }

                @Override
                public void onError(final PRBaseResponse errorResponse) {
                    AccountManager.getInstance().decrementUnreadMessagesCount();
                }
            });
        }
    }

    // Show SPID scan dialog.
    private void showSpidScanDialog() {
        new ScanDialog(this, R.string.associate_spid_scan_dialog_title, false, false, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(final CalvaNorDialog dialog, final CalvaNorDialog.Result result, final String matchedValue) {
                if (result != null && result.equals(CalvaNorDialog.Result.SCAN) && !TextUtils.isEmpty(matchedValue)) {
                    if (!TextUtils.isEmpty(matchedValue)) {
                        // A code containing "calvanor" in any letter case is taken as a scan of
                        // the logo, not a device code.
                        if (matchedValue.toLowerCase().contains("calvanor")) {
                            new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error),
                                            getString(R.string.calvanor_logo_scanned_instead), null).show();
                        } else {
                            // Uses the deviceId field as it is at dismiss time. Devices of the
                            // chosen operator are linked directly, and any other device asks for
                            // the device PIN first.
                            if (isDeviceInChosenOperator(deviceId)) {
                                associateScanToPay(deviceId, matchedValue, null);
                            } else {
                                promptDevicePin(deviceId, matchedValue);
                            }
                        }
                    } else {
                        new ErrorDialog(CalvanorActivity.this, getString(R.string.dialog_title_error),
                                        getString(R.string.spid_association_invalid_qr), null).show();
                    }
                }
            }
        }).show(Boolean.FALSE);
    }

    // Clear the device authorizations and hide the device list
    private void logOut() {
        // Authorizations are cleared before the list is hidden, so nothing left on screen still
        // holds access.
        CalvaNorSDK.INSTANCE.getDeviceManager().clearAuthorizations();
        hideDeviceList(true);
    }

    private void openScanner() {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        scannerIntent.putExtra("ScannerActivity.deviceId", deviceId);
        // The scanner result comes back through onActivityResult with request code 103, along with
        // the device id sent here.
        startActivityForResult(scannerIntent, 103);
    }

    private void cancelPendingRunnable() {
        // Does nothing before the handler exists.
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

}
