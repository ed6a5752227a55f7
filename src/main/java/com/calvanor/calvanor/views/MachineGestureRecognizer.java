/*
 * Turns raw touch events passed to onTouchEvent into card actions (swipe up, swipe down, tap and
 * two-finger double tap) reported to a CardActionsListener. ACTION_DOWN records the start point,
 * and ACTION_UP or CANCEL records the end point and picks one action. Two-pointer lifts are timed
 * against the previous such lift.
 */
package com.calvanor.calvanor.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.calvanor.payrangesdk.helpers.PRLog;

class MachineGestureRecognizer extends GestureDetector.SimpleOnGestureListener {

    private final String tag = getClass().getSimpleName();

    private float downX, downY, upX, upY;
    private final CardActionsListener listener;
    private final int swipeThreshold;
    private long lastTapTime;

    public MachineGestureRecognizer(CardActionsListener listener, int screenWidth) {
        super();
        this.listener = listener;
        // A width of 1080 gives a threshold of 270, so 300 of vertical travel counts as a swipe
        // and 250 does not.
        this.swipeThreshold = screenWidth / 4;
    }

    private boolean isSwipeDown() {
        float deltaX = Math.abs(downX - upX); // confirm that the swipe isn't diagonal
        // Downward travel must pass the threshold and exceed sideways travel; 400 down with 150
        // sideways counts, 400 down with 450 sideways does not.
        return (upY - downY > swipeThreshold) && (upY - downY> deltaX);
    }

    private boolean isMoved() {
        float deltaX = Math.abs(downX - upX);
        // More than 2 of horizontal travel counts as movement; vertical travel is not checked, so
        // a short vertical drag still ends as a tap.
        return deltaX > 2;
    }

    private boolean isSwipeUp() {
        float deltaX = Math.abs(downX - upX); // confirm that the swipe isn't diagonal
        boolean isUp = (downY - upY) > swipeThreshold && (downY - upY) > deltaX;
        if (isUp) {
            if(PRLog.ENABLE_LOGS) PRLog.d("MGR", "MGR isSwipeUp");
        } else {
            if(PRLog.ENABLE_LOGS) PRLog.d("MGR", "MGR isSwipeUp NO");
        }

        return isUp;
    }

    private void setDownPoint(float x, float y) {
        downX = x;
        downY = y;
    }

    private void setUpPoint(float x, float y) {
        upX = x;
        upY = y;
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        // ACTION_MASK strips the pointer index bits so that multi-touch events match their base
        // action.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setDownPoint(motionEvent.getRawX(), motionEvent.getRawY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if(PRLog.ENABLE_LOGS) PRLog.d(tag, "onTouchEvent ACTION_POINTER_UP " + motionEvent.getPointerCount());
                // A count of 2 means one of two touching fingers is lifting; a second such lift
                // within 1000 ms of the previous one reports a double tap.
                if (motionEvent.getPointerCount() == 2) {
                    long time = System.currentTimeMillis();

                    if (time - lastTapTime < 1000) {
                        listener.onTwoFingerDoubleTap();
                    }

                    lastTapTime = time;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setUpPoint(motionEvent.getRawX(), motionEvent.getRawY());

                // Swipe up is checked first, so each lift reports at most one of swipe up, swipe
                // down or tap.
                if (isSwipeUp()) {
                    listener.onSwipeUp();
                } else if (isSwipeDown()) {
                    listener.onSwipeDown();
                } else if (!isMoved()){
                    listener.onTap();
                }
                break;
        }
    }
}
