/*
 * Defines what every laundry view list entry exposes: id, type and section.
 */
package com.calvanor.calvanor.adapters;

public interface LaundryViewBaseItem {
    long getItemId();
    int getItemType();
    LaundryViewItem.ItemSection getItemSection();
}
