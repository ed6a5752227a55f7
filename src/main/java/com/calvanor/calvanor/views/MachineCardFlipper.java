/*
 * Holds one machine card as a RelativeLayout: a front face, or a virtual-device layout for virtual
 * devices, stacked over an optional back face. Flipping between faces is done with Y-axis
 * rotation, and sliding the card up or down asks the listener to connect or disconnect. The
 * device's pre-connection state picks a status color, drawables and message, which go to both
 * faces, and only a blue status allows a swipe up. Whenever updateView runs, the back face is
 * rebuilt as the operator or consumer variant to match the account's chosen operator. Gestures
 * from the child layouts arrive through the CardActionsListener methods.
 */
package com.calvanor.calvanor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRReward;

import java.util.Date;

public class MachineCardFlipper extends RelativeLayout implements CardActionsListener {

    /**
     * Receives connect, disconnect and tap events; onTap calls it without a null check, while the
     * swipe handlers check it first.
     */
    private final CardInteractionListener listener;
    private final String logTag = getClass().getSimpleName();
    private final PRDevice device;
    private final Activity activity;

    private final ScanOfferHelper scanOfferHelper;

    /**
     * Stored only for callers through the getter and setter; nothing here reads it.
     */
    private int cardIndex;

    private VirtualMachineLayout virtualLayout;
    /**
     * Set only by applyStatus and true only for a BLUE status; onSwipeUp needs it.
     */
    private boolean canSwipe = false;
    /**
     * Changes only when a slide animation ends, so it stays at the old position during the 200 ms
     * slide.
     */
    private boolean cardUp;
    /**
     * Blocks both swipe handlers while a slide runs, so a second swipe cannot start an overlapping
     * animation.
     */
    private boolean animating = false;
    private boolean cardSeen = false;
    private Date cardSeenTime;
    private MachineFrontLayout frontLayout;
    private MachineBackLayout backLayout;
    /**
     * Shared by every child added here: full size and vertically centered, so the faces lie
     * exactly over each other for the flip.
     */
    private final RelativeLayout.LayoutParams cardParams;
    private boolean readOnly;

    public MachineCardFlipper(Activity activity, PRDevice device, CardInteractionListener listener,
                              ScanOfferHelper scanOfferHelper, boolean readOnly) {
        super(activity);
        this.listener = listener;
        this.device = device;
        this.activity = activity;
        this.scanOfferHelper = scanOfferHelper;
        this.readOnly = readOnly;

        cardParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Read-only cards and virtual devices get no back layout, so backLayout stays null for
        // them and flipping to the back is not possible.
        if (!readOnly && !device.isVirtualDevice()) {
            replaceBackLayout(false);
        }

        // the front is added after the back so that it is drawn on top of it
        if (device.isVirtualDevice()) {
            // For virtual devices frontLayout stays null, so the front-only paths such as
            // tap-to-scan, rewards and the mismatch spinner skip them.
            virtualLayout = new VirtualMachineLayout(activity, device, this);
            addView(virtualLayout, cardParams);
        } else {
            frontLayout = new MachineFrontLayout(activity, device, this, listener);
            addView(frontLayout, cardParams);
        }
        // Tap-to-scan and the view are set up before the status, so updateView can swap the back
        // to the operator variant before applyStatus writes the status into it.
        refreshTapToScan();
        updateView();
        updateStatus();
    }

    // recreates the back layout, keeping the visibility and rotation of the previous one
    private void replaceBackLayout(boolean isAlternate) {
        // A first back layout starts hidden and turned -90 degrees, the same pose the flip leaves
        // a hidden back in, so a later flip to the back can rotate it from -90 to 0.
        int restorationVisibility = View.INVISIBLE;
        float restorationRot = -90f;

        if (backLayout != null) {
            restorationVisibility = backLayout.getVisibility();
            restorationRot = backLayout.getRotationY();
            // The old back is removed before the new one is added, so only one back child ever
            // exists and it stays under the front.
            removeView(backLayout);
        }

        if (isAlternate) {
            backLayout = new MachineBackOperatorLayout(activity, device, this, listener);
        } else {
            backLayout = new MachineBackConsumerLayout(activity, device, this, listener);
        }
        backLayout.setVisibility(restorationVisibility);
        backLayout.setRotationY(restorationRot);
        addView(backLayout, cardParams);
    }

