/*
 * Holds everything known about one machine, filled from server replies and, through its setters,
 * edited to register or change one. Most fields have only getters; the name, ids, position, image,
 * tags, scan-to-pay codes, location, category, credit options, pulse settings, firmware version
 * and the device link can be set. getOfferById is the only method that does more than get or set a
 * field.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.List;

/**
 * What the server knows of a machine: its name, place, category, prices, offers, rewards and
 * firmware. Also the body sent to register or edit a machine.
 */
public class PRDeviceInfo extends PRId {

    /**
     * machineName and machineId both have setters, so they can be changed before the info is sent.
     */
    private String machineName;
    private String machineId;
    /**
     * An int that stays 0 unless filled or set.
     */
    private int machinePosition;
    private String machineImageUrl;
    private String thumbnailUrl;
    /**
     * operatorId has a setter; operatorInfo has none and is only read.
     */
    private String operatorId;
    private PROperatorInfo operatorInfo;
    private String campusId;
    private String authType;
    /**
     * No getter: tags can be set for sending but not read back here.
     */
    private List<String> tags;
    /**
     * Both read and set, unlike tags.
     */
    private List<String> scanToPayCodes;
    private PRLocation deviceLocation;
    private PRDeviceCategory deviceCategory;
    /**
     * Read as a PRCurrency; its symbol() gives the sign, e.g. "$" for USD and CAD alike, so code()
     * is needed to tell those two apart.
     */
    private PRCurrency currency;
    /**
     * A ready-made string; nothing here formats it from the currency.
     */
    private String displayPrice;
    /**
     * creditOptions can be replaced through setCreditOptions; pricingOptions and amountPresets
     * have no setter.
     */
    private List<PRCreditOption> creditOptions;
    private List<PRCreditOption> pricingOptions;
    private List<PRAmountField> amountPresets;
    /**
     * Set-only: no getter reads cashPerPulse here.
     */
    private int cashPerPulse;
    /**
     * The pulse timings, threshold and width each have a getter and a setter; no range is checked.
     */
    private int pulseOnTime;
    private int pulseOffTime;
    private int pulseInhibitThreshold;
    private int pulseMaxWidth;
    /**
     * Read-only flag; the pulse fields are kept whether or not it is set.
     */
    private boolean pulseBasedDevice;
    /**
     * 0 when not filled, the int default.
     */
    private int twoTierPricing;
    private String twoTierPurchaseTimeMessage;
    /**
     * Searched by getOfferById; attendantOffer is a separate single offer outside this list.
     */
    private List<PROffer> offers;
    private PROffer attendantOffer;
    /**
     * Null unless filled; OnBoardOfferConfig holds just the amount.
     */
    private OnBoardOfferConfig onBoardOfferConfig;
    /**
     * Three separate PRReward slots, each with its own getter and none with a setter.
     */
    private PRReward reward;
    private PRReward rewards2Data;
    private PRReward surpriseReward;
    /**
     * loyaltyPointsConfig, serviceButtonConfig and machineLastUse are read-only nested objects,
     * null unless filled.
     */
    private PRLoyaltyPointsConfig loyaltyPointsConfig;
    private PRServiceButtonConfig serviceButtonConfig;
    private PRMachineLastUse machineLastUse;
    private long lastMobileTransTime;
    private long lastServiceEndTime;
    /**
     * A long count with no setter; nothing here updates it as uploads happen.
     */
    private long pendingTransactionsCount;
    private String configMsg;
    /**
     * Only firmwareVersion has a setter; assignedVersion, targetVersion and fwBaseVersion are
     * read-only.
     */
    private int firmwareVersion;
    private int assignedVersion;
    private int targetVersion;
    private int fwBaseVersion;
    /**
     * The flags from here down are read-only and false unless filled.
     */
    private boolean proDevice;
    private boolean showTimer;
    private boolean arcEnabled;
    private boolean supportsEBT;
    private boolean supportsSNAP;
    private boolean dontInhibit;
    private boolean selectionOnMachineBeforePayment;

    /**
     * The scanned device this info belongs to; never sent.
     */
    private transient PRDevice device;

