/*
 * Base for settings rows with an on/off switch, typed SWITCH_ITEM, with optional sub text and an
 * optional info icon. Subclasses react to changes in onSwitchChanged and may override
 * onInfoClicked, which does nothing by default.
 */
package com.calvanor.settings.types;

import android.app.Activity;

public abstract class SettingsToogleItem extends SettingsBaseItem
{
    private boolean checked;
    private String subText;

    private final boolean infoIcon;

    protected SettingsToogleItem(Activity activity,
                                 int labelResourceId)
    {
        // Short form with no sub text and no info icon.
        this(activity, labelResourceId, null, false);
    }

    protected SettingsToogleItem(Activity activity,
                                 int labelResourceId,
                                 String subText,
                                 boolean infoIcon)
    {
        super(activity,
                ItemType.SWITCH_ITEM,
                labelResourceId);

        this.subText = subText;
        this.infoIcon = infoIcon;
    }

    public String getSubText()
    {
        return subText;
    }

    public boolean hasInfoIcon()
    {
        return infoIcon;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public abstract void onSwitchChanged(boolean checked);

    public void onInfoClicked() {}

    /**
     * Only stores the state and does not call onSwitchChanged, so it can sync the row without
     * triggering the subclass reaction.
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    protected void setSubText(String subText)
    {
        this.subText = subText;
    }
}
