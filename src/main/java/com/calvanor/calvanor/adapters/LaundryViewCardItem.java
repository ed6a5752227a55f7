/*
 * Wraps one local content entry as a list item in the WHATS_NEW section, with the id given at
 * construction and a fixed item type of 2. It also carries two mutable flags, tracked as a public
 * field and rendered behind a getter and setter.
 */
package com.calvanor.calvanor.adapters;

import com.calvanor.payrangesdk.models.PRLocalContent;

public class LaundryViewCardItem implements LaundryViewBaseItem {
    private final PRLocalContent experience;
    private final long itemId;
    public boolean tracked;
    private boolean rendered;

    LaundryViewCardItem(PRLocalContent experience, long itemId) {
        this.experience = experience;
        this.itemId = itemId;
    }

    public PRLocalContent getExperience() {
        return experience;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public LaundryViewItem.ItemSection getItemSection() {
        return LaundryViewItem.ItemSection.WHATS_NEW;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }
}
