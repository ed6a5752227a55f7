package com.calvanor.payrangesdk.enums;

/**
 * Wallet currencies. The index is the row of the currency choice lists and the key of the saved
 * currency preference.
 */
public enum PRCurrency {
    USD("USD", "$", 0),
    CAD("CAD", "$", 1),
    JPY("JPY", "\u00a5", 2);

    private final String code;
    private final String symbol;
    private final int index;

    PRCurrency(String code, String symbol, int index) {
        this.code = code;
        this.symbol = symbol;
        this.index = index;
    }

    public String code() {
        return code;
    }

    public String symbol() {
        return symbol;
    }

    public int index() {
        return index;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static PRCurrency createWithCode(String code) {
        for (PRCurrency currency : values()) {
            if (currency.code.equals(code)) {
                return currency;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown index (e.g. -1 when no choice was saved).
     */
    public static PRCurrency createWithIndex(int index) {
        for (PRCurrency currency : values()) {
            if (currency.index == index) {
                return currency;
            }
        }
        return null;
    }
}
