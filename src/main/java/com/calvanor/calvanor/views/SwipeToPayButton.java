/*
 * A slide-to-confirm control where the user drags a knob along a track. Releasing it with its
 * right edge past 90 percent of the width locks it at the right and reports RIGHT to the listener,
 * while a shorter drag animates it back. During the drag the knob follows the finger, and the
 * trail background and both texts fade with its position. The shared flags swipedToRight and
 * processing decide which drawable and background the knob shows. Each image update ends in
 * alignSlider, which snaps the knob and the processing spinner to the side that state names, and a
 * touch that starts off the knob is reported as a tap.
 */
package com.calvanor.calvanor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvanor.calvanor.R;

public class SwipeToPayButton extends RelativeLayout {

    public enum SwipePosition {
        LEFT,
        RIGHT
    }

    private ImageView sliderBtn;
    private ImageView processingIndicator;
    private TextView centerText;
    private TextView trailText;
    private ViewGroup mainBg;
    private LinearLayout trailBg;

    private Drawable sliderDrawable;
    private Drawable swipedDrawable;
    private Drawable sliderBg;
    private Drawable swipedBg;

    private Animation rotateAnim;

    private float dragStartX;
    /**
     * Gap in pixels kept between the resting knob and the track edge; read from attributes and 0
     * when none are given.
     */
    private float sliderMargin;
    /**
     * Set on ACTION_DOWN only when the touch lands on the knob; ACTION_UP uses it to decide
     * between a swipe and a tap.
     */
    private boolean swipeStarted;
    /**
     * While true and not swiped right, the knob is hidden and the spinner stands in its place.
     */
    private boolean processing;
    private boolean swipedToRight;
    /**
     * Stays true only for views built without attributes; with attributes, a missing
     * trailing_enabled reads as false.
     */
    private boolean trailingEnabled = true;

    private OnStateChangeListener stateChangeListener;

    /**
     * Receives RIGHT when the knob locks at the right and LEFT when it returns from there. onTap
     * is called when a touch ends that did not start on the knob.
     */
    public interface OnStateChangeListener {
        void onStateChange(SwipePosition swipePosition);
        void onTap();
    }

    public SwipeToPayButton(Context context) {
        super(context);
        init(context, null, -1, -1);
    }

