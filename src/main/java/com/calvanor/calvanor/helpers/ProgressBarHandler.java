/*
 * Puts a large indeterminate spinner, centred in a RelativeLayout that fills its parent, on top of
 * the given view group, starting hidden. show and hide change only the spinner's visibility; the
 * wrapper layout stays attached at full size.
 */
package com.calvanor.calvanor.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ProgressBarHandler {

    private final ProgressBar progressBar;

    public ProgressBarHandler(Context context, ViewGroup viewGroup) {

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(progressBar);

        viewGroup.addView(layout, params);

        // The spinner stays invisible until show() is called.
        hide();
    }

    public void hide() {

        progressBar.setVisibility(View.GONE);
    }

    public void show() {

        progressBar.setVisibility(View.VISIBLE);
    }
}
