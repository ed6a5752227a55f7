/*
 * Keeps what the SDK tracks for one device found over Bluetooth: its address and name, a smoothed
 * signal strength, broadcast authorization keys, remaining cycle times, and a pre-connection state
 * that decides what can happen next. Advertisement data comes in through IsDeviceInRangeChanged,
 * updateAuthKey and updateBroadcastAmount, and each returns true when callers should treat the
 * device as changed. setBroadcastTimeRemaining and setBleFWVersion instead call the optional
 * manager directly. Authorization is held as bytes plus a grant timestamp, and updateAuthKey
 * expires it after five minutes and uses its age to choose between AVAILABLE and READY. All these
 * paths read and write preConnectionState, so each method's outcome depends on what the others
 * last set.
 */
package com.calvanor.payrangesdk.core;

import android.bluetooth.BluetoothDevice;

import com.calvanor.payrangesdk.PRDeviceManager;
import com.calvanor.payrangesdk.core.ble.MovingAverage;
import com.calvanor.payrangesdk.enums.PRConnectionEvent;
import com.calvanor.payrangesdk.enums.PRInternalConnectionState;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRDeviceInfo;

import java.util.Date;

public class PRDevice {

    /**
     * Authorization lifetime of 300000 ms, which is 5 minutes. updateAuthKey clears authorization
     * once a grant reaches this age, and treats grants older than this minus one minute (4
     * minutes) as stale when choosing AVAILABLE over READY.
     */
    private static final int AUTH_TIMEOUT_MS = 300000;

    /**
     * Action codes are matched against the long action argument of updateAuthKey. Any other value
     * changes neither the stored auth key nor the pre-connection state there.
     */
    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_DISABLE = 2;
    private static final int ACTION_UNAVAILABLE = 255;
    private static final int ACTION_INHIBIT_CHECK = 1;

    // Compared against the RSSI average of the last 3 readings
    private static final double RSSI_THRESHOLD = -80;

    //Used to check if the device has moved out of range
    private static final double RSSI_HYSTERESIS = 10;

    /**
     * Becomes true once the RSSI average reports ready. Until then the in-range and out-of-range
     * checks are skipped, and reset clears it again.
     */
    private boolean rangeEstablished;

    private final MovingAverage rssiAverage;
    private final String className = getClass().getSimpleName();
    private boolean toolLocked;
    private String address;
    private Date connectedTime;
    /**
     * Both keypad types stay at -1 until updateBleKeypadType or updateServerKeypadType supplies a
     * value.
     */
    private int bleKeypadType = -1;
    private int bleKeypadFlags;
    private int keypadType = -1;
    private PRDeviceInfo deviceInfo;
    private String name;
    private long authKey;
    private long broadcastAmount;
    private long deviceId;
    /**
     * Keeps the id given at construction, while updateBroadcastAmount may replace deviceId with a
     * different one.
     */
    private long tempDeviceId;
    /**
     * Holds only the bits kept by the 0x38 mask in updateAuthKey, so it is always 0 or a multiple
     * of 8.
     */
    private int modes;
    private long authGrantedAt; // authGrantedAt > 0 means we have authorization
    private byte[] authorization; // Authorization bytes
    private double rssi;
    private boolean hasTxnsToUpload;
    /**
     * Counted in seconds, since the time-left code adds it to epoch seconds. A positive value
     * overrides the stored end time in getTimeLeft.
     */
    private int broadcastTimeRemaining;
    private int broadcastTimeRemainingUpper;
    /**
     * Recomputed on every updateAuthKey call, so it reflects only the latest key transition.
     */
    private boolean requiresReauthorization;
    private String itemSelectionId;
    private String itemSelectionLabel;
    private String offerId;
    private String creditHash;
    private PRConnectionEvent connectionState;
    private PRPreConnectionState preConnectionState;
    private PRInternalConnectionState internalConnectionState;
    private String tlKeys;
    private boolean dontDelete;
    private String paymentToken;
    private boolean biometricsVerified = false;
    private boolean virtualDevice;
    private boolean isUpper;
    private String authError = "";
    private long lastSeen;
    /**
     * A value of 0 means no version has been reported yet, and setBleFWVersion stays silent when
     * moving away from 0.
     */
    private int bleFWVersion = 0;
    /**
     * Null for devices built with the address/name constructor. That turns off the manager
     * callbacks and the out-of-range check.
     */
    private PRDeviceManager manager;

