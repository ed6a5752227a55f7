/*
 * Builds a horizontal row of star images from XML attributes, and update rebuilds it. The first
 * filledStars images use the filled drawable and the rest the empty one. When no drawable is
 * given, graydot and star are used instead.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

/**
 * Reward stars that are empty or filled
 */
public class RewardStarsLayout extends LinearLayout {
    private int totalStars, filledStars;
    private int emptyDrawable, filledDrawable;
    private static final int NO_RESOURCE = -1;
    private boolean useWeight;

    public RewardStarsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RewardStarsLayout, 0, 0);

        try {
            // Read by index: 2 is the total, 3 the filled count, 0 the empty drawable, 1 the
            // filled drawable, and 4 whether to use weight (default true). NO_RESOURCE marks a
            // missing drawable.
            totalStars = a.getInteger(2, 0);
            filledStars = a.getInteger(3, 0);
            emptyDrawable = a.getResourceId(0, NO_RESOURCE);
            if (emptyDrawable == NO_RESOURCE) {
                emptyDrawable = R.drawable.graydot;
            }
            filledDrawable = a.getResourceId(1, NO_RESOURCE);
            if (filledDrawable == NO_RESOURCE) {
                filledDrawable = R.drawable.star;
            }
            useWeight = a.getBoolean(4, true);
        } finally {
            a.recycle();
        }

        refreshStars();
    }

    private void addStar(boolean filled) {
        ImageView image = new ImageView(getContext());
        int drawable = filled ? this.filledDrawable : this.emptyDrawable;
        image.setImageResource(drawable);
        // Each star is 50 x 50 px. With weight 1 the stars share the row's spare width; otherwise
        // they pack together with a 5 dp right margin.
        LayoutParams params = new LayoutParams(50, 50, useWeight ? 1 : 0);
        params.gravity = Gravity.CENTER;
        if (!useWeight) {
            params.rightMargin = Utils.convertDipToPixel(getContext(), 5);
        }
        image.setLayoutParams(params);
        image.setBackground(null);
        addView(image);
    }

    private void refreshStars() {
        // Clearing first makes each rebuild start from an empty row; update(2, 5) gives two filled
        // stars followed by three empty ones.
        removeAllViews();

        for (int i = 0; i < totalStars; i++) {
            addStar(i < filledStars);
        }
    }

    public void update(int filledStars, int totalStars) {
        this.totalStars = totalStars;
        this.filledStars = filledStars;
        invalidate();
        requestLayout();
        refreshStars();
    }
}
