/*
 * Part of the stand-in for the app's server (see StubServer): machines (device info, payment and
 * service authorizations, transaction uploads, collections, firmware, WiFi and pricing messages,
 * timers, debug data), operator data (devices, pricing profiles, stats, refund codes, web access)
 * and scan-to-pay devices. The machine message formats are listed in StubServer.
 */
package com.calvanor.stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Machines extends Base {

    private static final String[] CHARTS = {"sales", "transactions", "mix"};
    private static final String[] DURATIONS = {"today", "week", "month", "year"};

    private final StubServer s;

    Machines(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("GET", "v1/devices/{}", r -> info(machine(r.id(0)), r.optUser()));
        s.route("POST", "v1/devices/batch", this::devices);
        s.route("POST", "v1/devices/authorizations", this::batchAuthorization);
        s.route("POST", "v1/devices/{}/authorization", r -> checked(authorize(s.machines.get(r.id(0)), r.user(), r.body)));
        s.route("POST", "v1/devices/{}/info-and-authorization", this::infoAndAuthorization);
        s.route("POST", "v1/devices/{}/maintenance-authorization", this::maintenanceAuthorization);
        s.route("POST", "v1/devices/{}/firmware/manage", this::firmwareManage);
        s.route("POST", "v1/devices/{}/wifi", this::wifi);
        s.route("POST", "v1/devices/{}/pricing-config", this::pricing);
        s.route("GET", "v1/devices/{}/firmware/checksum", this::checksum);
        s.route("GET", "device/firmware/{}.image", this::firmwareImage);
        s.route("POST", "v1/devices/{}/firmware/progress", this::firmwareProgress);
        s.route("POST", "v1/devices/{}/transactions", this::upload);
        s.route("POST", "v1/devices/{}/debug", this::debug);
        s.route("PUT", "v1/devices/{}/timer", this::timer);
        s.route("POST", "v1/devices/{}/collections", this::startCollection);
        s.route("PUT", "v1/collections/{}/end", this::endCollection);
        s.route("GET", "v1/devices/{}/collections", this::collectionList);
        s.route("POST", "v1/devices/{}/image", this::uploadImage);
        s.route("GET", "v1/devices/{}/image", this::image);
        s.route("POST", "v1/devices/{}/scan-to-pay", this::associateScanToPay);
        s.route("GET", "device/keypad", r -> Raw.html("Keypad", "Keypad version " + r.query.get("v")));

        s.route("GET", "v1/operators/{}", r -> operatorJson(staff(r.user(), r.p(0))));
        s.route("POST", "v1/operators/devices/lookup", this::lookup);
        s.route("POST", "v1/operators/devices", this::registerDevice);
        s.route("PUT", "v1/operators/devices", this::updateDevice);
        s.route("GET", "v1/operators/{}/pricing-profiles", r -> m("profiles", new ArrayList<>(staff(r.user(), r.p(0)).profiles)));
        s.route("GET", "v1/operators/{}/stats", this::stats);
        s.route("GET", "v1/operators/{}/stats/details", r -> statsDetails(r, false));
        s.route("GET", "v1/operators/{}/stats/summary", r -> statsDetails(r, true));
        s.route("POST", "v1/operators/{}/temp-auth", this::tempAuth);
        s.route("GET", "operator/home", this::operatorPage);
        s.route("POST", "v1/operators/refund-codes", this::refundCode);
        s.route("GET", "v1/users/{}/preferences", r -> m("preferences", m("chartPreferences", preferences(self(r)))));
        s.route("PUT", "v1/users/{}/preferences", this::updatePreferences);

        s.route("GET", "v1/virtual-devices/{}", this::virtualInfo);
        s.route("POST", "v1/virtual-devices/{}/payments", this::virtualPayment);
    }

    private Machine machine(long id) {
        Machine mc = s.machines.get(id);
        failIf(mc == null, 3, "Unknown device " + id);
        return mc;
    }

    /** The operator, when the user has a role there other than consumer. */
    private Operator staff(User u, String operatorId) {
        String role = operatorId == null ? null : u.roles.get(operatorId);
        failIf(role == null || "Consumer".equalsIgnoreCase(role), 333, "Not permitted for this operator");
        return s.operators.get(operatorId);
    }

    private static long price(Machine mc) {
        long price = Long.MAX_VALUE;
        for (Map<String, Object> option : mc.creditOptions) {
            price = Math.min(price, num(option.get("price")));
        }
        return price == Long.MAX_VALUE ? 0 : price;
    }

    private static Map<String, Object> offer(Machine mc, String offerId) {
        for (Map<String, Object> offer : mc.offers) {
            if (offerId != null && offerId.equals(offer.get("id"))) {
                return offer;
            }
        }
        return null;
    }

    private static long discount(Map<String, Object> offer, long amount) {
        return offer == null ? 0 : Math.min(amount, num(offer.get("offerAmount")));
    }

    Map<String, Object> info(Machine mc, User u) {
        Operator op = mc.operatorId == null ? null : s.operators.get(mc.operatorId);
        List<Object> offers = new ArrayList<>();
        for (Map<String, Object> offer : mc.offers) {
            if (u == null || !u.usedOffers.contains("offer:" + offer.get("id"))) {
                offers.add(offer);
            }
        }
        Map<String, Object> info = m("id", String.valueOf(mc.id), "statusCode", 0, "machineName", mc.name, "machineId", mc.label,
                "machinePosition", mc.position, "machineImageUrl", mc.image == null ? null : s.getUrl() + "/v1/devices/" + mc.id + "/image",
                "operatorId", mc.operatorId, "operatorInfo", op == null ? null : m("companyName", op.name), "authType", "mobile",
                "tags", mc.tags, "scanToPayCodes", mc.scanToPayCodes,
                "deviceLocation", m("addressLines", mc.addressLines, "city", mc.city, "state", mc.state, "zip", mc.zip),
                "deviceCategory", m("category", mc.category, "subCategory", mc.subCategory, "serviceLocation", mc.serviceLocation),
                "currency", mc.currency, "displayPrice", mc.creditOptions.isEmpty() ? null : money(mc.currency, price(mc)),
                "creditOptions", mc.creditOptions, "pricingOptions", mc.creditOptions, "offers", offers,
                "machineLastUse", m("startTime", mc.startTime, "endTime", mc.endTime, "endTimeUpper", mc.endTimeUpper,
                        "startedByMe", u != null && u.id.equals(mc.lastUserId)),
                "lastMobileTransTime", mc.lastMobileTransTime, "lastServiceEndTime", mc.lastServiceEndTime,
                "pendingTransactionsCount", mc.pending, "firmwareVersion", mc.firmwareVersion, "assignedVersion", mc.assignedVersion,
                "targetVersion", mc.assignedVersion, "proDevice", mc.pro, "showTimer", mc.showTimer, "arcEnabled", mc.arc);
        info.putAll(mc.pulse);
        return info;
    }

    private Object devices(Req r) {
        User u = r.optUser();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object id : list(r.body.get("deviceIds"))) {
            Machine mc = s.machines.get(num(id));
            if (mc != null) {
                out.put(String.valueOf(mc.id), info(mc, u));
            }
        }
        return m("devices", out, "statusCode", 0);
    }

    // Authorizations

    /** An authorization for the user, or the refusal as {statusCode, reason}. */
    private Map<String, Object> authorize(Machine mc, User u, Map<String, Object> device) {
        try {
            failIf(mc == null, 3, "Unknown device");
            failIf(mc.operatorId == null, 304, "Device not configured");
            failIf(u == null, 103, "Sign in to pay");
            failIf(u.deactivated, 110, "Account deactivated");
            failIf(mc.arc && !u.arcVerified, 1300, "Age check needed");
            long authKey = num(device.get("authKey"));
            if (authKey >= 2 && authKey <= 4) {
                // WiFi (2), collection (3) and firmware (4) keys: a service authorization for the operator's staff.
                staff(u, mc.operatorId);
                return m("authorization", b64(authMessage(newAuth(mc, u, authKey, true))), "statusCode", 0);
            }
            String offerId = str(device.get("offerId"));
            Map<String, Object> offer = offer(mc, offerId);
            failIf(offer != null && u.usedOffers.contains("offer:" + offerId), 502, "Offer already used");
            if (offer != null && Boolean.TRUE.equals(offer.get("askForComment")) && device.get("offerComment") != null) {
                u.offerComments.put(offerId, str(device.get("offerComment")));
            }
            long price = price(mc);
            s.requireFunds(u, mc.currency, price - discount(offer, price));
            Auth a = newAuth(mc, u, authKey, false);
            a.offerId = offer == null ? null : offerId;
            a.upper = Boolean.TRUE.equals(device.get("isUpper"));
            a.limit = s.balance(u, mc.currency) + discount(offer, Long.MAX_VALUE);
            return m("authorization", b64(authMessage(a)), "statusCode", 0);
        } catch (ApiError e) {
            return m("statusCode", e.status, "reason", e.getMessage());
        }
    }

    private Auth newAuth(Machine mc, User u, long authKey, boolean service) {
        Auth a = new Auth();
        a.id = s.newId("a");
        a.deviceId = mc.id;
        a.userId = u.id;
        a.authKey = authKey;
        a.service = service;
        a.expiry = now() + 900;
        s.auths.put(a.id, a);
        return a;
    }

    private static String authMessage(Auth a) {
        return "AUTH," + a.deviceId + "," + a.authKey + "," + a.id + "," + a.limit + "," + a.expiry + "," + (a.service ? "S" : "P");
    }

    /** A single authorization: a refusal is an error reply with its code. */
    private static Map<String, Object> checked(Map<String, Object> deviceAuth) {
        if (num(deviceAuth.get("statusCode")) != 0) {
            throw fail((int) num(deviceAuth.get("statusCode")), str(deviceAuth.get("reason")));
        }
        return deviceAuth;
    }

    private Map<String, Object> deviceAndAuth(Machine mc, User u, Map<String, Object> device) {
        return m("deviceInfo", mc == null ? null : info(mc, u), "deviceAuth", authorize(mc, u, device),
                "keypadType", mc == null ? 0 : mc.keypadType, "responseTimestamp", now());
    }

    private Object batchAuthorization(Req r) {
        User u = r.optUser();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object d : list(r.body.get("devices"))) {
            Map<String, Object> device = map(d);
            Machine mc = s.machines.get(num(device.get("deviceId")));
            out.put(String.valueOf(num(device.get("deviceId"))), deviceAndAuth(mc, u, device));
        }
        return m("devices", out, "localContentEnabled", !s.localContent.isEmpty(), "statusCode", 0);
    }

    private Object infoAndAuthorization(Req r) {
        Map<String, Object> device = new LinkedHashMap<>(r.body);
        return deviceAndAuth(machine(r.id(0)), r.user(), device);
    }

    private Object maintenanceAuthorization(Req r) {
        Machine mc = machine(r.id(0));
        User u = r.user();
        staff(u, mc.operatorId);
        Auth a = newAuth(mc, u, r.l("authKey"), true);
        a.upper = r.z("isUpper");
        return m("authorization", b64(authMessage(a)), "statusCode", 0);
    }

    // Firmware, WiFi, pricing, timers, debug data

    private Object firmwareManage(Req r) {
        Machine mc = machine(r.id(0));
        staff(r.user(), mc.operatorId);
        byte[] image = s.firmwareImage(mc.assignedVersion);
        String message = "FWM," + mc.id + "," + r.l("authKey") + "," + mc.assignedVersion + "," + image.length + "," + crc(image);
        return m("message", b64(message), "version", mc.assignedVersion, "install", 0, "statusCode", 0);
    }

    private Object checksum(Req r) {
        Machine mc = machine(r.id(0));
        r.user();
        int version = mc.assignedVersion;
        byte[] image = s.firmwareImage(version);
        String message = "FW," + version + "," + image.length + "," + crc(image) + "," + ((image.length + StubServer.CHUNK - 1) / StubServer.CHUNK);
        return m("firmwareVersion", version, "checksum", b64(message), "firmwareUrl", s.getUrl() + "/device/firmware/" + version + ".image",
                "statusCode", 0);
    }

    private Object firmwareImage(Req r) {
        byte[] image;
        try {
            image = s.firmware.get(Integer.parseInt(r.p(0)));
        } catch (NumberFormatException e) {
            image = null;
        }
        failIf(image == null, 3, "No firmware " + r.p(0));
        return new Raw("application/octet-stream", image);
    }

    private Object firmwareProgress(Req r) {
        Machine mc = machine(r.id(0));
        r.user();
        mc.fwProgress = (int) r.l("current");
        mc.fwTotal = (int) r.l("total");
        if (mc.fwTotal > 0 && mc.fwProgress >= mc.fwTotal && s.firmware.containsKey((int) r.l("version"))) {
            mc.firmwareVersion = (int) r.l("version");
        }
        return m("statusCode", 0);
    }

    private Object wifi(Req r) {
        Machine mc = machine(r.id(0));
        staff(r.user(), mc.operatorId);
        failIf(empty(r.s("ssid")), 2, "A network name is needed");
        mc.wifiSsid = r.s("ssid");
        String message = "WIFI," + mc.id + "," + r.l("authKey") + "," + r.s("ssid") + "," + (r.s("password") == null ? "" : r.s("password"));
        return m("message", b64(message), "version", 0, "install", 0, "statusCode", 0);
    }

    private Object pricing(Req r) {
        Machine mc = machine(r.id(0));
        staff(r.user(), mc.operatorId);
        failIf(mc.creditOptions.isEmpty(), 304, "No pricing set for this machine");
        StringBuilder sb = new StringBuilder("PRICE," + mc.id + "," + (r.z("isUpper") ? 1 : 0) + ",");
        for (Map<String, Object> option : mc.creditOptions) {
            sb.append(sb.charAt(sb.length() - 1) == ',' ? "" : ";").append(num(option.get("price"))).append(':').append(num(option.get("cycleTime")));
        }
        return m("message", b64(sb.toString()), "version", 0, "install", 0, "statusCode", 0);
    }

    private Object timer(Req r) {
        Machine mc = machine(r.id(0));
        r.optUser();
        long end = now() + Math.max(0, r.l("cycleTime"));
        if (r.z("upper")) {
            mc.endTimeUpper = end;
        } else {
            mc.endTime = end;
        }
        return m("statusCode", 0);
    }

    private Object debug(Req r) {
        Machine mc = machine(r.id(0));
        r.user();
        for (Object message : list(r.body.get("messages"))) {
            mc.debug.add(unb64(str(message)));
        }
        return m("id", s.newId("d"), "statusCode", 0);
    }

    // Transaction uploads

    /** Each record charges the wallet of its authorization's user; the reply holds one tc message per record. */
    private Object upload(Req r) {
        Machine mc = machine(r.id(0));
        r.optUser();
        List<Object> messages = new ArrayList<>();
        List<Object> infos = new ArrayList<>();
        for (Object message : list(r.body.get("messages"))) {
            String[] f = unb64(str(message)).trim().split(",");
            if (f.length < 8 || !"TXN".equals(f[0])) {
                mc.debug.add(String.join(",", f));
                messages.add(b64("TC," + mc.id + ",0,OK"));
                continue;
            }
            mc.pending = num(f[7]);
            String tc = mc.uploaded.get(f[2]);
            if (tc == null) {
                tc = b64("TC," + mc.id + "," + f[2] + "," + record(mc, f, infos));
                mc.uploaded.put(f[2], tc);
            }
            messages.add(tc);
        }
        return m("messages", messages, "offlineTransactions", m("totalTransactionCount", mc.pending), "messagesInfo", infos, "statusCode", 0);
    }

    private String record(Machine mc, String[] f, List<Object> infos) {
        boolean success = "S".equals(f[3]);
        long amount = num(f[4]);
        boolean upper = "1".equals(f[6]);
        if ("cash".equals(f[5])) {
            if (success) {
                addSale(mc, amount, true, upper, null);
            }
            return "OK";
        }
        Auth a = s.auths.get(f[5]);
        if (a == null || a.deviceId != mc.id || a.used || a.service) {
            return "ERR";
        }
        a.used = true;
        User u = s.users.get(a.userId);
        String txnId = s.newId("v");
        if (success) {
            Map<String, Object> offer = offer(mc, a.offerId);
            long charged = amount - discount(offer, amount);
            if (amount > a.limit || charged > s.balance(u, mc.currency)) {
                return "ERR";
            }
            String option = mc.name;
            long cycle = 0;
            for (Map<String, Object> o : mc.creditOptions) {
                if (num(o.get("price")) == amount) {
                    option = mc.name + ", " + o.get("description");
                    cycle = num(o.get("cycleTime"));
                }
            }
            s.book(u, mc.currency, -charged, "purchase", option, offer == null ? "Machine " + mc.id : "Offer: " + offer.get("label"));
            if (offer != null) {
                u.usedOffers.add("offer:" + a.offerId);
            }
            u.points.merge(mc.currency, amount / 100, Long::sum);
            addSale(mc, amount, false, upper, u.id);
            mc.lastUserId = u.id;
            mc.lastMobileTransTime = now();
            if (mc.showTimer && cycle > 0) {
                mc.startTime = now();
                if (upper) {
                    mc.endTimeUpper = now() + cycle;
                } else {
                    mc.endTime = now() + cycle;
                }
            }
            s.autoReload(u, mc.currency);
        }
        infos.add(m("txnId", txnId, "isUpperMachine", upper, "offerId", success ? a.offerId : null, "userId", u.id));
        return "OK";
    }

    private void addSale(Machine mc, long amount, boolean cash, boolean upper, String userId) {
        Sale sale = new Sale();
        sale.amount = amount;
        sale.cash = cash;
        sale.upper = upper;
        sale.userId = userId;
        sale.time = now();
        mc.sales.add(sale);
    }

    // Collections

    private Object startCollection(Req r) {
        Machine mc = machine(r.id(0));
        User u = r.user();
        Operator op = staff(u, mc.operatorId);
        failIf(!Boolean.TRUE.equals(op.features.get("collections")), 333, "Collections are off for this operator");
        Collection c = new Collection();
        c.id = s.newId("c");
        c.deviceId = mc.id;
        c.bagId = r.s("bagId");
        c.userId = u.id;
        c.start = now();
        s.collections.put(c.id, c);
        return m("id", c.id, "statusCode", 0);
    }

    private Object endCollection(Req r) {
        Collection c = s.collections.get(r.p(0));
        failIf(c == null || c.end > 0, 3, "No open collection " + r.p(0));
        Machine mc = machine(c.deviceId);
        staff(r.user(), mc.operatorId);
        for (Sale sale : mc.sales) {
            if (sale.time >= mc.lastServiceEndTime) {
                if (sale.cash) {
                    c.cash += sale.amount;
                } else {
                    c.mobile += sale.amount;
                }
            }
        }
        c.end = now();
        c.progress = (int) r.l("progressCount");
        c.firmwareUpdated = r.z("firmwareUpdated");
        mc.lastServiceEndTime = c.end + 1;
        return collectionJson(c, mc);
    }

    private Map<String, Object> collectionJson(Collection c, Machine mc) {
        long tillDate = 0;
        for (Sale sale : mc.sales) {
            tillDate += !sale.cash && sale.time <= c.end ? sale.amount : 0;
        }
        String cur = mc.currency;
        return m("bagId", c.bagId, "endTime", c.end,
                "sales", m("mobileSalesLabel", "Mobile", "mobileSales", money(cur, c.mobile), "cashSalesLabel", "Cash", "cashSales", money(cur, c.cash),
                        "cardSalesLabel", "Card", "cardSales", money(cur, 0), "totalSalesLabel", "Total", "totalSales", money(cur, c.mobile + c.cash),
                        "totalSalesAmount", c.mobile + c.cash),
                "salesTillDate", m("mobileSalesAmount", tillDate, "mobileMeterLabel", "Mobile sales to date"));
    }

    /** The app passes how many of the latest collections it wants in "page". */
    private Object collectionList(Req r) {
        Machine mc = machine(r.id(0));
        staff(r.user(), mc.operatorId);
        long count = num(r.query.get("page")) > 0 ? num(r.query.get("page")) : 10;
        List<Object> out = new ArrayList<>();
        for (Collection c : reversed(new ArrayList<>(s.collections.values()))) {
            if (c.deviceId == mc.id && c.end > 0 && out.size() < count) {
                out.add(collectionJson(c, mc));
            }
        }
        return m("collections", out, "statusCode", 0);
    }

    // Device registration and edits

    private void checkPinOrStaff(Machine mc, User u, String pin) {
        if (pin == null) {
            staff(u, mc.operatorId);
        } else if (!pin.equals(mc.pin)) {
            throw fail(2, "Wrong PIN");
        }
    }

    private Object uploadImage(Req r) {
        Machine mc = machine(r.id(0));
        checkPinOrStaff(mc, r.user(), r.s("pin"));
        try {
            mc.image = java.util.Base64.getMimeDecoder().decode(r.s("image") == null ? "" : r.s("image"));
        } catch (IllegalArgumentException e) {
            throw fail(2, "The image is not Base64");
        }
        failIf(mc.image.length == 0, 2, "No image");
        return info(mc, r.user());
    }

    private Object image(Req r) {
        Machine mc = machine(r.id(0));
        failIf(mc.image == null, 3, "No image");
        return new Raw("image/jpeg", mc.image);
    }

    private Object associateScanToPay(Req r) {
        Machine mc = machine(r.id(0));
        checkPinOrStaff(mc, r.user(), r.s("pin"));
        String spid = r.s("spid");
        failIf(empty(spid), 2, "No scan-to-pay id");
        for (Machine other : s.machines.values()) {
            other.scanToPayCodes.remove(spid);
        }
        mc.scanToPayCodes.add(spid);
        return m("statusCode", 0);
    }

    private Object lookup(Req r) {
        User u = r.user();
        String operatorId = r.s("operatorId") != null ? r.s("operatorId") : u.operatorId;
        staff(u, operatorId);
        Machine mc = machine(r.l("deviceId"));
        if (empty(r.s("pin"))) {
            // An edit, which sends no PIN: the machine must be the operator's own.
            failIf(!operatorId.equals(mc.operatorId), 103, "This machine is not yours to edit");
        } else {
            failIf(!r.s("pin").equals(mc.pin), 101, "Wrong PIN");
        }
        failIf(mc.operatorId != null && !mc.operatorId.equals(operatorId), 6, "This machine belongs to another operator");
        return info(mc, u);
    }

    private Object registerDevice(Req r) {
        User u = r.user();
        Map<String, Object> device = r.m("device");
        Machine mc = machine(num(device.get("id")));
        failIf(!String.valueOf(r.s("pin")).equals(mc.pin), 2, "Wrong PIN");
        String operatorId = str(device.get("operatorId")) != null ? str(device.get("operatorId")) : u.operatorId;
        staff(u, operatorId);
        failIf(mc.operatorId != null && !mc.operatorId.equals(operatorId), 4, "This machine belongs to another operator");
        mc.operatorId = operatorId;
        apply(mc, device);
        return info(mc, u);
    }

    private Object updateDevice(Req r) {
        User u = r.user();
        Machine mc = machine(num(r.body.get("id")));
        staff(u, mc.operatorId);
        apply(mc, r.body);
        return info(mc, u);
    }

    /** Takes the fields the registration and edit screens set. */
    private static void apply(Machine mc, Map<String, Object> d) {
        Map<String, Object> category = map(d.get("deviceCategory"));
        Map<String, Object> location = map(d.get("deviceLocation"));
        mc.name = or(d.get("machineName"), mc.name);
        mc.label = or(d.get("machineId"), mc.label);
        mc.position = (int) num(d.get("machinePosition"));
        mc.category = or(category.get("category"), mc.category);
        mc.subCategory = or(category.get("subCategory"), mc.subCategory);
        mc.serviceLocation = or(category.get("serviceLocation"), mc.serviceLocation);
        mc.addressLines = list(location.get("addressLines")).isEmpty() ? mc.addressLines : new ArrayList<>(list(location.get("addressLines")));
        mc.city = or(location.get("city"), mc.city);
        mc.state = or(location.get("state"), mc.state);
        mc.zip = or(location.get("zip"), mc.zip);
        if (!list(d.get("creditOptions")).isEmpty()) {
            mc.creditOptions.clear();
            list(d.get("creditOptions")).forEach(option -> mc.creditOptions.add(new LinkedHashMap<>(map(option))));
        }
        for (String key : new String[]{"cashPerPulse", "pulseOnTime", "pulseOffTime", "pulseInhibitThreshold", "pulseMaxWidth", "pulseBasedDevice", "twoTierPricing"}) {
            if (d.containsKey(key)) {
                mc.pulse.put(key, d.get(key));
            }
        }
        mc.showTimer = d.containsKey("showTimer") ? Boolean.TRUE.equals(d.get("showTimer")) : mc.showTimer;
        if (d.get("tags") != null) {
            mc.tags.clear();
            mc.tags.addAll(list(d.get("tags")));
        }
    }

    // Operators

    private static Map<String, Object> operatorJson(Operator op) {
        Map<String, Object> out = m("id", op.id, "statusCode", 0, "currencyType", op.currency);
        op.features.forEach((feature, on) -> out.put(feature + "Enabled", on));
        return out;
    }

    private Object tempAuth(Req r) {
        User u = r.user();
        staff(u, r.p(0));
        String token = s.randomHex(12);
        s.links.put(token, new String[]{"operator", u.id, r.p(0), String.valueOf(now() + 600)});
        return m("url", "/operator/home?t=" + token);
    }

    /** The operator's web home: today's sales of each machine. */
    private Object operatorPage(Req r) {
        String[] link = s.links.get(r.query.get("t"));
        if (link == null || !"operator".equals(link[0]) || Long.parseLong(link[3]) < now()) {
            return Raw.html("Session expired", "Open the page again from the app.");
        }
        StringBuilder text = new StringBuilder();
        machinesOf(link[2]).forEach(mc -> text.append(mc.name).append(": ").append(money(mc.currency, sum(List.of(mc), 86400, 0, null, false))).append(" today<br>"));
        return Raw.html(s.operators.get(link[2]).name, text.toString());
    }

    private Object refundCode(Req r) {
        Operator op = staff(r.user(), r.s("operatorId"));
        long amount = r.l("amount");
        double max = ((Number) s.publicConfig.get("maxQuickRefundAmount")).doubleValue() * 100;
        failIf(amount <= 0 || amount > max, 2, "The refund must be between 1 and " + (long) max + " cents");
        Coupon c = s.addCoupon(s.randomHex(4).toUpperCase(), currency(r.s("currency")), amount, "Refund from " + op.name, 1);
        c.expiresMillis = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        return m("code", c.code, "expires", c.expiresMillis / 1000,
                "smsText", op.name + " sent you a refund of " + money(c.currency, amount) + ". Open the app and enter code " + c.code + ".");
    }

    private User self(Req r) {
        User u = r.user();
        failIf(!u.id.equals(r.p(0)), 333, "Not your preferences");
        return u;
    }

    private static List<Object> preferences(User u) {
        List<Object> out = new ArrayList<>();
        for (String chart : CHARTS) {
            out.add(m("name", chart, "enabled", true));
        }
        return u.chartPreferences != null ? u.chartPreferences : out;
    }

    private Object updatePreferences(Req r) {
        User u = self(r);
        List<Object> prefs = new ArrayList<>();
        for (Object p : list(r.body.get("chartPreferences"))) {
            String name = str(map(p).get("name"));
            if (List.of(CHARTS).contains(name)) {
                prefs.add(m("name", name, "enabled", Boolean.TRUE.equals(map(p).get("enabled"))));
            }
        }
        u.chartPreferences = prefs;
        return m("preferences", m("chartPreferences", prefs));
    }

    // Operator stats, computed from the sales of the operator's machines

    private List<Machine> machinesOf(String operatorId) {
        List<Machine> out = new ArrayList<>();
        s.machines.values().stream().filter(mc -> operatorId.equals(mc.operatorId)).forEach(out::add);
        return out;
    }

    /**
     * Sales from (now - ago) for the span of seconds (0 = up to now): their amount, or their count.
     * cash null = all sales, else only cash or only mobile ones.
     */
    private static long sum(List<Machine> machines, long ago, long span, Boolean cash, boolean count) {
        long from = now() + 1 - ago;
        long to = span == 0 ? now() + 1 : from + span;
        long sum = 0;
        for (Machine mc : machines) {
            for (Sale sale : mc.sales) {
                if (sale.time >= from && sale.time < to && (cash == null || cash == sale.cash)) {
                    sum += count ? 1 : sale.amount;
                }
            }
        }
        return sum;
    }

    /** Seconds and bucket count of a duration. */
    private static long[] period(String duration) {
        int i = List.of(DURATIONS).indexOf(duration == null ? "week" : duration);
        failIf(i < 0, 2, "Unknown duration " + duration);
        return new long[][]{{86400, 6}, {7 * 86400L, 7}, {30 * 86400L, 6}, {365 * 86400L, 12}}[i];
    }

    private Map<String, Object> chart(String id, List<Machine> machines, String duration, String cur) {
        long[] p = period(duration);
        long step = p[0] / p[1];
        boolean txns = "transactions".equals(id);
        SimpleDateFormat format = new SimpleDateFormat("today".equals(duration) ? "HH:mm" : "year".equals(duration) ? "MMM" : "MMM d", Locale.US);
        List<String> categories = new ArrayList<>();
        StringBuilder data = new StringBuilder();
        for (long ago = p[0]; ago > 0; ago -= step) {
            categories.add(format.format(new Date((now() - ago) * 1000)));
            long value = sum(machines, ago, step, null, txns);
            data.append(data.length() > 0 ? "," : "").append(txns ? String.valueOf(value) : String.format(Locale.US, "%.2f", value / 100.0));
        }
        long current = sum(machines, p[0], 0, null, false);
        if ("mix".equals(id)) {
            long mobile = sum(machines, p[0], 0, false, false);
            long pct = current == 0 ? 0 : Math.round(100.0 * mobile / current);
            return m("id", id, "type", "pie", "chartData", m("title", "Mobile and cash", "data", "[['Mobile'," + pct + "],['Cash'," + (current == 0 ? 0 : 100 - pct) + "]]"),
                    "currentData", m("label", "Mobile", "value", money(cur, mobile)), "prevData", m("label", "Cash", "value", money(cur, current - mobile)));
        }
        long now = sum(machines, p[0], 0, null, txns);
        long before = sum(machines, 2 * p[0], p[0], null, txns);
        return m("id", id, "type", "line", "chartData", m("title", txns ? "Transactions" : "Sales", "data", "[" + data + "]",
                        "categories", categories, "tick", txns ? "" : "$"),
                "currentData", m("label", "This period", "value", txns ? String.valueOf(now) : money(cur, now)),
                "prevData", m("label", "Previous period", "value", txns ? String.valueOf(before) : money(cur, before)));
    }

    private Object stats(Req r) {
        User u = r.user();
        Operator op = staff(u, r.p(0));
        List<Machine> machines = machinesOf(op.id);
        List<Object> charts = new ArrayList<>();
        for (Object pref : preferences(u)) {
            if (Boolean.TRUE.equals(map(pref).get("enabled"))) {
                charts.add(chart(str(map(pref).get("name")), machines, r.query.get("duration"), op.currency));
            }
        }
        return m("step", 1, "stats", charts, "footNote", "Sales of " + machines.size() + " machines, in " + op.currency);
    }

    /** One chart with a line per machine (chartId set), or the totals of each duration (summary). */
    private Object statsDetails(Req r, boolean summary) {
        Operator op = staff(r.user(), r.p(0));
        String chartId = summary ? "sales" : r.query.get("chartId");
        String duration = summary ? "week" : r.query.get("duration");
        failIf(!List.of(CHARTS).contains(chartId), 3, "Unknown chart " + chartId);
        List<Machine> machines = machinesOf(op.id);
        List<Object> items = new ArrayList<>();
        List<Object> durations = new ArrayList<>();
        for (String d : DURATIONS) {
            String label = "today".equals(d) ? "Today" : "Last " + d;
            durations.add(m("label", label, "value", d));
            if (summary) {
                items.add(m("title", label, "value", money(op.currency, sum(machines, period(d)[0], 0, null, false))));
            }
        }
        boolean txns = "transactions".equals(chartId);
        for (Machine mc : summary ? new ArrayList<Machine>() : machines) {
            long value = sum(List.of(mc), period(duration)[0], 0, null, txns);
            items.add(m("title", mc.name, "value", txns ? String.valueOf(value) : money(op.currency, value)));
        }
        return m("step", 1, "stats", listOf(chart(chartId, machines, duration, op.currency)), "statItems", items,
                "durations", durations, "footNote", (summary ? "Totals of " : "By machine, of ") + machines.size() + " machines, in " + op.currency);
    }

    // Scan to pay

    private Machine virtualMachine(Req r, String qr) {
        Machine mc = s.machines.get(r.id(0));
        failIf(mc == null || (!mc.virtual && (qr == null || !mc.scanToPayCodes.contains(qr))), 3, "Unknown scan-to-pay device " + r.p(0));
        return mc;
    }

    private Object virtualInfo(Req r) {
        User u = r.user();
        String qr = r.query.get("qr");
        Machine mc = virtualMachine(r, qr);
        Matcher amount = Pattern.compile("amount=(\\d+)").matcher(qr == null ? "" : qr);
        return m("deviceInfo", info(mc, u), "amount", amount.find() ? Long.parseLong(amount.group(1)) : 0L);
    }

    private Object virtualPayment(Req r) {
        User u = r.user();
        Machine mc = virtualMachine(r, r.s("qrData"));
        long amount = r.l("amount");
        long tip = r.l("tip");
        failIf(amount <= 0 || tip < 0, 2, "Invalid amount");
        failIf(mc.arc && !u.arcVerified && !r.z("arcVerified"), 1300, "Age check needed");
        Map<String, Object> offer = offer(mc, r.s("offerId"));
        failIf(offer != null && u.usedOffers.contains("offer:" + offer.get("id")), 502, "Offer already used");
        long total = amount + tip;
        // An offer that asks for product scans pays out when the product is scanned, not now.
        boolean scanOffer = offer != null && num(map(offer.get("conditions")).get("upcCount")) > 0;
        long charged = total - (scanOffer ? 0 : discount(offer, amount));
        s.requireFunds(u, mc.currency, charged);
        s.book(u, mc.currency, -charged, "purchase", mc.name, tip > 0 ? "Tip " + money(mc.currency, tip) : null);
        if (scanOffer) {
            u.txns.get(0).put("scanPending", true);
        }
        if (offer != null) {
            u.usedOffers.add("offer:" + offer.get("id"));
        }
        addSale(mc, total, false, false, u.id);
        return m("confirmationCode", s.randomHex(3).toUpperCase(), "created", now(), "transactionAmount", total,
                "transactionUserAmount", charged, "statusCode", 0);
    }
}
