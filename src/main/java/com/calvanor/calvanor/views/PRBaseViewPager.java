/*
 * A ViewPager that ignores swipes while paging is switched off or its adapter is missing or empty.
 * Any exception thrown by its touch handling is reported as an unhandled event.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PRBaseViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public PRBaseViewPager(Context context) {
        super(context);
    }

    public PRBaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isPagingAllowed() {
        return (getAdapter() != null && getAdapter().getCount() > 0 && pagingEnabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // The && short-circuits, so when paging is not allowed the base class never sees the
            // event and cannot start a drag.
            return isPagingAllowed() && super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return isPagingAllowed() && super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    public void setPagingEnabled(boolean value) {
        this.pagingEnabled = value;
    }
}
