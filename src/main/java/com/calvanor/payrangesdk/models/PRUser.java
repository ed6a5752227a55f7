/*
 * Holds the server's view of the signed-in user, with lookups that find wallets, cards and points
 * by id or currency. getWallet scans the wallet list for a matching id, and getBalance and
 * getCurrency build on it, falling back to 0 or the default currency. Currency-based lookups use
 * the currency's code as the map key or wallet id. Every lookup returns null or 0 for a null
 * collection or argument rather than throwing. A few setters let callers change profile fields
 * locally.
 */
package com.calvanor.payrangesdk.models;

import com.calvanor.payrangesdk.enums.PRCurrency;

import java.util.List;
import java.util.Map;

/**
 * The signed-in user as the server returns it. Cards and points are keyed by currency code;
 * balances come from the wallet whose id is the wallet id or currency code.
 */
public class PRUser extends PRId {

    private PRAuthToken authToken;
    private String role;
    private String email;
    private String name;
    private String phone;
    private String phone2fa;
    private boolean is2FARequired;
    private String operatorId;
    private Map<String, PRRole> roles;
    private Map<String, List<String>> tags;
    private PRCurrency defaultCurrency;
    private List<PRWallet> wallets;
    private Map<String, PRCard> storedCards;
    private Map<String, PRCard> masterPassCards;
    private Map<String, Long> points;
    private int unreadMessagesCount;
    private boolean funded;
    private boolean rooms;
    private boolean circleEnabled;
    private boolean referralsEnabled;
    private boolean arcVerified;
    private boolean verified;
    private boolean deactivated;
    private boolean playEnabled;
    private boolean localContentEnabled;
    private boolean enableExperienceL;
    private long experienceLEnabledAt;
    private long supportCode;
    private List<PRLocalContent> experiences;

    /**
     * The no-argument constructor is private, so outside code must use the id constructor. Fields
     * without setters are never assigned by this class.
     */
    private PRUser() {
    }

    /**
     * Passes the id to PRId. Every other field keeps its default (null, false or 0) until a setter
     * changes it.
     */
    public PRUser(String id) {
        super(id);
    }

    public PRAuthToken getAuthToken() {
        return authToken;
    }

    public String getRole() {
        return role;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone2fa() {
        return phone2fa;
    }

    public boolean is2FARequired() {
        return is2FARequired;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public Map<String, PRRole> getRoles() {
        return roles;
    }

    public Map<String, List<String>> getTags() {
        return tags;
    }

    public PRCurrency getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(PRCurrency defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public List<PRWallet> getWallets() {
        return wallets;
    }

    /**
     * Returns null when the user has no wallet with this id.
     */
    public PRWallet getWallet(String walletId) {
        // A null list or null id returns null rather than throwing. The scan is linear and returns
        // the first wallet whose id matches, so a later wallet with a duplicate id is never
        // reached.
        if (wallets != null && walletId != null) {
            for (PRWallet wallet : wallets) {
                if (walletId.equals(wallet.getId())) {
                    return wallet;
                }
            }
        }
        return null;
    }

    /**
     * Balance in cents of the wallet with this id, or 0 without such a wallet.
     */
    public long getBalance(String walletId) {
        PRWallet wallet = getWallet(walletId);
        // A missing wallet and an empty one both give 0. For example, an unknown id returns 0,
        // just like a wallet holding 0 cents.
        return wallet != null ? wallet.getBalance() : 0;
    }

    public long getBalance(PRCurrency currency) {
        // The currency code doubles as a wallet id, so this finds the wallet whose id equals
        // currency.code(). A null currency gives 0 without any lookup.
        return currency != null ? getBalance(currency.code()) : 0;
    }

    /**
     * The currency of the wallet with this id, or the default currency without such a wallet.
     */
    public PRCurrency getCurrency(String walletId) {
        PRWallet wallet = getWallet(walletId);
        // defaultCurrency may itself be null, so callers can get null here when no wallet matches.
        return wallet != null ? wallet.getCurrency() : defaultCurrency;
    }

    public PRCard getStoredCard(PRCurrency currency) {
        // Returns null when the card map is absent, the currency is null, or no card is stored
        // under that currency's code.
        return storedCards != null && currency != null ? storedCards.get(currency.code()) : null;
    }

    public PRCard getMasterPassCard(PRCurrency currency) {
        return masterPassCards != null && currency != null ? masterPassCards.get(currency.code()) : null;
    }

    public long getPoints(PRCurrency currency) {
        // The map holds boxed Longs, so a missing key gives null here. The next line turns that
        // into 0 instead of failing on unboxing.
        Long value = points != null && currency != null ? points.get(currency.code()) : null;
        return value != null ? value : 0;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public boolean hasFunded() {
        return funded;
    }

    public boolean hasRooms() {
        return rooms;
    }

    public boolean isCircleEnabled() {
        return circleEnabled;
    }

    public boolean areReferralsEnabled() {
        return referralsEnabled;
    }

    public boolean isArcVerified() {
        return arcVerified;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    public boolean isPlayEnabled() {
        return playEnabled;
    }

    public boolean isLocalContentEnabled() {
        return localContentEnabled;
    }

    public void setLocalContentEnabled(boolean localContentEnabled) {
        this.localContentEnabled = localContentEnabled;
    }

    public boolean isExperienceLEnabled() {
        return enableExperienceL;
    }

    public void setEnableExperienceL(boolean enableExperienceL) {
        this.enableExperienceL = enableExperienceL;
    }

    public long getExperienceLEnabledAt() {
        return experienceLEnabledAt;
    }

    public long getSupportCode() {
        return supportCode;
    }

    public List<PRLocalContent> getExperiences() {
        return experiences;
    }
}
