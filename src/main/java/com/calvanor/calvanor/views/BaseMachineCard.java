/*
 * Base for machine cards: it holds the activity, device and both listeners for subclasses and
 * routes every touch to a gesture recognizer built from the card actions listener and the screen
 * width in pixels. Subclasses supply updateView and setMachineImage.
 */
package com.calvanor.calvanor.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.calvanor.payrangesdk.core.PRDevice;

public abstract class BaseMachineCard extends LinearLayout {
    private final MachineGestureRecognizer gestureRecognizer;
    final Activity activity;
    CardActionsListener actionsListener;
    CardInteractionListener interactionListener;
    PRDevice device;

    BaseMachineCard(Activity activity, PRDevice device, CardActionsListener actionsListener, CardInteractionListener interactionListener){
        super(activity);
        this.activity = activity;
        this.actionsListener = actionsListener;
        this.interactionListener = interactionListener;
        this.device = device;
        this.gestureRecognizer = new MachineGestureRecognizer(actionsListener, activity.getResources().getDisplayMetrics().widthPixels);
    }

    public abstract void updateView(boolean hasUnsettledCredit);

    public abstract void setMachineImage(Bitmap bitmap);

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        // Returning true claims the gesture, so Android keeps delivering the rest of its touch
        // events to the card.
        if(null != gestureRecognizer){
            gestureRecognizer.onTouchEvent(motionEvent);
            return true;
        } else {
            return false;
        }
    }

    Activity getActivity(){
        return activity;
    }

}
