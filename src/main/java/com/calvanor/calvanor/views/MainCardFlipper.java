/*
 * Stacks a card's back and front layouts in one RelativeLayout and flips between them with a
 * two-stage rotation around the Y axis. It also relays their actions to a CardInteractionListener,
 * keyed by the device id. Virtual devices never flip, and on redraw the only change for them is
 * hiding the front's offer notification. redrawView and updateStatus push the current device into
 * both faces, and restartView also resets the card to its front without animation.
 */
package com.calvanor.calvanor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.ScanOfferHelper;
import com.calvanor.payrangesdk.core.PRDevice;

public class MainCardFlipper extends RelativeLayout implements BaseMainCard.MainCardActionsListener {

    MainCardFrontLayout frontLayout;

    MainCardBackLayout backLayout;

    private PRDevice device;

    private final CardInteractionListener cardInteractionListener;

    /**
     * The back is added first, so the front, added last, draws on top. The back starts invisible
     * and turned to -90 degrees, edge-on, which is the angle the second flip stage starts from
     * when turning to the back.
     */
    public MainCardFlipper(Activity activity, PRDevice device, CardInteractionListener cardInteractionListener, ScanOfferHelper scanOfferHelper) {

        super(activity);
        this.device = device;
        this.cardInteractionListener = cardInteractionListener;

        LayoutParams cardLayoutParams = new LayoutParams
                (LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.main_card_height));
        cardLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        backLayout = new MainCardBackLayout(activity, device, this, scanOfferHelper);
        backLayout.setVisibility(View.INVISIBLE);
        backLayout.setRotationY(-90);
        addView(backLayout, cardLayoutParams);

