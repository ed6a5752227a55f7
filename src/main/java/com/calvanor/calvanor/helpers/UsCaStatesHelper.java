/*
 * Maps full names of US states, the District of Columbia, Puerto Rico and Canadian provinces and
 * territories to their two-letter codes. The constructor fills a lower-cased map once.
 * getStateCode normalises the query the same way, so lookups ignore case and surrounding spaces.
 */
package com.calvanor.calvanor.helpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Two-letter postal codes of the US states and Canadian provinces, looked up by full name.
 */
public class UsCaStatesHelper {
    /**
     * Keys are lower-cased names, never the original spelling; values are upper-case codes.
     */
    private final Map<String, String> stateCodes = new HashMap<>();

    /**
     * Every entry goes through put, so all keys get the same lower-casing that the lookup applies.
     */
    public UsCaStatesHelper() {
        put("Alabama", "AL");
        put("Alaska", "AK");
        put("Arizona", "AZ");
        put("Arkansas", "AR");
        put("California", "CA");
        put("Colorado", "CO");
        put("Connecticut", "CT");
        put("Delaware", "DE");
        put("District of Columbia", "DC");
        put("Florida", "FL");
        put("Georgia", "GA");
        put("Hawaii", "HI");
        put("Idaho", "ID");
        put("Illinois", "IL");
        put("Indiana", "IN");
        put("Iowa", "IA");
        put("Kansas", "KS");
        put("Kentucky", "KY");
        put("Louisiana", "LA");
        put("Maine", "ME");
        put("Maryland", "MD");
        put("Massachusetts", "MA");
        put("Michigan", "MI");
        put("Minnesota", "MN");
        put("Mississippi", "MS");
        put("Missouri", "MO");
        put("Montana", "MT");
        put("Nebraska", "NE");
        put("Nevada", "NV");
        put("New Hampshire", "NH");
        put("New Jersey", "NJ");
        put("New Mexico", "NM");
        put("New York", "NY");
        put("North Carolina", "NC");
        put("North Dakota", "ND");
        put("Ohio", "OH");
        put("Oklahoma", "OK");
        put("Oregon", "OR");
        put("Pennsylvania", "PA");
        put("Puerto Rico", "PR");
        put("Rhode Island", "RI");
        put("South Carolina", "SC");
        put("South Dakota", "SD");
        put("Tennessee", "TN");
        put("Texas", "TX");
        put("Utah", "UT");
        put("Vermont", "VT");
        put("Virginia", "VA");
        put("Washington", "WA");
        put("West Virginia", "WV");
        put("Wisconsin", "WI");
        put("Wyoming", "WY");
        put("Alberta", "AB");
        put("British Columbia", "BC");
        put("Manitoba", "MB");
        put("New Brunswick", "NB");
        put("Newfoundland and Labrador", "NL");
        put("Northwest Territories", "NT");
        put("Nova Scotia", "NS");
        put("Nunavut", "NU");
        put("Ontario", "ON");
        put("Prince Edward Island", "PE");
        put("Quebec", "QC");
        put("Saskatchewan", "SK");
        put("Yukon", "YT");
    }

    /**
     * Case-insensitive; an unknown name gives an empty string.
     */
    public String getStateCode(String stateName) {
        // Trimming and lower-casing mirror put. For example, " New York " becomes new york and
        // gives NY, while Newfoundland alone is not a stored key and gives an empty string.
        String code = stateName == null ? null : stateCodes.get(stateName.trim().toLowerCase(Locale.US));
        return code == null ? "" : code;
    }

    private void put(String name, String code) {
        stateCodes.put(name.toLowerCase(Locale.US), code);
    }
}