    public PRDevice(BluetoothDevice bluetoothDevice, int rssi, long deviceId, PRDeviceManager manager) {
        // A null Bluetooth device leaves address and name as empty strings rather than null.
        if (bluetoothDevice == null) {
            address = "";
            name = "";
        } else {
            address = bluetoothDevice.getAddress();
            name = bluetoothDevice.getName();
        }

        this.deviceId = deviceId;
        this.tempDeviceId = deviceId;
        this.manager = manager;

        // The averager must exist before reset, because reset feeds the first RSSI sample into it.
        rssiAverage = new MovingAverage(3);
        reset(rssi); // calls IsDeviceInRangeChanged()
    }

    /**
     * Returns the device to a fresh state. It stamps last-seen as now, marks range as not
     * established, zeroes the grant time and auth key, records the first RSSI sample and sets
     * AVAILABLE. Because rangeEstablished is false while the sample is added, no threshold check
     * runs on this call.
     */
    private void reset(int rssi) {
        recordLastSeen();
        rangeEstablished = false;
        authGrantedAt = 0L;
        setAuthKey(0L);
        IsDeviceInRangeChanged(rssi);
        setPreConnectionState(PRPreConnectionState.AVAILABLE);
    }

    /**
     * Devices built this way have no manager, so the RSSI check can never move them out of range.
     */
    public PRDevice(String address, String name, int rssi, long deviceId) {
        this.address = address;
        this.name = name;
        this.deviceId = deviceId;
        this.tempDeviceId = deviceId;
        this.rssiAverage = new MovingAverage(3);

        reset(rssi); // calls IsDeviceInRangeChanged()
    }

    /**
     * Clamps the reading, folds it into the 3-sample average and applies hysteresis to the
     * in-range state. Returns true when the device moved in or out of range, or when range was
     * first established on this call.
     */
    public boolean IsDeviceInRangeChanged(int rssi) {
        boolean needDeviceUpdate = false;

        // Weak readings are floored, so -120 counts as -100, which limits how far one sample can
        // pull the average down.
        if (rssi < -100){
            rssi = -100;
        }

        rssiAverage.addSample(rssi);
        this.rssi = rssiAverage.getMovingAverage();

        if(rangeEstablished){
            if(PRPreConnectionState.DEVICE_NOT_IN_RANGE.equals(preConnectionState)){
                // A device marked out of range comes back as AVAILABLE once the average climbs to
                // -80 or above.
                if(this.rssi >= RSSI_THRESHOLD){
                    setPreConnectionState(PRPreConnectionState.AVAILABLE);
                    needDeviceUpdate = true;
                }
            }
            else if(this.rssi <= RSSI_THRESHOLD && manager != null && manager.needRSSICheck()){
                // Leaving range needs the average at least 10 below the threshold, that is -90 or
                // lower. An average of -85 gives a difference of 5 and changes nothing, while -92
                // gives 12 and marks DEVICE_NOT_IN_RANGE. The band between -90 and -80 stops a
                // device near the threshold from flipping state on each sample.
                double difference = RSSI_THRESHOLD - this.rssi;
                if(difference >= RSSI_HYSTERESIS){
                    setPreConnectionState(PRPreConnectionState.DEVICE_NOT_IN_RANGE);
                    needDeviceUpdate = true;
                }
            }
        }

        // This runs after the threshold checks, so the call that first establishes range reports a
        // change without moving the device in or out of range.
        if(!rangeEstablished && rssiAverage.isReady()){
            rangeEstablished = true;
            needDeviceUpdate = true;
        }

        return needDeviceUpdate;
    }

    public void clearAuthorization() {
        authGrantedAt = 0L; // Clear the authorization time
        biometricsVerified = false;
        authorization = null;
        // Written directly instead of through setPreConnectionState, resetting the state to
        // AVAILABLE along with the grant.
        preConnectionState = PRPreConnectionState.AVAILABLE;
    }

    /**
     * Prefers a positive broadcast value. Otherwise it takes the stored last-use end time in
     * seconds minus now, floored at 0: an end 600 s ahead gives 600, and a past end gives 0.
     * Without device info or last-use data it returns 0.
     */
    public int getTimeLeft() {
        if (broadcastTimeRemaining > 0) {
            return broadcastTimeRemaining;
        }

        int timeLeft = 0;
        if (deviceInfo != null && deviceInfo.getMachineLastUse() != null) {
            long now = System.currentTimeMillis() / 1000L;
            timeLeft = (int) ((int) deviceInfo.getMachineLastUse().getEndTime() - now);
            if (timeLeft <= 0) {
                timeLeft = 0;
            }
        }

        return timeLeft;
    }

