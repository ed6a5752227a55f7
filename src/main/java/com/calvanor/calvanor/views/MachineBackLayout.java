/*
 * Base for the back side of a machine card, adding a touch gate and a few shared actions to
 * BaseMachineCard. While isUp is true it intercepts every touch, so child views get none.
 * flipToFront asks actionsListener to show the front, and requestCameraPermission passes the
 * device id and a parsed number to the host activity. The remaining public hooks are empty
 * defaults that subclasses override.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.view.MotionEvent;

import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRServiceError;
import com.calvanor.payrangesdk.enums.PRServiceType;

public abstract class MachineBackLayout extends BaseMachineCard {
    private boolean isUp;

    MachineBackLayout(Activity activity,
                      PRDevice device,
                      CardActionsListener actionsListener,
                      CardInteractionListener interactionListener) {
        super(activity, device, actionsListener, interactionListener);
        // The inherited fields are set straight from the arguments, so they hold these values
        // whatever the base constructor does.
        this.actionsListener = actionsListener;
        this.interactionListener = interactionListener;
        this.device = device;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends the whole gesture to this layout's own onTouchEvent instead of its
        // children.
        return isUp;
    }

    void flipToFront() {
        // With no actionsListener the flip request is dropped.
        if (actionsListener != null) {
            actionsListener.flipToCard(CardEnums.SIDE.FRONT);
        }
    }

    /**
     * The host activity must be a CalvanorActivity, and message must parse as an int, or this
     * throws.
     */
    void requestCameraPermission(String message) {
        ((CalvanorActivity) activity).getCameraPermissionFor(device.getDeviceId(), Integer.parseInt(message));
    }

    public void cardSlidingDown() {

    }

    public void flippedToShowBackLayout() {

    }

    PRDevice getPRDevice() {
        return device;
    }

    public void onServiceError(PRServiceError error) {

    }

    /**
     * Controls onInterceptTouchEvent: true blocks touches to children, false lets them through.
     */
    public void setIsUp(boolean isUp) {
        this.isUp = isUp;
    }

    public void setStatus(int drawable, int statusBarText, String machineName) {

    }

    public void showTechInfoDialog() {

    }

    public void updateServiceProgress(PRServiceType service, int progress, int max) {
    }
}