    /**
     * The default label sits in the middle of the switch, but Java still matches every named case
     * first. States not listed, and AUTHORIZING and OFFER_ALREADY_USED through their break, end up
     * with the authorizing or waiting-to-refresh text.
     */
    private String getStatusBarMessage() {
        int stringID = R.string.status_authorizing;
        PRPreConnectionState preConnectionState = device.getPreConnectionState();
        switch (preConnectionState) {
            case AUTHORIZING:
            case OFFER_ALREADY_USED:
                break;
            default:
                stringID = R.string.status_waiting_to_refersh;
                break;
            case UNAVAILABLE:
                stringID = R.string.status_disabled_by_machine;
                break;
            case DEVICE_NOT_CONFIGURED:
            case DEVICE_AUTH_ERROR:
                // A device-specific auth error text wins; without it, these states share
                // AUTHORIZATION_FAILED's generic message.
                if (device.getAuthError() != null) {
                    return device.getAuthError();
                } // else fall through
            case AUTHORIZATION_FAILED:
                stringID = R.string.status_auth_error_or_invalid;
                break;
            case READY:
            case DEVICE_OFFER_COMMENT_NEEDED:
                stringID = R.string.status_ready_to_swipe;
                break;
            case IN_CONNECTION:
                PRConnectionEvent connEvent = device.getConnectionState();
                // While connected the text turns from the cancel hint to the completed message
                // only after the TRANSACTION_SUCCESSFUL event.
                stringID = PRConnectionEvent.TRANSACTION_SUCCESSFUL.equals(connEvent) ?
                        R.string.status_transaction_completed : R.string.status_swipe_down_to_cancel;
                break;
            case IN_USE:
            case STOPPED_BROADCASTING:
                stringID = R.string.status_inUse;
                break;
            case LOW_BALANCE:
                // Low balance shows a different message for guest sessions than for signed-in
                // accounts.
                boolean isGuest = AccountManager.getInstance().isGuestSession();
                stringID = isGuest ? R.string.status_guest_low_balance : R.string.status_low_balance;
                break;
            case AUTHORIZATION_MISMATCH:
                stringID = R.string.status_auth_mismatch;
                break;
            case DEVICE_NOT_IN_RANGE:
                stringID = R.string.status_device_not_in_range;
                break;
            case DISABLED:
                stringID = R.string.status_disabled_by_machine;
                break;
            case DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY:
                stringID = R.string.status_invalid_wallet;
                break;
            case ARC_SETUP_NEEDED:
            case ARC_SETUP_NOT_COMPLETE:
                stringID = R.string.s2p_status_arc_swipe_to_setup;
                break;
            case ARC_BIOMETRICS_NEEDED:
                stringID = R.string.s2p_status_arc_swipe_to_authenticate;
                break;
        }
        return getContext().getString(stringID);
    }

    /**
     * YELLOW is the fallback for a null device and for states not listed, such as IN_USE,
     * LOW_BALANCE or DEVICE_NOT_IN_RANGE. Because applyStatus enables swiping only on BLUE, this
     * method also decides whether a swipe up can connect.
     */
    private CardEnums.StatusColor getStatusColor() {
        CardEnums.StatusColor statusColor = CardEnums.StatusColor.YELLOW;
        if (device != null) {
            // A tips device with a logged-in user is always BLUE, whatever its pre-connection
            // state.
            if (Utils.isTipsDevice(device) && AccountManager.getInstance().isUserLoggedIn()) {
                statusColor = CardEnums.StatusColor.BLUE;
            } else {
                PRPreConnectionState preConnectionState = device.getPreConnectionState();
                switch (preConnectionState) {
                    case READY:
                    case DEVICE_OFFER_COMMENT_NEEDED:
                    case ARC_SETUP_NEEDED:
                    case ARC_SETUP_NOT_COMPLETE:
                    case ARC_BIOMETRICS_NEEDED:
                    case IN_CONNECTION:
                        statusColor = CardEnums.StatusColor.BLUE;
                        break;
                    case UNAVAILABLE:
                    case DEVICE_NOT_CONFIGURED:
                    case DEVICE_AUTH_ERROR:
                    case AUTHORIZATION_FAILED:
                    case DISABLED:
                        statusColor = CardEnums.StatusColor.RED;
                        break;
                }
            }
        }
        return statusColor;
    }

