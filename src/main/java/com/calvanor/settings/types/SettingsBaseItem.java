/*
 * Base for rows in a settings list. Each item holds its activity, a fixed item type chosen by its
 * subclass constructor, and a label kept either as a resource id or as a string set later.
 */
package com.calvanor.settings.types;

import android.app.Activity;

public class SettingsBaseItem
{
    public enum ItemType
    {
        HEADER,
        DISPLAY_ITEM,
        CLICKABLE_ITEM,
        SWITCH_ITEM
    }

    private String label;
    private int labelResourceId;

    private final ItemType itemType;
    protected final Activity activity;

    /**
     * Package-private, so only classes in this package can extend it. The label string stays null
     * until setLabel is called.
     */
    SettingsBaseItem(Activity activity,
                             ItemType itemType,
                             int labelResourceId)
    {
        this.itemType = itemType;
        this.activity = activity;
        this.labelResourceId = labelResourceId;
    }

    protected Activity getActivity()
    {
        return activity;
    }

    public ItemType getItemType()
    {
        return itemType;
    }

    public String getLabel()
    {
        return label;
    }

    public int getLabelResourceId() { return labelResourceId; }

    protected void setLabel(String label)
    {
        this.label = label;
    }

    protected void setLabelResourceId(int labelResourceId)
    {
        this.labelResourceId = labelResourceId;
    }
}
