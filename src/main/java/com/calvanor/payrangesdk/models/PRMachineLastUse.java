/*
 * Record of a machine's last use; after creation, only the two end times can change.
 */
package com.calvanor.payrangesdk.models;

/**
 * The last use of a machine. Times are in epoch seconds.
 */
public class PRMachineLastUse {

    private long startTime;
    private long endTime;
    private long endTimeUpper;
    private boolean startedByMe;

    /**
     * Private, so outside code can only make instances through reflection.
     */
    private PRMachineLastUse() {
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTimeUpper() {
        return endTimeUpper;
    }

    public void setEndTimeUpper(long endTimeUpper) {
        this.endTimeUpper = endTimeUpper;
    }

    public boolean isStartedByMe() {
        return startedByMe;
    }
}
