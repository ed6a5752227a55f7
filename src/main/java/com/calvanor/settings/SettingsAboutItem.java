/*
 * Settings row labelled with the about string; a click starts TocActivity from the hosting
 * activity. The adapter argument is not used.
 */
package com.calvanor.settings;

import android.app.Activity;
import android.content.Intent;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.TocActivity;
import com.calvanor.settings.types.SettingsClickableItem;

/**
 * Opens the terms of sale and account page.
 */
public class SettingsAboutItem extends SettingsClickableItem {

    public SettingsAboutItem(Activity activity) {
        super(activity, R.string.settings_about);
    }

    @Override
    public void onClick(SettingsAdapter adapter) {
        activity.startActivity(new Intent(activity, TocActivity.class));
    }
}