        frontLayout = new MainCardFrontLayout(activity, device, this);
        addView(frontLayout, cardLayoutParams);

    }


    /**
     * Sets the final state of both faces without animation. Turning to the front also closes any
     * open offer details instantly.
     */
    private void showSide(CardEnums.SIDE side) {

        if (backLayout == null || frontLayout == null) {
            return;
        }
        if (CardEnums.SIDE.BACK.equals(side)) {
            backLayout.setVisibility(View.VISIBLE);
            backLayout.setRotationY(0);
            frontLayout.setRotationY(90);
            frontLayout.setVisibility(View.INVISIBLE);

        } else {
            backLayout.closeOfferDetails(false);
            backLayout.setVisibility(View.INVISIBLE);
            backLayout.setRotationY(-90);
            frontLayout.setRotationY(0);
            frontLayout.setVisibility(View.VISIBLE);
        }
    }


    public void cardSelectionComplete() {
        if (!device.isVirtualDevice()) {
            frontLayout.setDoScanToPayBounce(true);
        }
        updateStatus();
    }

    public boolean swipeRightForPayment() {
        return false;
    }

    @Override
    public void onCampusBadgeTap() {
        if (cardInteractionListener != null) {
            cardInteractionListener.onCampusBadgeTap();
        }
    }

    @Override
    public void onCloseCard() {
        if (cardInteractionListener != null) {
            cardInteractionListener.onCloseSelectedCard();
        }
    }

    @Override
    public void onCreditSelection(String creditId) {
        if (cardInteractionListener != null) {
            cardInteractionListener.setCreditHash(getDeviceId(), creditId);
        }
    }

    @Override
    public void onEBTBadgeTap(PRDevice device) {
        if (cardInteractionListener != null) {
            cardInteractionListener.onEBTBadgeTap(device);
        }
    }

    /**
     * Runs only when the target face is not already visible. The first stage turns the visible
     * face from 0 to 90 (to back) or -90 (to front), making it edge-on. The faces then swap
     * visibility and the second stage turns the other face from -90 or 90 back to 0. For example,
     * flipping to the back turns the front from 0 to 90, then the back from -90 to 0.
     */
    @Override
    public void onFlipCard(CardEnums.SIDE side) {
        if (device.isVirtualDevice()) {
            return;
        }
        final boolean flipToBack = CardEnums.SIDE.BACK.equals(side);

        if ((!flipToBack && frontLayout.getVisibility() != View.VISIBLE)
                || (flipToBack && backLayout.getVisibility() != View.VISIBLE)) {
            FlurryManager.logEvent("EVENT_CARD_FLIP", FlurryManager.getDataMap("method", flipToBack ? "FLIP_TO_BACK" : "FLIP_TO_FRONT"));
            ValueAnimator flip1 = ValueAnimator.ofFloat(0, flipToBack ? 90 : -90);
            flip1.setDuration(200);

            flip1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ValueAnimator flip2;
                    if (flipToBack) {
                        backLayout.setVisibility(VISIBLE);
                        frontLayout.setVisibility(INVISIBLE);
                        flip2 = ValueAnimator.ofFloat(-90, 0);
                        // The back is made visible just before this call because trackOffers
                        // reports nothing while the back face is hidden.
                        backLayout.trackOffers();
                    } else {
                        frontLayout.setVisibility(VISIBLE);
                        backLayout.setVisibility(INVISIBLE);
                        flip2 = ValueAnimator.ofFloat(90, 0);
                    }
                    flip2.setDuration(200);
                    flip2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (flipToBack) {
                                backLayout.setRotationY((Float) valueAnimator.getAnimatedValue());
                            } else {
                                frontLayout.setRotationY((Float) valueAnimator.getAnimatedValue());
                            }
                        }
                    });
                    flip2.start();
                }
            });

            flip1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (flipToBack) {
                        frontLayout.setRotationY((Float) valueAnimator.getAnimatedValue());
                    } else {
                        backLayout.setRotationY((Float) valueAnimator.getAnimatedValue());
                    }
                }
            });
            flip1.start();
        }
    }

    /**
     * The offer id is stored through the listener first. A non-empty id flips to the front; a null
     * or empty id, sent on unselect, leaves the card where it is. The front is told in both cases.
     */
    @Override
    public void onOfferSelection(String offerId) {
        if (cardInteractionListener != null) {
            cardInteractionListener.setOfferId(getDeviceId(), offerId);
        }
        if (!TextUtils.isEmpty(offerId)) {
            onFlipCard(CardEnums.SIDE.FRONT);
        }
        if (frontLayout != null) {
            frontLayout.handleSelectedOffer();
        }
    }

    @Override
    public void onPDSScan() {
        if (cardInteractionListener != null) {
            cardInteractionListener.handleOnScanClicked(getDeviceId());
        }
    }

    @Override
    public void onStatusTap() {
        if (cardInteractionListener != null) {
            cardInteractionListener.onCardTap(device);
        }
    }

    /**
     * Virtual devices skip both face updates, and updateStatus is a no-op for them.
     */
    public void redrawView() {
        if (device != null) {
            if (device.isVirtualDevice()) {
                frontLayout.hideOfferNotification();
            } else {
                frontLayout.updateView(device);
                backLayout.updateView(device);
            }
            updateStatus();
        }
    }


    /**
     * For a non-virtual or null device, the card is reset to its front before updating. With a
     * null device, updateView keeps the stored device and the surprise-reward check still runs.
     */
    public void restartView(PRDevice device) {
        if (device != null && device.isVirtualDevice()) {
            updateView(device);
        } else {
            showSide(CardEnums.SIDE.FRONT);
            updateView(device);
            frontLayout.checkToShowSurpriseReward();
        }
    }

    public void updateStatus() {
        if (!device.isVirtualDevice()) {
            frontLayout.updateStatus();
            backLayout.updateStatus();
        }
    }

    /**
     * A null device is ignored, so the stored device and both faces stay as they were.
     */
    protected void updateView(PRDevice device) {
        if (device != null) {
            this.device = device;
            redrawView();
        }
    }

    public long getDeviceId() {
        return device != null ? device.getDeviceId() : 0;
    }

    public int getTipAmount() {
        return 0;
    }

    /**
     * Returns false when there is no listener, and otherwise returns the listener's result for
     * this device id.
     */
    @Override
    public boolean onConnect() {
        return cardInteractionListener != null && cardInteractionListener.onConnect(getDeviceId(), null, null);
    }

    @Override
    public boolean onDisconnect() {
        return cardInteractionListener != null && cardInteractionListener.onDisconnect(getDeviceId());
    }

    public void swipeLeft() {
        frontLayout.slideLeftOnConnectionEnd(R.string.status_waiting_to_refersh);
    }

}