    public SwipeToPayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    public SwipeToPayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, -1);
    }

    /**
     * Needs API 21 because the four-argument RelativeLayout constructor exists only from that
     * level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwipeToPayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Places the knob by absolute x rather than by layout rules, so it must run again whenever
     * width, margin or state change. Example: a 1000 px track, a 100 px knob and an 8 px margin
     * put a swiped knob at x = 892 and an unswiped one at x = 8. Both spinner rules are touched
     * because keeping left and right alignment together would stretch the spinner across the
     * parent.
     */
    private void alignSlider() {
        LayoutParams lp = (LayoutParams)processingIndicator.getLayoutParams();

        if (swipedToRight) {
            sliderBtn.setX(mainBg.getWidth()-sliderBtn.getWidth()-sliderMargin);
            lp.addRule(ALIGN_PARENT_RIGHT, TRUE);
            lp.removeRule(ALIGN_PARENT_LEFT);
        }
        else {
            sliderBtn.setX(sliderMargin);
            lp.addRule(ALIGN_PARENT_LEFT, TRUE);
            lp.removeRule(ALIGN_PARENT_RIGHT);
        }

        processingIndicator.setLayoutParams(lp);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_swipe_to_pay, this, true);

        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate);
        mainBg = findViewById(R.id.main_bg);
        centerText = findViewById(R.id.center_text);
        trailText = findViewById(R.id.trail_text);

        processingIndicator = findViewById(R.id.slider_processing);
        processingIndicator.setVisibility(GONE);

        sliderBtn = findViewById(R.id.slider_btn);
        trailBg = findViewById(R.id.trail_bg);

        // Attributes are read whenever attrs is given. Otherwise the drawables, texts and margin
        // below are never set.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeToPayButton, defStyleAttr, defStyleRes);
            trailingEnabled = a.getBoolean(R.styleable.SwipeToPayButton_trailing_enabled, false);

            Drawable ta_trail_bg = a.getDrawable(R.styleable.SwipeToPayButton_trail_bg);
            Drawable ta_main_bg  = a.getDrawable(R.styleable.SwipeToPayButton_main_bg);

            if (ta_main_bg != null) {
                mainBg.setBackground(ta_main_bg);
            } else {
                mainBg.setBackground(ContextCompat.getDrawable(context, R.drawable.swipe_to_pay_btn_green));
            }

            if (trailingEnabled) {
                if (ta_trail_bg != null) {
                    trailBg.setBackground(ta_trail_bg);
                } else {
                    // Without its own trail background, the trail reuses the knob's background
                    // drawable.
                    trailBg.setBackground(a.getDrawable(R.styleable.SwipeToPayButton_slider_icon_bg));
                }
            }

            centerText.setText(a.getText(R.styleable.SwipeToPayButton_center_text));
            // Both texts fall back to opaque white when no colour is given.
            centerText.setTextColor(a.getColor(R.styleable.SwipeToPayButton_text_color, 0xFFFFFFFF));
            trailText.setTextColor(a.getColor(R.styleable.SwipeToPayButton_text_color, 0xFFFFFFFF));

            // getDimension returns pixels, and dividing by scaledDensity turns that into the sp
            // value setTextSize expects: 36 px at a scaled density of 3 gives 12 sp. A missing
            // attribute yields 0, which selects the 12 sp fallback.
            float text_size = a.getDimension(R.styleable.SwipeToPayButton_text_size, 0);
            text_size = dpToSp(text_size, context);

            if (text_size != 0) {
                centerText.setTextSize(text_size);
                trailText.setTextSize(text_size);
            }
            else {
                centerText.setTextSize(12);
                trailText.setTextSize(12);
            }

            sliderDrawable = a.getDrawable(R.styleable.SwipeToPayButton_slider_icon_drawable);
            swipedDrawable = a.getDrawable(R.styleable.SwipeToPayButton_slider_icon_swiped_drawable);
            // The view starts unswiped, so these calls pick the normal icon; updateSliderImage
            // also aligns the knob once, before the margin is known.
            setSwipedToRight(false);
            updateSliderImage();

            // updateSliderBackground substitutes the default knob background when this attribute
            // is absent, then refreshes the image again.
            sliderBg = a.getDrawable(R.styleable.SwipeToPayButton_slider_icon_bg);
            updateSliderBackground();

            swipedBg = a.getDrawable(R.styleable.SwipeToPayButton_slider_icon_swiped_bg);

            // The margin is read after the earlier alignments, so alignSlider runs again to apply
            // it.
            sliderMargin = a.getDimension(R.styleable.SwipeToPayButton_slider_margin, 0);
            alignSlider();

            a.recycle();
        }

        setOnTouchListener(getButtonTouchListener());
    }

    /**
     * In the full state the trail spans the whole width at the center text's height; otherwise it
     * is hidden. The height comes from centerText, so it is 0 before layout.
     */
    private void setTrailLayout(boolean isFullSwipe) {
        if (isFullSwipe) {
            trailBg.setVisibility(VISIBLE);
            trailBg.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    centerText.getHeight()));
        } else {
            trailBg.setVisibility(GONE);
        }
    }

    /**
     * Grows the trail from the left edge to a third of the way into the knob, e.g. a 90 px knob at
     * x = 300 gives a 330 px trail. With showPartialSwipe, the trail text turns opaque once (width
     * - x + knob width) / width drops below 0.60. For width 1000 and a 100 px knob, x = 550 gives
     * 0.55 and a visible text, while x = 500 gives exactly 0.60 and keeps it hidden. Nothing
     * happens when trailing is disabled.
     */
    private void setTrailingEffect(boolean showPartialSwipe) {
        if (trailingEnabled) {
            trailBg.setVisibility(VISIBLE);
            trailBg.setLayoutParams(new LayoutParams(
                    (int) (sliderBtn.getX() + sliderBtn.getWidth() / 3),
                    centerText.getHeight()));

            if (showPartialSwipe) {
                float percentageLeft = ((getWidth() - sliderBtn.getX()) + sliderBtn.getWidth()) / getWidth();

                if (percentageLeft < 0.60) {
                    trailText.setAlpha(1f);
                } else {
                    trailText.setAlpha(0f);
                }
            }
        }
    }

    /**
     * Slides the knob to x = 5 over 200 ms while the center text fades back to full opacity with
     * the animator's default duration, and the trail follows each frame. At the end, the state
     * flips to left with a LEFT callback only if it was right, so a partial drag that springs back
     * reports nothing. alignSlider then moves the knob from 5 px to the configured margin.
     */
    private void animateSliderToLeft() {
        final ValueAnimator sliderAnimator = ValueAnimator.ofFloat(sliderBtn.getX(), 5f);
        sliderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        sliderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) sliderAnimator.getAnimatedValue();
                sliderBtn.setX(value);

                setTrailingEffect(true);
            }
        });
        sliderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (swipedToRight) {
                    setSwipedToRight(false);
                    updateSliderBackground();

                    if (stateChangeListener != null) {
                        stateChangeListener.onStateChange(SwipePosition.LEFT);
                    }
                }

                if (trailBg != null) {
                    trailBg.setVisibility(GONE);
                }

                alignSlider();
            }
        });

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1f);

        sliderAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator, sliderAnimator);
        animatorSet.start();
    }

    /**
     * Hiding the knob makes isTouchOnSlider false, so each later touch ends as a tap. The next
     * updateSliderImage shows the knob again unless it is swiped right or processing.
     */
    public void hideSlider() {
        sliderBtn.setVisibility(GONE);
    }

    /**
     * scaledDensity includes the user's font scale, so the quotient is in sp.
     */
    private float dpToSp(float dp, Context context) {
        return dp / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Every event is consumed so this view keeps receiving the whole gesture.
     */
    private OnTouchListener getButtonTouchListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Stops ancestors such as scroll containers from taking over the
                        // horizontal drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        swipeStarted = isTouchOnSlider(event);
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Drags are ignored once swiped right and when the touch began off the
                        // knob.
                        if (!swipedToRight && swipeStarted) {
                            if (dragStartX == 0) {
                                dragStartX = sliderBtn.getX();
                            }

                            // Inside the middle band the knob is centred under the finger, so its
                            // left edge is the event x minus half its width.
                            if (event.getX() > sliderBtn.getWidth()/2 &&
                                event.getX() + sliderBtn.getWidth()/2 < getWidth()) {

                                sliderBtn.setX(event.getX() - sliderBtn.getWidth() / 2);

                                // Fades the center text as the knob's right edge advances: width
                                // 1000 with a 100 px knob at x = 300 gives 1 - 400 * 1.3 / 1000 =
                                // 0.48. The value reaches 0 when the right edge is at about 77
                                // percent of the width.
                                float centerTextAlpha = 1 - ((sliderBtn.getX() + sliderBtn.getWidth()) * 1.3f) / getWidth();
                                centerText.setAlpha(centerTextAlpha);

                                setTrailingEffect(true);
                            }

                            // A finger beyond the right band, while the knob is not yet past the
                            // edge, snaps the knob flush right, e.g. x = 900 for width 1000 and a
                            // 100 px knob.
                            if (event.getX() + sliderBtn.getWidth()/2 > getWidth() &&
                                sliderBtn.getX() + sliderBtn.getWidth()/2 < getWidth()) {
                                sliderBtn.setX(getWidth() - sliderBtn.getWidth());
                            }

                            // A finger in the left band pins the knob at x = 5, the same resting x
                            // that animateSliderToLeft uses.
                            if (event.getX() < sliderBtn.getWidth()/2) {
                                sliderBtn.setX(5);
                            }
                        }
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (!swipeStarted) {
                            if (stateChangeListener != null) {
                                stateChangeListener.onTap();
                            }
                            return true;
                        }

                        // A release after touching a locked knob always sends it back left,
                        // wherever the finger ended.
                        if (swipedToRight) {
                            swipeLeft();
                        } else {
                            // Locks when the knob's right edge passes 90 percent of the width:
                            // with width 1000 and a 100 px knob, a release at x above 800 locks
                            // and anything else springs back.
                            if ((sliderBtn.getX()+sliderBtn.getWidth()) > getWidth()*0.9) {
                                setFullTrailState();
                            } else {
                                animateSliderToLeft();
                            }

                        }
                        return true;
                    }
                }

                // Other actions, including ACTION_CANCEL, are consumed without changing state.
                return true;
            }
        };
    }

    /**
     * Checks only the horizontal span, inclusive at both edges; a hidden knob never counts as
     * touched.
     */
    private boolean isTouchOnSlider(MotionEvent event) {
        return (sliderBtn.getVisibility() == VISIBLE &&
              event.getX() >= sliderBtn.getX() &&
              event.getX() <= sliderBtn.getX() + sliderBtn.getWidth());
    }

    private void setSwipedToRight(boolean swipedToRight) {
        this.swipedToRight = swipedToRight;
    }

    public boolean isSwipedToRight() {
        return swipedToRight;
    }

    /**
     * Slides the knob to x = 300 px with the default duration, drawing the trail, then hands off
     * to animateSliderToLeft to bring it back.
     */
    public void bounceForFirstTime() {
        final ValueAnimator sliderAnimator = ValueAnimator.ofFloat(sliderBtn.getX(), 300f);
        sliderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        sliderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) sliderAnimator.getAnimatedValue();
                sliderBtn.setX(value);
                setTrailingEffect(true);
            }
        });

        sliderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateSliderToLeft();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sliderAnimator);
        animatorSet.start();
    }

    public void reset() {
        resetState();
    }

    public void setOnStateChangeListener(OnStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Turning processing on hides the knob through updateSliderImage unless it is swiped right.
     * Turning it off stops the rotation and shows the knob again.
     */
    public void setProcessing(boolean processing) {
        this.processing = processing;
        if (processing) {
            processingIndicator.setVisibility(VISIBLE);
            processingIndicator.startAnimation(rotateAnim);
        } else {
            processingIndicator.clearAnimation();
            processingIndicator.setVisibility(GONE);
        }

        updateSliderImage();
    }

    /**
     * The background is refreshed while still swiped right; the switch to the left state and its
     * callback happen when animateSliderToLeft ends.
     */
    public void swipeLeft() {
        updateSliderBackground();
        animateSliderToLeft();
    }

    /**
     * Animates the knob one knob width to the right over 500 ms with the trail text forced opaque,
     * then setFullTrailState locks it. That call's alignSlider snaps the knob from wherever the
     * animation stopped to the right edge.
     */
    public void swipeRight() {
        final ValueAnimator sliderAnimator = ValueAnimator.ofFloat(sliderBtn.getX(), sliderBtn.getX() + sliderBtn.getWidth());

        trailText.setAlpha(1f);

        sliderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) sliderAnimator.getAnimatedValue();
                sliderBtn.setX(value);

                setTrailingEffect(false);
            }
        });

        sliderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setFullTrailState();
            }
        });

        sliderAnimator.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sliderAnimator);
        animatorSet.start();
    }

    /**
     * Fires RIGHT on every call, even when the knob is already swiped right. The background update
     * cascades into updateSliderImage and alignSlider, so the knob lands at the right edge minus
     * the margin.
     */
    public void setFullTrailState() {
        setSwipedToRight(true);
        updateSliderBackground();
        setTrailLayout(true);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChange(SwipePosition.RIGHT);
        }
    }

    /**
     * Restores the unswiped look at once, with no animation: knob background and icon (alignSlider
     * snaps the knob left through updateSliderBackground), center text opaque, trail text
     * transparent and trail hidden. Unlike animateSliderToLeft, it fires no listener callback.
     */
    private void resetState() {
        setSwipedToRight(false);
        updateSliderBackground();
        centerText.setAlpha(1.0f);
        trailText.setAlpha(0.0f);
        setTrailLayout(false);
    }

    /**
     * When no knob background attribute was set, the default drawable is loaded once and kept. The
     * swiped background has no fallback, so without its attribute a swiped knob shows none.
     */
    private void updateSliderBackground() {
        if (sliderBg == null) {
            sliderBg = ContextCompat.getDrawable(getContext(), R.drawable.swipe_to_pay_slider_bg);
        }

        if (swipedToRight) {
            sliderBtn.setBackground(swipedBg);
        } else {
            sliderBtn.setBackground(sliderBg);
        }

        updateSliderImage();
    }

    /**
     * swipedToRight is checked first, so the processing flag hides the knob only in the unswiped
     * state.
     */
    private void updateSliderImage() {
        if (swipedToRight) {
            sliderBtn.setImageDrawable(swipedDrawable);
        } else if (processing) {
            sliderBtn.setVisibility(GONE);
        } else {
            sliderBtn.setImageDrawable(sliderDrawable);

            // Restart the animation so it plays from its first frame
            if (sliderDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable)sliderDrawable).stop();
                sliderBtn.setVisibility(VISIBLE);
                ((AnimationDrawable)sliderDrawable).start();
            }

            sliderBtn.setVisibility(VISIBLE);
        }
        alignSlider();
    }

    /**
     * Changes the background of the whole track container, not of the knob.
     */
    public void setSliderBtnBackground(int resId) {
        mainBg.setBackgroundResource(resId);
    }

    public void setText(String text) {
        centerText.setText(text);
    }

    public void setTrailText(String text) {
        trailText.setText(text);
    }
}
