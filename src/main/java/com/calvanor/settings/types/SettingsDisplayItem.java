/*
 * Base for settings rows that show a value beside their label. The type is fixed to DISPLAY_ITEM,
 * and subclasses set the shown text and handle taps with the adapter.
 */
package com.calvanor.settings.types;

import android.app.Activity;

import com.calvanor.settings.SettingsAdapter;

public abstract class SettingsDisplayItem extends SettingsBaseItem
{
    /**
     * Null until a subclass calls setDisplayValue.
     */
    private String displayValue;

    protected SettingsDisplayItem(Activity activity,
                         int labelResourceId)
    {
        super(activity,
                ItemType.DISPLAY_ITEM,
                labelResourceId);
    }

    public String getDisplayValue()
    {
        return displayValue;
    }

    public abstract void onClick(SettingsAdapter adapter);

    protected void setDisplayValue(String displayValue)
    {
        this.displayValue = displayValue;
    }
}
