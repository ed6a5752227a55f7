/*
 * Animates a view's width, height, x and y linearly between the values given to setParams, writing
 * them on every frame and then requesting a layout. setParams must be called before the animation
 * starts; otherwise every start and delta stays zero and each frame sets the view to zero size at
 * 0,0.
 */
package com.calvanor.calvanor.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ZoomToParentAnimation extends Animation {

    private final View target;

    private int startHeight;
    private int heightDelta;

    private int startWidth;
    private int widthDelta;

    private float startX;
    private float startY;

    private float deltaX;
    private float deltaY;

    public ZoomToParentAnimation(View target) {
        this.target = target;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        // The cast truncates, e.g. start 100, delta 50 at time 0.33 gives 116.5, which becomes
        // 116.
        int newHeight = (int) (startHeight + (heightDelta * interpolatedTime));
        target.getLayoutParams().height = newHeight;

        int newWidth = (int) (startWidth + (widthDelta * interpolatedTime));
        target.getLayoutParams().width = newWidth;

        target.setX(startX + (deltaX * interpolatedTime));
        target.setY(startY + (deltaY * interpolatedTime));

        target.requestLayout();
    }

    /**
     * Parameter order is unusual: end X comes before end Y, and start Y is last.
     */
    public void setParams(int fromWidth,
                          int toWidth,
                          int fromHeight,
                          int toHeight,
                          float positionStartX,
                          float positionEndX,
                          float positionEndY,
                          float positionStartY) {

        this.startHeight = fromHeight;
        this.heightDelta = toHeight - fromHeight;

        this.startWidth = fromWidth;
        this.widthDelta = toWidth - fromWidth;

        this.startX = positionStartX;
        // deltaX is computed from the startX just assigned, so these two assignments must stay in
        // this order; the same holds for Y.
        this.deltaX = positionEndX - startX;

        this.startY = positionStartY;
        this.deltaY = positionEndY - startY;
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that the view's bounds change during the animation.
        return true;
    }
}
