/*
 * Section header row with no action of its own, carrying only a label resource and the HEADER
 * type.
 */
package com.calvanor.settings.types;

import android.app.Activity;

public class SettingsHeaderItem extends SettingsBaseItem
{
    public SettingsHeaderItem(Activity activity,
                               int labelResourceId)
    {
        super(activity,
                ItemType.HEADER,
                labelResourceId);
    }
}