    /**
     * Uses the same derivation for the upper end time, but it has no broadcast shortcut and never
     * reads broadcastTimeRemainingUpper.
     */
    public int getTimeLeftUpper() {

        int timeLeftUpper = 0;
        if (deviceInfo != null && deviceInfo.getMachineLastUse() != null) {
            long now = System.currentTimeMillis() / 1000L;
            timeLeftUpper = (int) ((int) deviceInfo.getMachineLastUse().getEndTimeUpper() - now);
            if (timeLeftUpper <= 0) {
                timeLeftUpper = 0;
            }
        }

        return timeLeftUpper;
    }

    public boolean hasAuthError(){

        // Only the seven states listed below count as auth errors. A null state or any other state
        // gives false.
        if(preConnectionState != null) {

            switch (preConnectionState) {

                case LOW_BALANCE:
                case AUTHORIZATION_MISMATCH:
                case OFFER_ALREADY_USED:
                case DEVICE_NOT_CONFIGURED:
                case DEVICE_SUPPORTED_WITH_CALVANOR_APP_ONLY:
                case DEVICE_AUTH_ERROR:
                case AUTHORIZATION_FAILED:
                    return true;
                default:
            }
        }
        return false;
    }

    public boolean isSupportsEBT() {
        if (deviceInfo != null) {
            return deviceInfo.isSupportsEBT();
        }
        return false;
    }

    public boolean isSupportsSNAP() {
        if (deviceInfo != null) {
            return deviceInfo.isSupportsSNAP();
        }
        return false;
    }

    public void resetItemSelection(){
        itemSelectionId = null;
        itemSelectionLabel = null;
    }

    // ****************************************************************************************************
    // ****************************************************************************************************
    // ****                                                                                            **
    // ****                                  Getters and Setters                                       **
    // ****                                                                                            **
    // ****************************************************************************************************
    // ****************************************************************************************************

    public boolean canStopBroadCasting() {
        // Returns false in any of these four states. A null state counts as stoppable.
        return (
                !PRPreConnectionState.STOPPED_BROADCASTING.equals(preConnectionState)
                        && !PRPreConnectionState.IN_USE.equals(preConnectionState)
                        && !PRPreConnectionState.UNAVAILABLE.equals(preConnectionState)
                        && !PRPreConnectionState.DISABLED.equals(preConnectionState));
    }

    public boolean doesRequireReautorization() {
        return requiresReauthorization;
    }

    public String getAddress() {
        return address;
    }

    public String getAuthError(){
        return authError;
    }

    public long getAuthGrantedAt() {
        return authGrantedAt;
    }

    public long getAuthKey() {
        return authKey;
    }

    public byte[] getAuthorization() {
        return authorization;
    }

    public int getBleFWVersion() {
        return bleFWVersion;
    }

    public int getBleKeypadFlags() {
        return bleKeypadFlags;
    }

    public int getBleKeypadType() {
        return bleKeypadType;
    }

    public long getBroadcastAmount() {
        return broadcastAmount;
    }

    public int getBroadcastTimeRemaining() {
        return broadcastTimeRemaining;
    }

    public Date getConnectedTime() {
        return connectedTime;
    }

    public PRConnectionEvent getConnectionState() {
        return connectionState;
    }

