/*
 * Base for settings rows that respond to a tap. The type is fixed to CLICKABLE_ITEM, and each
 * subclass supplies its tap action, which receives the adapter.
 */
package com.calvanor.settings.types;

import android.app.Activity;

import com.calvanor.settings.SettingsAdapter;

public abstract class SettingsClickableItem extends SettingsBaseItem
{
    protected SettingsClickableItem(Activity activity,
                                    int labelResourceId)
    {
        super(activity,
                ItemType.CLICKABLE_ITEM,
                labelResourceId);
    }

    public abstract void onClick(SettingsAdapter adapter);
}
