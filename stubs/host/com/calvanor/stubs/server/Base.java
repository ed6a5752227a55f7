/*
 * Part of the stand-in for the app's server (see StubServer): the request, error and state types
 * and the small JSON and money helpers that its parts share.
 */
package com.calvanor.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

abstract class Base {

    interface Handler {
        Object handle(Req r);
    }

    /** Raw bytes for a reply that is not JSON. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }

        static Raw html(String title, String text) {
            return new Raw("text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String match;

        ApiError(int status, String reason, String match) {
            super(reason);
            this.status = status;
            this.match = match;
        }
    }

    static ApiError fail(int status, String reason) {
        return new ApiError(status, reason, null);
    }

    /** 100 when the email, number or sign-in is held by an account; match names its provider. */
    static void taken(User holder, String reason) {
        if (holder != null) {
            throw new ApiError(100, reason, holder.authType);
        }
    }

    static void failIf(boolean bad, int status, String reason) {
        if (bad) {
            throw fail(status, reason);
        }
    }

    /** JSON numbers come as doubles: whole ones become longs. */
    @SuppressWarnings("unchecked")
    static Object clean(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return ((Double) value).longValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> map.put(k, clean(v)));
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object v : (List<Object>) value) {
                list.add(clean(v));
            }
            return list;
        }
        return value;
    }

    /** One request: path parameters, query, JSON body and the bearer token. */
    static final class Req {
        final StubServer s;
        final List<String> params;
        final Map<String, String> query;
        final Map<String, Object> body;
        final String token;

        Req(StubServer s, List<String> params, Map<String, String> query, Map<String, Object> body, String token) {
            this.s = s;
            this.params = params;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        String p(int i) {
            return params.get(i);
        }

        long id(int i) {
            try {
                return Long.parseLong(params.get(i));
            } catch (NumberFormatException e) {
                throw fail(3, "Unknown device " + params.get(i));
            }
        }

        String s(String key) {
            return str(body.get(key));
        }

        long l(String key) {
            return num(body.get(key));
        }

        boolean z(String key) {
            return Boolean.TRUE.equals(body.get(key));
        }

        Map<String, Object> m(String key) {
            return map(body.get(key));
        }

        /** The signed-in user, null for a guest; a token of ours that is unknown or expired is a 101. */
        User optUser() {
            if (token == null || !token.startsWith("t1.")) {
                return null;
            }
            Token t = s.tokens.get(token);
            failIf(t == null || t.revoked || t.expiry < now(), 101, "Invalid or expired token");
            return s.users.get(t.userId);
        }

        User user() {
            User u = optUser();
            failIf(u == null, 103, "Sign in required");
            return u;
        }
    }

    static final class User {
        String id, email, name, phone, phone2fa, authType = "email", providerId, salt, passwordHash;
        String role = "consumer", operatorId, pin, defaultCurrency = "USD", deactivateReason;
        final Map<String, String> roles = new LinkedHashMap<>();          // operator id -> role
        final Map<String, Long> balances = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> masterPassCards = new LinkedHashMap<>();
        final Map<String, Long> points = new LinkedHashMap<>();
        final Map<String, List<String>> tags = new LinkedHashMap<>();
        final List<Map<String, Object>> bankAccounts = new ArrayList<>();
        final List<Map<String, Object>> txns = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();
        final Set<String> usedOffers = new HashSet<>();
        final Map<String, String> offerComments = new HashMap<>();      // offer id -> the user's comment
        final List<String> pushIds = new ArrayList<>();
        List<Object> chartPreferences;
        boolean verified, deactivated, arcVerified, enableExperienceL, playEnabled, funded;
        long experienceLEnabledAt, supportCode;
    }

    static final class Token {
        String value, userId;
        long created, expiry;
        boolean revoked;
    }

    static final class Msg {
        String id, title, text, status = "UNREAD";
        long created;
        boolean alert;
    }

    static final class Machine {
        final long id;
        String name, label, operatorId, category = "Laundry", subCategory = "Washer", serviceLocation = "Laundry room";
        String currency = "USD", pin = "0000", city = "Springfield", state = "IL", zip = "62701";
        List<Object> addressLines = listOf("Main building", "1 Main St");   // location name, street lines
        String lastUserId, wifiSsid;
        final List<Map<String, Object>> creditOptions = new ArrayList<>();
        final List<Map<String, Object>> offers = new ArrayList<>();
        final List<String> scanToPayCodes = new ArrayList<>();
        final List<Object> tags = new ArrayList<>();
        final List<Sale> sales = new ArrayList<>();
        final Map<String, String> uploaded = new HashMap<>();          // machine seq -> tc message
        final List<String> debug = new ArrayList<>();
        Map<String, Object> pulse = new LinkedHashMap<>();
        int firmwareVersion = 5, assignedVersion = 5, keypadType, position, fwProgress, fwTotal;
        boolean pro, showTimer = true, arc, virtual;
        long startTime, endTime, endTimeUpper, lastMobileTransTime, lastServiceEndTime, pending;
        byte[] image;

        Machine(long id, String name) {
            this.id = id;
            this.name = name;
            this.label = name;
        }
    }

    static final class Sale {
        long amount, time;
        boolean cash, upper;
        String userId;
    }

    static final class Operator {
        String id, name, currency = "USD", hvcCode;
        final Map<String, Boolean> features = new LinkedHashMap<>();
        final List<Map<String, Object>> profiles = new ArrayList<>();
    }

    static final class Auth {
        String id, userId, offerId;
        long deviceId, authKey, limit, expiry;
        boolean service, upper, used;
    }

    static final class Collection {
        String id, bagId, userId;
        long deviceId, start, end, mobile, cash;
        int progress;
        boolean firmwareUpdated;
    }

    static final class Verification {
        String id, phone, code, kind;
        boolean confirmed;
        long expiry;
    }

    static final class Coupon {
        String code, currency, label;
        long amount, expiresMillis;
        int usesLeft = -1;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A map of the given names and values, leaving out null values. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                map.put((String) kv[i], kv[i + 1]);
            }
        }
        return map;
    }

    static String str(Object o) {
        return o == null ? null : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    static String or(Object value, String fallback) {
        return value != null ? str(value) : fallback;
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String money(String currency, long cents) {
        if ("JPY".equals(currency)) {
            return "\u00a5" + cents;
        }
        return (cents < 0 ? "-$" : "$") + String.format(Locale.US, "%d.%02d", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    static String currency(String code) {
        return "CAD".equals(code) || "JPY".equals(code) ? code : "USD";
    }

    static String b64(String ascii) {
        return java.util.Base64.getEncoder().encodeToString(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    static String unb64(String text) {
        try {
            return new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static boolean declined(Map<String, Object> card) {
        return card != null && "0002".equals(str(card.get("lastFour")));
    }

    static Map<String, Object> creditOption(String description, long price, long cycleTime, boolean isDefault) {
        return m("shortDescription", money("USD", price), "description", description, "price", price, "pulseCount", 1,
                "credit", price, "cycleTime", cycleTime, "isDefault", isDefault);
    }

    static String crc(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    static <T> List<T> page(List<T> items, long offset, long size) {
        int from = (int) Math.min(Math.max(offset, 0), items.size());
        return new ArrayList<>(items.subList(from, (int) Math.min(items.size(), from + size)));
    }

    static <T> List<T> reversed(List<T> items) {
        List<T> copy = new ArrayList<>(items);
        Collections.reverse(copy);
        return copy;
    }

    static List<Object> listOf(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
