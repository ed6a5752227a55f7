/*
 * Describes a row that belongs to no section and carries no data beyond a rendered flag; it
 * reports view type 3 and always the same id, 99999.
 */
package com.calvanor.calvanor.adapters;

public class LaundryViewScanningItem implements LaundryViewBaseItem {

    private boolean rendered;

    LaundryViewScanningItem() {
    }

    @Override
    public LaundryViewItem.ItemSection getItemSection() {
        return LaundryViewItem.ItemSection.NO_SECTION;
    }

    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public long getItemId() {
        return 99999;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }
}
