/*
 * Describes a section header row: the section it heads, a string resource id for its title and a
 * count that can be changed after creation. It reports view type 0.
 */
package com.calvanor.calvanor.adapters;

public class LaundryViewHeaderItem implements LaundryViewBaseItem {

    private final LaundryViewItem.ItemSection section;
    private final int titleResId;
    private int totalCount;

    LaundryViewHeaderItem(LaundryViewItem.ItemSection section, int titleResId, int totalCount) {
        this.section = section;
        this.titleResId = titleResId;
        this.totalCount = totalCount;
    }

    @Override
    public LaundryViewItem.ItemSection getItemSection() {
        return section;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public long getItemId() {
        // Ids run from 0 to 5 by the order of ItemSection, one per section.
        return section.ordinal();
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