    private void animateSlide(final boolean slideUp) {
        float currentY = getY();
        // The slide covers 70 percent of the card height: for a 1000 px card, 1000 * 0.7 gives a
        // 700 px move, up or down from the current Y.
        int yDiff = (int) (getHeight() * 0.7f);
        float targetY = slideUp ? currentY - yDiff : currentY + yDiff;

        ValueAnimator slideAnim = ValueAnimator.ofFloat(currentY, targetY);
        slideAnim.setDuration(200);
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                setY(value);
            }
        });
        slideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // cardUp follows the direction given, not the final position, and the back layout
                // is told the new state only after the movement has finished.
                cardUp = slideUp;
                if (backLayout != null) {
                    backLayout.setIsUp(cardUp);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnim.start();
    }

    private void refreshTapToScan() {
        // Only non-virtual cards have a front layout. The badge shows while the helper reports
        // pending scan offers for this device id.
        if (scanOfferHelper != null && frontLayout != null) {
            boolean shouldDisplay = scanOfferHelper
                    .hasPendingScanOffers(device.getDeviceId());
            frontLayout.showTapToScan(shouldDisplay);
        }
    }

    private void applyStatus(CardEnums.StatusColor status) {
        // The same color choice drives swipe permission, background and arrow, and both faces get
        // the same message.
        setCanSwipe(CardEnums.StatusColor.BLUE.equals(status));
        int background = getStatusBackgroundRes(status);
        int arrowSrc = getSwipeArrowRes(status);
        String statusMsg = getStatusBarMessage();
        if (frontLayout != null) {
            frontLayout.setStatus(background, arrowSrc, statusMsg);
        }
        if (backLayout != null) {
            backLayout.setStatus(background, arrowSrc, statusMsg);
        }
    }

    public void cardSlidingDown() {
        // Forcing YELLOW clears canSwipe at once, so the card cannot be swiped up again while it
        // is sliding down.
        applyStatus(CardEnums.StatusColor.YELLOW);
        backLayout.cardSlidingDown();
    }

    public void checkAndUpdateCardUI() {
        refreshTapToScan();
        updateView();
    }

    public void checkToShowRewardSuccess() {
        if (device != null && device.getDeviceInfo() != null &&
                frontLayout != null) {
            PRReward reward = device.getDeviceInfo().getReward();
            if (reward != null) {
                // The dialog shows when the next star will complete the reward: with a qualifier
                // count of 5 and 4 stars earned, 4 + 1 equals 5 and it opens; with 3 earned it
                // does not.
                if (reward.getQualifierCount() == reward.getStarsEarned() + 1) {
                    frontLayout.showRewardsDialog(reward, true, false);
                }
            }
        }
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(int index) {
        this.cardIndex = index;
    }

    public Date getCardSeenTime() {
        return cardSeenTime;
    }

    public long getDeviceId() {
        // Returns 0 when there is no device; the swipe handlers use the same 0 fallback.
        return device != null ? device.getDeviceId() : 0;
    }

    public MachineBackLayout getMachineBackLayout() {
        return backLayout;
    }

    public MachineFrontLayout getMachineLayout() {
        return frontLayout;
    }

    public PRDevice getPRDevice() {
        return device;
    }

    public int getTipAmount() {
        // virtualLayout is created only for virtual devices.
        return virtualLayout.getTipAmount();
    }

    @Override
    public void flipToCard(final CardEnums.SIDE side) {
        if (readOnly) {
            return;
        }
        // Does nothing if the requested face is already visible. A card without a front layout
        // never flips to the front.
        boolean showFront = CardEnums.SIDE.FRONT.equals(side) && frontLayout != null
                && frontLayout.getVisibility() != View.VISIBLE;
        boolean showBack = CardEnums.SIDE.BACK.equals(side) && backLayout.getVisibility() != View.VISIBLE;
        if (!showFront && !showBack) {
            return;
        }
        String method = CardEnums.SIDE.BACK.equals(side) ? "FLIP_TO_BACK" : "FLIP_TO_FRONT";
        FlurryManager.logEvent("EVENT_CARD_FLIP",
                FlurryManager.getDataMap("method", method));
        final float targetRot = CardEnums.SIDE.FRONT.equals(side) ? -90 : 90;
        ValueAnimator hideViewAnimator = ValueAnimator.ofFloat(0, targetRot);
        hideViewAnimator.setDuration(200);
        hideViewAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final ValueAnimator showViewAnimator;
                if (CardEnums.SIDE.FRONT.equals(side)) {
                    frontLayout.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.INVISIBLE);
                    showViewAnimator = ValueAnimator.ofFloat(90, 0);
                } else {
                    // Before it shows, the back is refreshed with the same operator check
                    // updateView uses, so it reflects the current role.
                    if (device != null) {
                        PRDeviceInfo deviceInfo = device.getDeviceInfo();
                        if (deviceInfo != null && deviceInfo.getOperatorId() != null) {
                            boolean isOperatorLayout = Utils.isOperatorNavEnabled(getContext()) &&
                                    deviceInfo.getOperatorId()
                                            .equals(AccountManager.getInstance().getChosenOperatorId())
                                    && AccountManager.getInstance().getChosenRole() != null &&
                                    AccountManager.getInstance().getChosenRole().getCompany() != null;
                            backLayout.updateView(isOperatorLayout);
                        }
                    }
                    backLayout.setVisibility(View.VISIBLE);
                    frontLayout.setVisibility(View.INVISIBLE);
                    showViewAnimator = ValueAnimator.ofFloat(-90, 0);
                    // Called after the back is made visible, while its turn-in has not yet
                    // started.
                    backLayout.flippedToShowBackLayout();
                }
                showViewAnimator.setDuration(200);
                showViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (CardEnums.SIDE.BACK.equals(side)) {
                            backLayout.setRotationY((float) valueAnimator.getAnimatedValue());
                        } else {
                            frontLayout.setRotationY((float) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                showViewAnimator.start();
            }
        });
        hideViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (CardEnums.SIDE.BACK.equals(side)) {
                    frontLayout.setRotationY((float) valueAnimator.getAnimatedValue());
                } else {
                    backLayout.setRotationY((float) valueAnimator.getAnimatedValue());
                }
            }
        });
        hideViewAnimator.start();
    }

    public void onCameraPermissionGranted() {
        // Forwards only when the back is the operator variant; the helper returns null otherwise.
        MachineBackOperatorLayout operatorLayout = getBackLayoutForOperator();
        if (operatorLayout != null) {
            operatorLayout.onCameraPermissionGranted();
        }
    }

    public boolean isCardSeen() {
        return cardSeen;
    }

    public boolean isCardUp() {
        return cardUp;
    }

    public boolean isMachineFaved() {
        return frontLayout != null && frontLayout.isMachineFaved();
    }

    public void onServiceError(PRServiceError error) {
        backLayout.onServiceError(error);
    }

    @Override
    public void onSwipeDown() {
        // Only a card that is up and not moving can be swiped down; the disconnect request goes
        // out as the slide starts.
        if (cardUp && !animating) {
            animateSlide(false);
            if (listener != null) {
                listener.onDisconnect(device != null ? device.getDeviceId() : 0L);
            }
        }
    }

    @Override
    public void onSwipeUp() {
        // Swiping up needs a BLUE status, a card that is down and no running slide. The connect
        // request is sent with only the device id; the other two arguments are null.
        if (canSwipe && !cardUp && !animating) {
            animateSlide(true);
            if (listener != null) {
                listener.onConnect(device != null ? device.getDeviceId() : 0L, null, null);
            }
        }
    }

    @Override
    public void onTap() {
        // Taps reach the listener only for virtual devices that are not tips devices; other cards
        // ignore them.
        if (device != null && device.isVirtualDevice() && !Utils.isTipsDevice(device)) {
            listener.onCardTap(device);
        }
    }

    @Override
    public void onTwoFingerDoubleTap() {
        // The tech-info dialog opens only while the back face is visible.
        if (backLayout != null && backLayout.getVisibility() == VISIBLE) {
            backLayout.showTechInfoDialog();
        }
    }

    public void recordCardSeen() {
        cardSeen = true;
        // Stamps the moment the card was first seen, and every later call overwrites it.
        cardSeenTime = new Date();
    }

    public void updateServiceProgress(PRServiceType serviceType, int serviceResult, int serviceState) {
        backLayout.updateServiceProgress(serviceType, serviceResult, serviceState);
    }

    public void updateStatus() {
        applyStatus(getStatusColor());
        // An authorization mismatch opens the multi-credit spinner on the front. If the front is
        // hidden, the card flips first and the spinner opens 500 ms later, after both 200 ms flip
        // phases have ended.
        if (PRPreConnectionState.AUTHORIZATION_MISMATCH.equals(device.getPreConnectionState())) {
            if (frontLayout != null) {
                if (frontLayout.getVisibility() == View.VISIBLE) {
                    frontLayout.openMultiCreditSpinner();
                } else {
                    flipToCard(CardEnums.SIDE.FRONT);
                    // A no-argument Handler binds to the calling thread's Looper, so this path
                    // must run on a thread with a Looper, such as the UI thread.
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {

                        public void run() {
                            frontLayout.openMultiCreditSpinner();
                        }
                    }, 500);
                }
            }
        }
    }

    public void updateView() {
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(logTag, "Update MachineCardFlipper View");
        }
        boolean showOperatorBack = false;

        // Read-only cards keep no back layout, so the operator decision is skipped and
        // showOperatorBack stays false.
        if (!readOnly) {
            PRDeviceInfo deviceInfo = device.getDeviceInfo();
            // The operator back is used only when operator navigation is on, the device's operator
            // id equals the chosen operator, and the chosen role has a company.
            if (deviceInfo != null && deviceInfo.getOperatorId() != null &&
                    Utils.isOperatorNavEnabled(getContext()) &&
                    deviceInfo.getOperatorId().equals(AccountManager.getInstance().getChosenOperatorId())
                    && AccountManager.getInstance().getChosenRole() != null &&
                    AccountManager.getInstance().getChosenRole().getCompany() != null) {
                showOperatorBack = true;
            }

            // swap the back layout when it doesn't match the current mode
            if (showOperatorBack) {
                // The instanceof checks rebuild the back only when its type must change, so
                // repeated updates keep the existing back and its state.
                if (!(backLayout instanceof MachineBackOperatorLayout)) {
                    replaceBackLayout(true);
                }
            } else {
                if (!(backLayout instanceof MachineBackConsumerLayout)) {
                    replaceBackLayout(false);
                }
            }
        }

        if (frontLayout != null) {
            if (backLayout != null && backLayout.getVisibility() == VISIBLE) {
                // Runs only while the back is showing.
                frontLayout.updateLastSeenNotificationPref();
            }
            frontLayout.updateView(showOperatorBack);
        }
        if (virtualLayout != null) {
            // Virtual cards always update with false, as they never have an operator back.
            virtualLayout.updateView(false);
        }
        if (backLayout != null) {
            backLayout.updateView(showOperatorBack);
        }
    }

    /**
     * A consumer back fails the cast and yields null through the caught exception; a null
     * backLayout casts to null.
     */
    private MachineBackOperatorLayout getBackLayoutForOperator() {
        MachineBackOperatorLayout operatorBack = null;
        try {
            operatorBack = (MachineBackOperatorLayout) backLayout;
        } catch (ClassCastException ignored) {
        }
        return operatorBack;
    }

    /**
     * Yellow is the default arrow; BLUE maps to the green arrow.
     */
    private int getSwipeArrowRes(CardEnums.StatusColor status) {
        int res = R.drawable.swipe_arrow_yellow;
        switch (status) {
            case RED:
                res = R.drawable.swipe_arrow_red;
                break;
            case BLUE:
                res = R.drawable.swipe_arrow_green;
        }
        return res;
    }

    /**
     * Yellow is the default background; RED and BLUE override it.
     */
    private int getStatusBackgroundRes(CardEnums.StatusColor status) {
        int res = R.drawable.status_background_yellow;
        switch (status) {
            case RED:
                res = R.drawable.status_background_red;
                break;
            case BLUE:
                res = R.drawable.status_background_blue;
        }
        return res;
    }

    private void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }
}
