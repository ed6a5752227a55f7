/*
 * Part of the stand-in for the app's server (see StubServer): the demo data made at start.
 */
package com.calvanor.stubs.server;

import java.util.Map;

final class Seed extends Base {

    private Seed() {
    }

    static void load(StubServer s) {
        s.publicConfig.putAll(m(
                "features", m("userMessagesEnabled", true, "scanToPay", true, "autoReload", true),
                "bottomBarIcons", m(),
                "stripeKeys", m("USD", "pk_test_localstandin", "CAD", "pk_test_localstandin"),
                "bkproTimers", true,
                "keypadVersion", "3",
                "manageUrl", s.getUrl() + "/manage",
                "playTabVersion", "1",
                "scanTime", 6,
                "userMessagesPerPage", 20,
                "convenienceFee", 0,
                "convenienceFeeChargedBelow", 0,
                "maxQuickRefundAmount", 5.0,
                "supportCategories", listOf(
                        m("name", "Payments", "description", "Wallet, cards and refunds", "guestCategory", false,
                                "supportItems", listOf(m("id", "refund", "name", "I was charged but the machine did not start", "action", "contact"),
                                        m("id", "funds", "name", "Adding funds failed", "action", "contact"),
                                        m("id", "charges", "name", "A charge I don't recognise", "action", "show_purchases"))),
                        m("name", "Account", "description", "Sign-in and profile", "guestCategory", true,
                                "supportItems", listOf(m("id", "login", "name", "I can't sign in", "action", "contact"),
                                        m("id", "chat", "name", "Chat with us", "action", "chatbot")))),
                "creditDescriptionList", listOf(m("label", "Regular", "value", "regular", "noCredit", false, "categories", listOf("Laundry")),
                        m("label", "Free", "value", "free", "noCredit", true, "categories", listOf("Laundry", "Vending"))),
                "deviceCategories", listOf(m("label", "Laundry", "value", "Laundry"), m("label", "Vending", "value", "Vending"),
                        m("label", "Point of sale", "value", "POS")),
                "deviceSubCategories", m("Laundry", m("list", listOf(m("label", "Washer", "value", "Washer"), m("label", "Dryer", "value", "Dryer"))),
                        "Vending", m("list", listOf(m("label", "Snacks", "value", "Snacks"), m("label", "Drinks", "value", "Drinks")))),
                "deviceServiceLocations", listOf(m("label", "Laundry room", "value", "Laundry room"), m("label", "Lobby", "value", "Lobby"))));

        Operator op = new Operator();
        op.id = StubServer.DEMO_OPERATOR_ID;
        op.name = "Demo Laundry Co";
        op.hvcCode = "HVC-DEMO";
        for (String f : new String[]{"collections", "collectionsBagId", "hvc", "insights", "maintenance", "mobileDashboard", "remotePay", "scanToPay"}) {
            op.features.put(f, true);
        }
        op.profiles.add(m("id", "pp1", "profileName", "Washer standard", "pricing", m("cashPerPulse", 25,
                "creditOptions", listOf(creditOption("Normal wash", 150, 1800, true), creditOption("Heavy wash", 200, 2400, false)),
                "pulseOnTime", 50, "pulseOffTime", 50, "pulseInhibitThreshold", 0, "pulseMaxWidth", 100)));
        op.profiles.add(m("id", "pp2", "profileName", "Dryer standard", "pricing", m("cashPerPulse", 25,
                "creditOptions", listOf(creditOption("Dry 30 min", 125, 1800, true)),
                "pulseOnTime", 50, "pulseOffTime", 50, "pulseInhibitThreshold", 0, "pulseMaxWidth", 100)));
        s.operators.put(op.id, op);

        User operator = s.newUser(StubServer.OPERATOR_EMAIL, "+15550000001");
        s.setPassword(operator, StubServer.OPERATOR_PASSWORD);
        operator.name = "Olivia Operator";
        operator.role = "Owner";
        operator.operatorId = op.id;
        operator.roles.put(op.id, "Owner");
        operator.verified = true;

        User demo = s.newUser(StubServer.DEMO_EMAIL, "+15550000002");
        s.setPassword(demo, StubServer.DEMO_PASSWORD);
        demo.name = "Dana Demo";
        demo.verified = true;
        demo.pin = StubServer.DEMO_PIN;
        demo.playEnabled = true;
        demo.cards.put("USD", m("cardType", "Visa", "lastFour", "4242", "processor", "stripe", "source", "credit_card", "askForZip", false));
        s.book(demo, "USD", 1000, "funding", "Added funds", "Visa 4242");

        s.addMachine(22001234L, "Washer 1", 150);
        Machine washer = s.machines.get(22001234L);
        washer.creditOptions.clear();
        for (Map<String, Object> option : creditOptionsOf(op.profiles.get(0))) {
            washer.creditOptions.add(new java.util.LinkedHashMap<>(option));
        }
        washer.pin = "1111";
        washer.scanToPayCodes.add("10001");
        washer.offers.add(m("id", "of1", "label", "50\u00a2 off your next wash", "blurb", "New here? Your next wash is 50\u00a2 less.",
                "offerAmount", 50, "currency", "USD", "created", now(), "preAuth", false, "askForComment", false, "conditions", m("upcCount", 0)));
        washer.offers.add(m("id", "of4", "label", "$1 off with an attendant's ticket", "blurb", "Give the ticket number the attendant wrote.",
                "offerAmount", 100, "currency", "USD", "created", now(), "preAuth", false, "askForComment", true, "conditions", m("upcCount", 0)));
        s.addMachine(22001235L, "Dryer 1", 125);
        Machine dryer = s.machines.get(22001235L);
        dryer.subCategory = "Dryer";
        dryer.pin = "2222";
        dryer.scanToPayCodes.add("SPID-DRYER-1");
        dryer.assignedVersion = 6;
        s.addMachine(22001236L, "Snack machine", 100);
        Machine snacks = s.machines.get(22001236L);
        snacks.category = "Vending";
        snacks.subCategory = "Snacks";
        snacks.serviceLocation = "Lobby";
        snacks.showTimer = false;
        snacks.pin = "3333";
        s.addMachine(22001240L, "Drill 20V", 0);
        Machine drill = s.machines.get(22001240L);
        drill.category = "Power Tools";
        drill.subCategory = "Driver";
        drill.serviceLocation = "Tool shelf";
        drill.showTimer = false;
        drill.creditOptions.clear();
        drill.creditOptions.add(m("shortDescription", "unlock", "description", "Rent the tool", "price", 500, "pulseCount", 1,
                "credit", 500, "cycleTime", 0, "isDefault", true));
        drill.creditOptions.add(m("shortDescription", "lock", "description", "Return the tool", "price", 0, "pulseCount", 1,
                "credit", 0, "cycleTime", 0, "isDefault", false));
        s.addMachine(40000001L, "Lobby caf\u00e9", 0);
        Machine cafe = s.machines.get(40000001L);
        cafe.virtual = true;
        cafe.category = "POS";
        cafe.subCategory = "Cafe";
        cafe.showTimer = false;
        cafe.creditOptions.clear();
        cafe.scanToPayCodes.add("SPID-CAFE-1");
        cafe.offers.add(m("id", "of2", "label", "$1 off your order", "blurb", "A dollar off any order.", "offerAmount", 100,
                "currency", "USD", "created", now(), "preAuth", false, "askForComment", false, "conditions", m("upcCount", 0)));
        cafe.offers.add(m("id", "of3", "label", "50\u00a2 back on a snack bar", "blurb", "Scan the bar's barcode after paying.", "offerAmount", 50,
                "currency", "USD", "created", now(), "preAuth", false, "askForComment", false, "conditions", m("upcCount", 1)));
        s.addMachine(40000002L, "Wine bar", 0);
        Machine bar = s.machines.get(40000002L);
        bar.virtual = true;
        bar.category = "POS";
        bar.subCategory = "Bar";
        bar.showTimer = false;
        bar.arc = true;
        bar.creditOptions.clear();
        bar.scanToPayCodes.add("SPID-BAR-1");

        // A pulse machine no operator has claimed yet (the registration wizard claims it).
        Machine unclaimed = new Machine(22001237L, "New machine");
        unclaimed.pin = "4444";
        unclaimed.pulse.put("pulseBasedDevice", true);
        s.machines.put(unclaimed.id, unclaimed);

        s.addCoupon("WELCOME5", "USD", 500, "Welcome credit", -1);
        s.upcOffers.put("012345678905", m("offerId", "upc1", "upc", "012345678905", "amount", 50, "currency", "USD", "label", "Snack bar reward"));

        User twoFactor = s.newUser(StubServer.TWO_FACTOR_EMAIL, null);
        s.setPassword(twoFactor, StubServer.DEMO_PASSWORD);
        twoFactor.name = "Tom Twofactor";
        twoFactor.phone2fa = "+15550000003";
        twoFactor.verified = true;

        s.firmwareImage(5);
        s.firmwareImage(6);

        s.localContent.add(m("id", "lc1", "name", "Laundry tips", "campaign", "tips", "url", s.getUrl() + "/content/tips",
                "cardTitle", "Laundry tips", "cardDesc", "Save energy with cold washes", "showBB", false, "canHide", true));
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Map<String, Object>> creditOptionsOf(Map<String, Object> profile) {
        return (java.util.List<Map<String, Object>>) (Object) list(map(profile.get("pricing")).get("creditOptions"));
    }
}
