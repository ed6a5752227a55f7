/*
 * Draws a row of dots, one per page of a ViewPager, with the current page in white and the rest in
 * light blue. setPager caches the pager's adapter for the page count and attaches a listener that
 * redraws on each page selection. Each dot sits in a square cell of itemSize pixels, which gives
 * the measured height and, times the page count, the width. updatePageCount measures again after
 * the page count changes.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvanor.calvanor.R;

public class PageIndicator extends View {
    private Context context;
    private ViewPager pager;
    private PagerAdapter adapter;
    private Paint paint;
    private int itemSize;

    public PageIndicator(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));

    }

    private int measureHeight(int heightMeasureSpec) {
        // Under EXACTLY the parent's size wins, under AT_MOST the smaller of itemSize and the
        // allowed size, and otherwise itemSize.
        int result = itemSize;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode != MeasureSpec.EXACTLY) {

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            } else {
                result = itemSize;
            }
        } else {
            result = specSize;

        }

        return result;

    }

    private int measureWidth(int widthMeasureSpec) {
        // Same rule as the height: for example, 5 pages with itemSize 30 want 150 px of width but
        // get 120 under AT_MOST 120.
        int result = getNumPages() * itemSize;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode != MeasureSpec.EXACTLY) {
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            } else {
                result = getNumPages() * itemSize;
            }
        } else {
            result = specSize;

        }
        return result;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots are 18 px wide and centred in their cell; with itemSize 30 the offset is (30 - 18)
        // / 2 = 6, so the dot at index 2 spans x 66 to 84 and y 6 to 24.
        int left, offset, width = 18;
        int count = getNumPages();
        int current = getActivePage();
        left = 0;

        for (int i = 0; i < count; i++) {
            RectF oval;
            if (i == current) {
                offset = (itemSize - width) / 2;
                int color = context.getResources().getColor(R.color.white);
                oval = new RectF((left + offset), offset, (left + offset + width), (offset + width));
                paint.setColor(color);
                canvas.drawOval(oval, paint);
            } else {
                offset = (itemSize - width) / 2;
                int color = context.getResources().getColor(R.color.lightblue);
                oval = new RectF((left + offset), offset, (left + offset + width), (offset + width));
                paint.setColor(color);
                canvas.drawOval(oval, paint);
            }
            left += itemSize;

        }

    }

    private void initPaints() {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20);
        textPaint.setColor(Color.BLACK);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        // ascent() is negative, so negating it and adding descent() gives the line height of
        // size-20 text, plus 6 px of padding; the text paint exists only for this measurement.
        itemSize = (int) (-(int) textPaint.ascent() + textPaint.descent()) + 6;
    }

    private void invalidateIndicator() {
        invalidate();
    }

    private int getActivePage() {
        if (pager == null) {
            return 0;
        }
        return pager.getCurrentItem();
    }

    /**
     * The count comes from the adapter captured in setPager; with no pager it is 0 and nothing is
     * drawn.
     */
    private int getNumPages() {
        if (pager == null) {
            return 0;
        }
        return adapter.getCount();
    }

    public void setPager(ViewPager pager) {
        // The listener is removed from the old pager first, so a replaced pager no longer triggers
        // redraws here.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageChangeListener);
        }
        this.pager = pager;
        if (pager != null) {
            this.adapter = pager.getAdapter();
            this.pager.addOnPageChangeListener(pageChangeListener);

        }
    }


    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {}

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        public void onPageSelected(int position) {

            invalidateIndicator();
        }
    };

    public void updatePageCount() {

        // requestLayout works out the width again for the new page count, and invalidate redraws
        // the dots.
        requestLayout();
        invalidate();
    }
}
