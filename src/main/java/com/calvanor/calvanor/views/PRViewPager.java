/*
 * A pager that sizes its height to one page view supplied by the caller. It steps one page at a
 * time and remembers the page it left.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link PRBaseViewPager} that measures the current view so it is
 * displayed correctly without unnecessary space
 */
public class PRViewPager extends PRBaseViewPager {
    private View currentView;
    /**
     * Holds -1 until moveBackward or moveForward first succeeds, and after that the index that was
     * current before the latest move.
     */
    private int lastPosition = -1;

    public PRViewPager(Context context) {
        super(context);
    }

    public PRViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getCount() {
        if (getAdapter() != null) {
            return getAdapter().getCount();
        }
        return 0;
    }

    public void measureCurrentView(View currentView) {
        this.currentView = currentView;
        requestLayout();
    }

    public boolean moveBackward() {
        int index = getCurrentItem();

        // From index 0, or with no adapter, this returns false and lastPosition is left unchanged.
        if (index < getCount() && index > 0) {
            lastPosition = index;
            setCurrentItem(index - 1);
            return true;
        }
        return false;
    }

    public boolean moveForward() {
        int current = getCurrentItem();
        // With 3 pages, index 2 fails the test 2 < 2 and returns false; with no adapter the test
        // becomes current < -1.
        if (current < getCount() - 1) {
            lastPosition = current;
            setCurrentItem(current + 1);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (currentView != null) {
            // The page is measured at the pager's width with unbounded height, then that height is
            // forced exactly, so a page measuring 240 px makes the pager 240 px tall.
            currentView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = currentView.getMeasuredHeight();
            if (h <= 0) {
                h = 0;
            }
            heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    public int getLastPosition() {
        return lastPosition;
    }
}
