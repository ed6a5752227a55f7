/*
 * Inflates a layout with an icon and a text view into this LinearLayout, then reads the IconButton
 * styleable attributes to set the icon, the text and the text colour. The icon is hidden when no
 * drawable is given, and text is applied only when it is non-empty. setHalfSize affects only later
 * setText calls, because the constructor has already applied the attribute text before any caller
 * can set the flag.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

/**
 * A button with an icon and optional text next to it.
 */
public class IconButton extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    private static final int NO_VALUE = -1;
    private boolean halfSize;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_icon_button, this);
        iconView = findViewById(R.id.btn_icon);
        textView = findViewById(R.id.btn_text);

        // Read custom attributes
        Drawable imageDrawable = null;
        String text = null;
        // Attributes are read by styleable index: 0 is the icon drawable, 1 the text colour (white
        // when unset) and 2 the text resource id, where NO_VALUE means no text was given.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
        try {
            imageDrawable = a.getDrawable(0);
            int textResId = a.getResourceId(2, NO_VALUE);
            if (textResId != NO_VALUE) {
                text = context.getResources().getString(textResId);
            }
            textView.setTextColor(a.getColor(1, Color.WHITE));
        } finally {
            // Recycling in finally hands the TypedArray back even if a lookup throws.
            a.recycle();
        }

        // Apply custom attributes
        setIcon(imageDrawable);
        applyText(text);
    }

    private void setIcon(Drawable iconDrawable) {
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    private void applyText(String text) {
        // Null or empty text leaves the current text and size untouched.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            if (halfSize) {
                // In half-size mode, text longer than 10 characters gets 14sp and shorter text
                // 16sp; an 11-character label gets 14.
                textView.setTextSize(text.length() > 10 ? 14 : 16);
            }
        }
    }

    public void setHalfSize(boolean halfSize) {
        this.halfSize = halfSize;
    }

    public void setText(String text) {
        applyText(text);
    }
}
