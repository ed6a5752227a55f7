/*
 * Represents one machine row: the device, its section, a sub-category string and an optional start
 * time, all fixed at construction. It also keeps mutable state between binds: whether its action
 * layout is shown, whether it has been rendered, and a count and time of connection status checks.
 * It reports view type 1.
 */
package com.calvanor.calvanor.adapters;

import com.calvanor.payrangesdk.core.PRDevice;

public class LaundryViewItem implements LaundryViewBaseItem {

    /**
     * Header ids come from these ordinals, so reordering the constants changes every header's id.
     */
    public enum ItemSection {
        STARTED_BY_ME,
        AVAILABLE,
        UNAVAILABLE,
        MERCHANTS,
        WHATS_NEW,
        NO_SECTION
    }

    /**
     * Zero when built with the three-argument constructor.
     */
    private final long machineStartedTime;
    private final ItemSection section;
    private final PRDevice device;
    private final String subCategory;
    private boolean actionLayoutShown;
    private boolean rendered;
    /**
     * Only ever grows; nothing here resets it.
     */
    private int connectionStatusCheckCount = 0;
    private long lastCheckedTime;

    LaundryViewItem(ItemSection section, PRDevice device, String subCategory) {
        this(section, device, subCategory, 0);
    }

    LaundryViewItem(ItemSection section, PRDevice device, String subCategory, long machineStartedTime) {
        this.section = section;
        this.device = device;
        this.subCategory = subCategory;
        this.machineStartedTime = machineStartedTime;
    }

    public void incrementConnectionStatusCheckCount() {
        this.connectionStatusCheckCount = this.connectionStatusCheckCount + 1;
    }

    public int getConnectionStatusCheckCount() {
        return connectionStatusCheckCount;
    }

    @Override
    public ItemSection getItemSection() {
        return section;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public long getItemId() {
        // Rows without a device fall back to the identity hash code, so each such instance gets
        // its own id rather than one derived from its content.
        return device != null ?  device.getDeviceId() : hashCode();
    }

    public PRDevice getPrDevice() {
        return device;
    }

    public long getMachineStartedTime() {
        return machineStartedTime;
    }

    public boolean isActionLayoutShown() {
        return actionLayoutShown;
    }

    public void setActionLayoutShown(boolean shown) {
        this.actionLayoutShown = shown;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }

    public long getLastCheckedTime() {
        return lastCheckedTime;
    }

    public void setLastCheckedTime(long lastCheckedTime) {
        this.lastCheckedTime = lastCheckedTime;
    }
}
