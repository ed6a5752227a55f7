package com.calvanor.payrangesdk.enums;

/**
 * How the user signs in. The handle is what gets stored and logged.
 */
public enum PRAuthNType {
    EMAIL("email"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    APPLE("apple"),
    PHONE("phone");

    private final String handle;

    PRAuthNType(String handle) {
        this.handle = handle;
    }

    public String handle() {
        return handle;
    }

    /**
     * Returns null for an unknown, empty or null handle.
     */
    public static PRAuthNType getAuthNType(String handle) {
        for (PRAuthNType type : values()) {
            if (type.handle.equals(handle)) {
                return type;
            }
        }
        return null;
    }
}
