/*
 * A tab with an uppercased title, an icon, a selection indicator, a timed confetti overlay and a
 * "new" badge that replaces the icon. The constructor reads title, icon and selected state from
 * XML attributes and applies them through the public setters. Selecting a tab whose title matches
 * the play or discover string saves the public config's play-tab version in shared preferences,
 * keyed by the user's id, and restores the stored icon over any badge.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRPublicConfig;

import pl.droidsonroids.gif.GifImageView;

public class PRTabButton extends RelativeLayout {
    private TextView titleText;
    private View selectionIndicator;
    private int iconResId;
    private ImageView iconView;
    private GifImageView confettiView;
    private boolean selected;

    public boolean hasNewBadge = false;


    public PRTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_tab_button, this);

        titleText = findViewById(R.id.tab_title);
        selectionIndicator = findViewById(R.id.selection_indicator);
        iconView = findViewById(R.id.img_tab_icon);
        confettiView = findViewById(R.id.tab_bg_confetti);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabButton, 0, 0);
        String title = null;
        try {
            // Attributes are read by index: 2 is the title, 0 the icon resource (0 when absent),
            // and 1 the initial selected state.
            title = a.getString(2);
            iconResId = a.getResourceId(0, 0);
            selected = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }

        // Init initial values
        setTitleText(title);
        setIcon(iconResId);
        // Runs the selection logic during inflation, so a tab declared selected with a play or
        // discover title stores the version right away.
        setSelected(selected);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // between states.
        selectionIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        // Check if we are on Play or Discover Tab
        final String currentTitle = titleText.getText().toString();
        final String play = getResources().getString(R.string.play).toUpperCase();
        final String discover = getResources().getString(R.string.discover).toUpperCase();
        // Cleared on every call, selected or not, though the badge icon is replaced only in the
        // branch below.
        hasNewBadge = false;

        // setTitleText stores titles uppercased, so the resource strings are uppercased too before
        // they are compared.
        if (selected && (currentTitle.equals(play) || currentTitle.equals(discover))) {
            // Only update version, when select the actual tab
            String phoneNumber = AccountManager.getInstance().getUser().getId();
            final PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();

            // Update the stored Discover/Play tab version, so we don't display the badge again
            if (publicConfig != null) {
                String version = publicConfig.getPlayTabVersion();
                // Both tabs write the play-tab version to this one key, one entry per user id.
                Utils.setSharedPrefString(getContext(), "DISCOVER_TAB_VERSION_" + phoneNumber, version);
            }

            // Reset the icon to clear the badge
            setIcon(iconResId);
        }
    }

    public void setTitleText(String text) {
        if (text != null) {
            text = text.toUpperCase();
        } else {
            text = "";
        }

        this.titleText.setText(text);
    }

    public void showConfetti() {
        confettiView.setBackgroundResource(R.drawable.confetti);
        confettiView.setVisibility(View.VISIBLE);
        // A Handler made without a Looper posts to the calling thread's looper; the overlay hides
        // after 6000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                confettiView.setVisibility(View.GONE);
            }
        }, 6000);
    }

    public void showNewBadge() {
        hasNewBadge = true;
        setIcon(R.drawable.new_badge);
    }

    public void setIcon(int icon) {
        iconView.setImageResource(icon);
    }
}