    public String getCreditHash() {
        return creditHash;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public PRDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public PRInternalConnectionState getInternalConnectionState() {
        return internalConnectionState;
    }

    public boolean getIsUpper() {
        return isUpper;
    }

    public String getItemSelectionId(){
        return itemSelectionId;
    }

    public String getItemSelectionLabel(){
        // Falls back to the selection id when no label was given.
        return (itemSelectionLabel == null) ? itemSelectionId : itemSelectionLabel;
    }

    public int getKeypadType(){
        return keypadType;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getName() {
        return name;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public PRPreConnectionState getPreConnectionState() {
        return preConnectionState;
    }

    public double getRssi(){
        return rssi;
    }

    public String getSubLevelCategory() {
        String subLevelCategory = null;
        if (deviceInfo != null && deviceInfo.getDeviceCategory() != null) {
            subLevelCategory = deviceInfo.getDeviceCategory().getSubCategory();
        }
        return subLevelCategory;
    }

    public String getTLKeys() {
        return tlKeys;
    }

    public long getTempDeviceId() {
        return tempDeviceId;
    }

    public String getTopLevelCategory() {
        String topLevelCategory = null;
        if(deviceInfo != null && deviceInfo.getDeviceCategory() != null) {
            topLevelCategory = deviceInfo.getDeviceCategory().getCategory();
        }
        return topLevelCategory;
    }

    public boolean hasAuth() {
        return authorization != null;
    }

    public boolean hasTxnsToUpload() {
        return hasTxnsToUpload;
    }

    public boolean isBiometricsVerified(){
        return biometricsVerified;
    }

    public boolean isDontDelete() {
        return dontDelete;
    }

    public boolean isModesSupported() {
        // Because modes keeps only the 0x38 bits, this is true whenever any of those bits is set.
        return modes > 1;
    }

    public boolean isToolLocked() {
        return toolLocked;
    }

    public boolean isVirtualDevice() {
        return virtualDevice;
    }

    public void recordLastSeen() {
        lastSeen = System.currentTimeMillis();
    }

    public void resetTLKeys(){
        tlKeys = null;
    }

    public void setAuthError(String error){
        authError = error;
    }

    public void setAuthKey(long authKey) {
        this.authKey = authKey;
    }

    public void setAuthorization(byte[] authorization) {
        this.authorization = authorization;
        // Starts the five-minute expiry checked in updateAuthKey. This happens even for a null
        // argument, in which case hasAuth is false while authGrantedAt is nonzero.
        this.authGrantedAt = System.currentTimeMillis();
    }

    public void setBiometricsVerified(boolean b){
        biometricsVerified = b;
    }

    public void setBleFWVersion(int bleFWVersion) {
        // Notifies only when one known version changes to another. Going from 0 to 5 is silent,
        // while 5 to 6 calls the manager.
        boolean needDeviceUpdate = this.bleFWVersion != 0 && this.bleFWVersion != bleFWVersion;
        this.bleFWVersion = bleFWVersion;
        if (needDeviceUpdate && manager != null)
            manager.notifyDeviceChange(this);
    }

    public void setBroadcastTimeRemaining(int broadcastTimeRemaining, int broadcastTimeRemainingUpper) {
        // For the stack-dryer subcategory, under either spelling, the two values are swapped
        // before storing. broadcastTimeRemaining then holds the value passed as upper.
        if (getSubLevelCategory() != null && (getSubLevelCategory().equals("Stackdryer") || getSubLevelCategory().equals("StackDryer"))) {
            int tmp = broadcastTimeRemainingUpper;
            broadcastTimeRemainingUpper = broadcastTimeRemaining;
            broadcastTimeRemaining = tmp;
        }
        this.broadcastTimeRemaining = broadcastTimeRemaining;
        this.broadcastTimeRemainingUpper = broadcastTimeRemainingUpper;
        if (broadcastTimeRemaining > 0 && deviceInfo != null && deviceInfo.getMachineLastUse() != null) {
            long currentEndTime = deviceInfo.getMachineLastUse().getEndTime();
            // Compares end times in epoch seconds. The manager is told and the stored end time
            // rewritten only when they differ by more than 120 s. With a stored end 1000 s ahead,
            // a broadcast of 1100 gives a difference of 100 and is ignored, while 1300 gives 300
            // and is applied. The manager is called before the stored end time changes.
            long newEndTime = (System.currentTimeMillis() / 1000L) + this.broadcastTimeRemaining;
            long diff = Math.abs(currentEndTime - newEndTime);
            if (diff > 2 * 60) {
                if (manager != null) {
                    manager.updateCycleTime(this, this.broadcastTimeRemaining);
                }
                deviceInfo.getMachineLastUse().setEndTime(newEndTime);
            }
        }
        // Same 120-second rule for the upper end time, using the possibly swapped upper value.
        if (broadcastTimeRemainingUpper > 0 && deviceInfo != null && deviceInfo.getMachineLastUse() != null) {
            long currentEndTimeUpper = deviceInfo.getMachineLastUse().getEndTimeUpper();
            long newEndTimeUpper = (System.currentTimeMillis() / 1000L) + this.broadcastTimeRemainingUpper;
            long diffUpper = Math.abs(currentEndTimeUpper - newEndTimeUpper);
            if (diffUpper > 2 * 60) {
                if (manager != null) {
                    manager.updateCycleTimeUpper(this, this.broadcastTimeRemainingUpper);
                }
                deviceInfo.getMachineLastUse().setEndTimeUpper(newEndTimeUpper);
            }
        }
    }

    public void setConnectedTime() {
        connectedTime = new Date();
    }

    public void setConnectionState(PRConnectionEvent connectionEvent){
        this.connectionState = connectionEvent;
    }

    public void setCreditHash(String creditHash) {
        this.creditHash = creditHash;
    }

    public void setDeviceInfo(PRDeviceInfo info) {
        this.deviceInfo = info;
        if (this.deviceInfo != null) {
            // Links the info back to this device so the two stay paired.
            this.deviceInfo.setDevice(this);
        }
    }

    public void setDontDelete(boolean dontDelete) {
        this.dontDelete = dontDelete;
    }

    public void setHasTxnsToUpload(boolean hasTxnsToUpload) {
        this.hasTxnsToUpload = hasTxnsToUpload;
    }

    public void setInternalConnectionState(PRInternalConnectionState internalConnectionState) {
        this.internalConnectionState = internalConnectionState;
        if(PRInternalConnectionState.DISCONNECTED.equals(internalConnectionState)){
            // A disconnect counts as a sighting and refreshes lastSeen.
            recordLastSeen();
        }
    }

    public void setIsUpper(boolean isUpper) {
        this.isUpper = isUpper;
    }

    public boolean setItemSelection(String itemSelectionId, String itemSelectionLabel){
        // Returns false and keeps the old label when the id matches the current non-null id.
        // Otherwise it stores both values and returns true, even when the old and new ids are both
        // null.
        if (this.itemSelectionId != null && this.itemSelectionId.equals(itemSelectionId)){
            return false;
        }
        this.itemSelectionId = itemSelectionId;
        this.itemSelectionLabel = itemSelectionLabel;

        return true;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setPreConnectionState(PRPreConnectionState preConnectionState) {
        this.preConnectionState = preConnectionState;
    }

    public boolean setTLKeys(String tlKeys) {
        // equals is called on the argument, so it must be non-null. Returns true only when the
        // value differs from the stored one, including when nothing was stored before.
        if (!tlKeys.equals(this.tlKeys)) {
            this.tlKeys = tlKeys;
            return true;
        }
        return false;
    }

    public void setToolLocked(boolean toolLocked) {
        this.toolLocked = toolLocked;
    }

    public void setVirtualDevice(boolean virtualDevice) {
        this.virtualDevice = virtualDevice;
    }

    public void updateBleKeypadType(int bleKeypadType, int bleKeypadFlags) {
        this.bleKeypadType = bleKeypadType;
        this.bleKeypadFlags = bleKeypadFlags;
    }

    public void updateServerKeypadType(int keypadType) {
        this.keypadType = keypadType;
    }

    public void updateBluetoothDevice(BluetoothDevice device){
        if (device != null){
            address = device.getAddress();
            name = device.getName();
        }
    }

    /**
     * Applies one advertisement's auth key, action code, modes and tool status. Returns true when
     * the tool lock or the pre-connection state changed, when an inhibit check allows use, or when
     * the key crossed into or out of value 1.
     */
    public boolean updateAuthKey(long authKey, long action, int modes, int toolStatus) {

        boolean retVal = false;

        long currentTimeMillis = System.currentTimeMillis();

        // Clear authorization on full timeout of 5 minutes
        if (authGrantedAt > 0L && (currentTimeMillis - authGrantedAt) >= AUTH_TIMEOUT_MS) {
            clearAuthorization();
        }

        lastSeen = currentTimeMillis;
        // Keeps bits 3 to 5 only (0x38 is binary 111000), so 0x3F becomes 0x38.
        this.modes = modes & 0x38;
        // Reads bit 15 of toolStatus, so 0x8001 gives locked and 0x7FFF gives unlocked.
        boolean toolLockedFlag = (toolStatus & 0x8000) > 0;

        String topLevelCategory = getTopLevelCategory();
        // For "Secure Cabinet" the status bit is ignored, and the lock follows the action: locked
        // only for ACTION_AUTHORIZE.
        if (topLevelCategory != null && topLevelCategory.equals("Secure Cabinet")) {

            if (action == ACTION_AUTHORIZE) {
                toolLockedFlag = true;
            } else {
                toolLockedFlag = false;
            }
        }

        if (toolLockedFlag != toolLocked) {
            toolLocked = toolLockedFlag;
            retVal = true;
        }

        // Compared with the key stored before this call. A stored 1 and new 7 gives true, while 7
        // to 9 gives false. Some paths below skip storing the key, so the next call may compare
        // against an older key.
        long oldAuthKey = this.authKey;
        requiresReauthorization = (oldAuthKey == 1L && authKey != 1L) ||
                (authKey == 1L && oldAuthKey != 1L);

        if (action == ACTION_AUTHORIZE) {
            setAuthKey(authKey);
            // Only these blocking states are left on authorize. Other states keep their value and
            // do not set retVal.
            if (PRPreConnectionState.DISABLED.equals(preConnectionState)
                    || PRPreConnectionState.UNAVAILABLE.equals(preConnectionState)
                    || PRPreConnectionState.IN_USE.equals(preConnectionState)
                    || PRPreConnectionState.STOPPED_BROADCASTING.equals(preConnectionState)) {

                // With authGrantedAt at 0 the difference is the full epoch time, so the result is
                // AVAILABLE. A grant 2 minutes old gives READY, while 4.5 minutes gives AVAILABLE.
                long timeDiff = System.currentTimeMillis() - authGrantedAt;
                if (timeDiff  > (AUTH_TIMEOUT_MS - (1 * 60 * 1000))) {
                    setPreConnectionState(PRPreConnectionState.AVAILABLE);
                }
                else {
                    setPreConnectionState(PRPreConnectionState.READY);
                }

                retVal = true;
            }
        } else if (action == ACTION_INHIBIT_CHECK) {
            // The key is not stored while a connection is in progress.
            if (!PRPreConnectionState.IN_CONNECTION.equals(preConnectionState))
                setAuthKey(authKey);

            boolean dontInhibit = deviceInfo != null && deviceInfo.isDontInhibit();

            // Without the device-info opt-out, an inhibit check moves the device to IN_USE. This
            // branch is false only when the device is already IN_USE.
            if (!dontInhibit && !PRPreConnectionState.IN_USE.equals(preConnectionState)) {
                if (PRLog.ENABLE_LOGS) PRLog.d("Inhibit", "checked for inhibit, Device is Inhibited(InUse)");
                setPreConnectionState(PRPreConnectionState.IN_USE);
                retVal = true;
            } else if (dontInhibit && (PRPreConnectionState.IN_USE.equals(preConnectionState) || PRPreConnectionState.STOPPED_BROADCASTING.equals(preConnectionState))) {
                if (PRLog.ENABLE_LOGS) PRLog.d("Inhibit", "was in use state, so setting to do authorization.");
                setAuthKey(authKey);
                setPreConnectionState(PRPreConnectionState.AVAILABLE);
                retVal = true;
            } else if(!PRPreConnectionState.IN_USE.equals(preConnectionState)) {
                retVal = true;
            }
        } else if (action == ACTION_DISABLE) {
            setAuthKey(authKey);
            // The state is set, and true returned, only on a transition, so repeated disable
            // adverts return false unless reauthorization flips.
            if (!PRPreConnectionState.DISABLED.equals(preConnectionState)) {
                setPreConnectionState(PRPreConnectionState.DISABLED);
                retVal = true;
            }
        } else if (action == ACTION_UNAVAILABLE) {
            setAuthKey(authKey);
            if (!PRPreConnectionState.UNAVAILABLE.equals(preConnectionState)) {
                setPreConnectionState(PRPreConnectionState.UNAVAILABLE);
                retVal = true;
            }
        }

        // A key crossing into or out of value 1 alone is enough to report a change.
        return (retVal || requiresReauthorization);
    }

    /**
     * Always replaces deviceId and refreshes last-seen. Returns true and sets
     * BROADCAST_AMOUNT_UPDATED only when the amount differs, so 150 followed by 150 returns false
     * the second time.
     */
    public boolean updateBroadcastAmount(long deviceId, long amount) {
        recordLastSeen();
        this.deviceId = deviceId;

        if (amount != broadcastAmount) {
            broadcastAmount = amount;
            setPreConnectionState(PRPreConnectionState.BROADCAST_AMOUNT_UPDATED);
            return true;
        }

        return false;
    }
}