    /**
     * The id goes to PRId; every other field starts at null, 0 or false until filled or set.
     */
    public PRDeviceInfo(String id) {
        super(id);
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public int getMachinePosition() {
        return machinePosition;
    }

    public void setMachinePosition(int machinePosition) {
        this.machinePosition = machinePosition;
    }

    public String getMachineImageUrl() {
        return machineImageUrl;
    }

    public void setMachineImageUrl(String machineImageUrl) {
        this.machineImageUrl = machineImageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public PROperatorInfo getOperatorInfo() {
        return operatorInfo;
    }

    public String getCampusId() {
        return campusId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getScanToPayCodes() {
        return scanToPayCodes;
    }

    public void setScanToPayCodes(List<String> scanToPayCodes) {
        this.scanToPayCodes = scanToPayCodes;
    }

    public PRLocation getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(PRLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public PRDeviceCategory getDeviceCategory() {
        return deviceCategory;
    }

    public void setDeviceCategory(PRDeviceCategory deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public PRCurrency getCurrency() {
        return currency;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public List<PRCreditOption> getCreditOptions() {
        return creditOptions;
    }

    public void setCreditOptions(List<PRCreditOption> creditOptions) {
        this.creditOptions = creditOptions;
    }

    /**
     * The machine's own vend prices (e.g. washer and dryer vend amounts).
     */
    public List<PRCreditOption> getPricingOptions() {
        return pricingOptions;
    }

    public List<PRAmountField> getAmountPresets() {
        return amountPresets;
    }

    public void setCashPerPulse(int cashPerPulse) {
        this.cashPerPulse = cashPerPulse;
    }

    public int getPulseOnTime() {
        return pulseOnTime;
    }

    public void setPulseOnTime(int pulseOnTime) {
        this.pulseOnTime = pulseOnTime;
    }

    public int getPulseOffTime() {
        return pulseOffTime;
    }

    public void setPulseOffTime(int pulseOffTime) {
        this.pulseOffTime = pulseOffTime;
    }

    public int getPulseInhibitThreshold() {
        return pulseInhibitThreshold;
    }

    public void setPulseInhibitThreshold(int pulseInhibitThreshold) {
        this.pulseInhibitThreshold = pulseInhibitThreshold;
    }

    public int getPulseMaxWidth() {
        return pulseMaxWidth;
    }

    public void setPulseMaxWidth(int pulseMaxWidth) {
        this.pulseMaxWidth = pulseMaxWidth;
    }

    public boolean isPulseBasedDevice() {
        return pulseBasedDevice;
    }

    /**
     * In cents.
     */
    public int getTwoTierPricing() {
        return twoTierPricing;
    }

    public String getTwoTierPurchaseTimeMessage() {
        return twoTierPurchaseTimeMessage;
    }

    /**
     * Returns the list itself, so changes made to it show in getOfferById.
     */
    public List<PROffer> getOffers() {
        return offers;
    }

    /**
     * Returns null when no offer has this id.
     */
    public PROffer getOfferById(String offerId) {
        // A null offers list or a null offerId returns null at once; calling offerId.equals keeps
        // an offer with a null id from matching. If ids repeat, the first one in list order wins.
        if (offers != null && offerId != null) {
            for (PROffer offer : offers) {
                if (offerId.equals(offer.getId())) {
                    return offer;
                }
            }
        }
        return null;
    }

    /**
     * Returns attendantOffer, not an entry of offers.
     */
    public PROffer getAttendatnOffer() {
        return attendantOffer;
    }

    public OnBoardOfferConfig getOnBoardOfferConfig() {
        return onBoardOfferConfig;
    }

    public PRReward getReward() {
        return reward;
    }

    public PRReward getRewards2Data() {
        return rewards2Data;
    }

    public PRReward getSurpriseReward() {
        return surpriseReward;
    }

    public PRLoyaltyPointsConfig getLoyaltyPointsConfig() {
        return loyaltyPointsConfig;
    }

    public PRServiceButtonConfig getServiceButtonConfig() {
        return serviceButtonConfig;
    }

    public PRMachineLastUse getMachineLastUse() {
        return machineLastUse;
    }

    /**
     * In epoch seconds.
     */
    public long getLastMobileTransTime() {
        return lastMobileTransTime;
    }

    /**
     * In epoch seconds.
     */
    public long getLastServiceEndTime() {
        return lastServiceEndTime;
    }

    public long getPendingTransactionsCount() {
        return pendingTransactionsCount;
    }

    public String getConfigMsg() {
        return configMsg;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getAssignedVersion() {
        return assignedVersion;
    }

    public int getTargetVersion() {
        return targetVersion;
    }

    public int getFwBaseVersion() {
        return fwBaseVersion;
    }

    public boolean isProDevice() {
        return proDevice;
    }

    public boolean isShowTimer() {
        return showTimer;
    }

    public boolean isARCEnabled() {
        return arcEnabled;
    }

    public boolean isSupportsEBT() {
        return supportsEBT;
    }

    public boolean isSupportsSNAP() {
        return supportsSNAP;
    }

    public boolean isDontInhibit() {
        return dontInhibit;
    }

    public boolean needsSelectionOnMachineBeforePayment() {
        return selectionOnMachineBeforePayment;
    }

    /**
     * Set-only here: there is no getter, and the field is transient, so Java serialization leaves
     * it out.
     */
    public void setDevice(PRDevice device) {
        this.device = device;
    }

    /**
     * The sign-up offer of a machine: the amount (in cents) a new user gets.
     */
    public static class OnBoardOfferConfig {

        private int amount;

        public int getAmount() {
            return amount;
        }
    }
}
