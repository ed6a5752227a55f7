/*
 * Part of the stand-in for the app's server (see StubServer): accounts, tokens, phone and
 * two-factor codes, wallets, cards and funding, coupons and offers, messages, tracking, and the
 * small web pages that the links it hands out lead to.
 */
package com.calvanor.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts extends Base {

    private final StubServer s;

    Accounts(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("GET", "v1/config/public", r -> new LinkedHashMap<>(s.publicConfig));
        s.route("GET", "default/StatusCheck", r -> s.outageMsg != null ? m("outageMsg", s.outageMsg) : m("status", "up"));
        s.route("POST", "v1/auth/apple/token", this::appleToken);
        s.route("POST", "v1/auth/signup", r -> signIn(r, true));
        s.route("POST", "v1/auth/login", r -> signIn(r, false));
        s.route("POST", "v1/auth/refresh", this::refresh);
        s.route("POST", "v1/auth/phone/signup", r -> phoneStart(r, true));
        s.route("POST", "v1/auth/phone/login", r -> phoneStart(r, false));
        s.route("POST", "v1/auth/phone/verified", this::phoneVerified);
        s.route("GET", "v1/auth/phone/confirm", this::phoneConfirmPage);
        s.route("POST", "v1/auth/2fa", this::twoFactor);
        s.route("POST", "v1/auth/password/reset", this::resetPassword);
        s.route("GET", "v1/auth/password/new", this::newPasswordPage);
        s.route("POST", "v1/user/password", this::changePassword);
        s.route("GET", "v1/user", r -> userJson(r.user(), s.tokens.get(r.token)));
        s.route("PUT", "v1/user", this::updateUser);
        s.route("POST", "v1/user/activate", r -> ok(() -> r.user().deactivated = false));
        s.route("POST", "v1/user/deactivate", this::deactivate);
        s.route("POST", "v1/user/push", this::pushId);
        s.route("POST", "v1/user/hvc", this::setupHvc);
        s.route("GET", "v1/user/arc/setup", this::arcSetupUrl);
        s.route("POST", "v1/user/arc/check", this::arcCheck);
        s.route("GET", "arc/setup/{}", this::arcPage);

        s.route("POST", "v1/user/funding/bank", this::addBank);
        s.route("POST", "v1/user/funding/cards", r -> saveCard(r, true));
        s.route("PUT", "v1/user/funding/cards", r -> saveCard(r, false));
        s.route("POST", "v1/user/funding/cards/delete", this::deleteCard);
        s.route("PUT", "v1/user/autoreload", this::autoReload);
        s.route("POST", "v1/user/fund/stored", this::fundStored);
        s.route("POST", "v1/user/fund/token", this::fundToken);
        s.route("POST", "v1/user/fund/masterpass", this::lightBox);
        s.route("GET", "masterpass/lightbox/{}", this::lightBoxPage);
        s.route("GET", "manage/oneui/index.html", r -> Raw.html("Add funds", "Choose an amount and a card for your wallet."));
        s.route("POST", "v1/offers/claim", this::claimCode);
        s.route("POST", "v1/offers/upc", this::redeemUpc);
        s.route("GET", "v1/user/transactions", this::transactions);

        s.route("GET", "v1/user/messages", r -> m("messages", messages(r.user(), false, num(r.query.get("offset")))));
        s.route("GET", "v1/user/alerts", r -> m("alerts", messages(r.user(), true, num(r.query.get("offset")))));
        s.route("PUT", "v1/user/messages/{}", this::messageStatus);
        s.route("POST", "v1/events", r -> ok(() -> s.events.addAll(list(r.body.get("events")))));
        s.route("POST", "v1/errors", r -> ok(() -> s.events.add(r.body)));
        s.route("GET", "v1/local-content", r -> m("localContents", new ArrayList<>(s.localContent)));
        s.route("GET", "content/{}", this::contentPage);
        s.route("POST", "v1/integrity/nonce", this::nonce);
        s.route("POST", "v1/integrity/verify", this::verifyNonce);
        s.route("POST", "v1/launch-url", this::launchUrl);
        s.route("GET", "launch/{}", this::launchPage);
    }

    private static Map<String, Object> ok(Runnable action) {
        action.run();
        return m("statusCode", 0);
    }

    Map<String, Object> userJson(User u, Token t) {
        Map<String, Object> roles = new LinkedHashMap<>();
        u.roles.forEach((opId, role) -> {
            Operator op = s.operators.get(opId);
            roles.put(opId, m("role", role, "company", op != null ? op.name : null, "currency", op != null ? op.currency : null));
        });
        List<Object> wallets = new ArrayList<>();
        u.balances.forEach((cur, balance) -> wallets.add(m("id", cur, "currency", cur, "balance", balance, "label", cur + " wallet",
                "supportedSources", listOf("credit_card", "google_pay", "masterpass"),
                "sources", cur.equals(u.defaultCurrency) ? new ArrayList<>(u.bankAccounts) : listOf())));
        long unread = u.messages.stream().filter(msg -> "UNREAD".equals(msg.status)).count();
        return m("id", u.id, "statusCode", 0,
                "authToken", t == null ? null : m("tokenString", t.value, "created", t.created, "expiry", t.expiry),
                "role", u.role, "email", u.email, "name", u.name, "phone", u.phone, "phone2fa", u.phone2fa, "is2FARequired", false,
                "operatorId", u.operatorId, "roles", roles, "tags", u.tags, "defaultCurrency", u.defaultCurrency, "wallets", wallets,
                "storedCards", cardsJson(u.cards), "masterPassCards", cardsJson(u.masterPassCards), "points", u.points,
                "unreadMessagesCount", unread, "funded", u.funded, "referralsEnabled", true, "arcVerified", u.arcVerified,
                "verified", u.verified, "deactivated", u.deactivated, "playEnabled", u.playEnabled, "localContentEnabled", true,
                "experiences", u.playEnabled ? new ArrayList<>(s.localContent) : listOf(),
                "enableExperienceL", u.enableExperienceL, "experienceLEnabledAt", u.experienceLEnabledAt, "supportCode", u.supportCode);
    }

    private static Map<String, Object> cardsJson(Map<String, Map<String, Object>> cards) {
        Map<String, Object> out = new LinkedHashMap<>();
        cards.forEach((cur, card) -> out.put(cur, m("cardType", card.get("cardType"), "lastFour", card.get("lastFour"),
                "processor", card.get("processor"), "source", card.get("source"), "askForZip", card.get("askForZip"),
                "autoReloadConfig", card.get("autoReloadConfig"))));
        return out;
    }

    /** A signed-in user: with two-factor on, only a partial user and a code sent to the 2FA phone. */
    private Map<String, Object> signedIn(User u) {
        if (!empty(u.phone2fa)) {
            s.send(u.phone2fa, s.digits(6));
            return m("id", u.id, "statusCode", 0, "email", u.email, "is2FARequired", true,
                    "phone2fa", "***" + u.phone2fa.substring(Math.max(0, u.phone2fa.length() - 4)));
        }
        return userJson(u, s.issueToken(u));
    }

    // Sign-up and sign-in

    /** The code becomes an id token shaped as a JWT whose "sub" stands for the Apple account. */
    private Object appleToken(Req r) {
        String code = r.s("code");
        failIf(empty(code), 2, "Missing authorization code");
        // Apple keeps the same "sub" for a user across sign-ins. Here the "sub" is built from the
        // hash of the authorization code, so a different code gives a different "sub".
        String sub = "apple-" + Integer.toHexString(code.hashCode());
        java.util.Base64.Encoder url = java.util.Base64.getUrlEncoder().withoutPadding();
        // An id token from Apple is signed with Apple's key. This one declares alg "none" and ends
        // in random hex instead of a signature. It is recognised only through the links entry
        // stored next, not by checking any signature.
        String idToken = url.encodeToString("{\"alg\":\"none\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "."
                + url.encodeToString(("{\"sub\":\"" + sub + "\",\"iss\":\"stub\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "." + s.randomHex(16);
        s.links.put(idToken, new String[]{"apple", null, sub});
        return m("idToken", idToken, "statusCode", 0);
    }

    private Object signIn(Req r, boolean signup) {
        Map<String, Object> c = r.m("credentials");
        String type = str(c.get("authType")) == null ? "email" : str(c.get("authType")).toLowerCase();
        String login = str(c.get("email"));
        String secret = str(c.get("password"));
        if ("email".equals(type)) {
            failIf(empty(login) || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 2, "A valid email is needed");
            User u = s.userByEmail(login);
            if (signup) {
                taken(u, "An account with this email exists");
                failIf(secret == null || secret.length() < 6, 2, "The password must have at least 6 characters");
                u = s.newUser(login, null);
                s.setPassword(u, secret);
                u.name = str(c.get("name"));
                return signedIn(u);
            }
            if (u == null || !"email".equals(u.authType)) {
                throw u == null ? fail(105, "Email not registered") : new ApiError(100, "Sign in with " + u.authType, u.authType);
            }
            failIf(!s.checkPassword(u, secret), 101, "Incorrect password");
            return signedIn(u);
        }
        // Google and Facebook send the account's email, Apple the "sub" of the id token, which
        // this server made. The provider's own token can't be checked here.
        failIf(empty(secret), 101, "Missing provider token");
        String[] apple = s.links.get(secret);
        failIf("apple".equals(type) && (apple == null || !"apple".equals(apple[0])), 101, "Unknown Apple token");
        String key = "apple".equals(type) ? apple[2] : login;
        User u = s.users.values().stream().filter(x -> type.equals(x.authType) && key != null && key.equals(x.providerId)).findFirst().orElse(null);
        failIf(u == null && !signup, 105, "No account for this sign-in");
        if (u == null) {
            String email = login != null && login.contains("@") ? login : null;
            taken(email == null ? null : s.userByEmail(email), "An account with this email exists");
            u = s.newUser(email, null);
            u.authType = type;
            u.providerId = key;
            u.name = str(c.get("name"));
            u.verified = true;
        }
        return signedIn(u);
    }

    private Object refresh(Req r) {
        Token old = r.token == null ? null : s.tokens.get(r.token);
        failIf(old == null || old.revoked || old.expiry + 90L * 24 * 3600 < now(), 101, "Invalid token");
        old.revoked = true;
        User u = s.users.get(old.userId);
        return userJson(u, s.issueToken(u));
    }

    private static String phone(String raw) {
        String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        failIf(digits.length() < 10, 2, "INVALID_PHONE: a valid phone number is needed");
        return "+" + (digits.length() == 10 ? "1" + digits : digits);
    }

    /**
     * Sign-up: the app gets a verification id and polls; the SMS holds a link that confirms the
     * number. Sign-in of a known number: the SMS holds the app link with the verification id.
     */
    private Object phoneStart(Req r, boolean signup) {
        String phone = phone(r.s("phone"));
        User existing = s.userByPhone(phone);
        taken(signup ? existing : null, "This number is already registered");
        Verification v = new Verification();
        v.id = s.randomHex(12);
        v.phone = phone;
        v.kind = existing == null ? "signup" : "login";
        v.code = existing == null ? s.digits(6) : v.id;
        v.expiry = now() + 900;
        s.verifications.put(v.id, v);
        s.send(phone, v.code);
        return existing == null ? m("verificationId", v.id, "verified", false, "status", 0) : m("verified", false, "status", 0);
    }

    private Object phoneConfirmPage(Req r) {
        for (Verification v : s.verifications.values()) {
            if ("signup".equals(v.kind) && v.code.equals(r.query.get("code")) && v.expiry > now()) {
                v.confirmed = true;
                return Raw.html("Number confirmed", "Go back to the app to continue.");
            }
        }
        return Raw.html("Link expired", "Ask the app for a new code.");
    }

    private Object phoneVerified(Req r) {
        Verification v = s.verifications.get(r.s("verificationId"));
        String phone = phone(r.s("phone"));
        failIf(v == null || !v.phone.equals(phone) || v.expiry < now(), 2, "Unknown or expired verification");
        if ("signup".equals(v.kind) && !v.confirmed) {
            return m("verified", false, "status", 0);
        }
        s.verifications.remove(v.id);
        User u = s.userByPhone(phone);
        if (u == null) {
            u = s.newUser(null, phone);
            u.authType = "phone";
        }
        u.verified = true;
        return m("verified", true, "status", 0, "user", signedIn(u));
    }

    /** The app sends the user id (from the partial user) or the 2FA phone, and the code it got. */
    private Object twoFactor(Req r) {
        String who = r.s("phone");
        User u = s.users.containsKey(who) ? s.users.get(who)
                : s.users.values().stream().filter(x -> who != null && who.equals(x.phone2fa)).findFirst().orElse(null);
        failIf(u == null || empty(u.phone2fa), 105, "No two-factor sign-in pending");
        String code = s.lastCodes.get(u.phone2fa);
        failIf(code == null || !code.equals(r.s("code")), 2, "Invalid code");
        s.lastCodes.remove(u.phone2fa);
        return userJson(u, s.issueToken(u));
    }

    private Object resetPassword(Req r) {
        User u = s.userByEmail(r.s("email"));
        failIf(u == null || !"email".equals(u.authType), 105, "Email not registered");
        String code = s.randomHex(8);
        s.links.put(code, new String[]{"reset", u.id, null});
        s.send(u.email, code);
        return m("id", code, "statusCode", 0);
    }

    /** The link of the reset mail: sets the new password given with it. */
    private Object newPasswordPage(Req r) {
        String[] link = s.links.get(r.query.get("code"));
        String password = r.query.get("password");
        if (link == null || !"reset".equals(link[0]) || password == null || password.length() < 6) {
            return Raw.html("Password not changed", "The link is not valid, or the password is too short.");
        }
        s.links.remove(r.query.get("code"));
        User u = s.users.get(link[1]);
        s.setPassword(u, password);
        s.revokeTokens(u);
        return Raw.html("Password changed", "Sign in with your new password.");
    }

    private Object changePassword(Req r) {
        User u = r.user();
        failIf(u.email == null || !u.email.equalsIgnoreCase(r.s("email")), 105, "Email not registered");
        failIf(!s.checkPassword(u, r.s("oldPassword")), 101, "Incorrect password");
        String password = r.s("newPassword");
        failIf(password == null || password.length() < 6, 2, "The password must have at least 6 characters");
        s.setPassword(u, password);
        s.revokeTokens(u);
        return userJson(u, s.issueToken(u));
    }

    /** Takes only what the app's screens change: name, email, phone, currency and the experience flag. */
    private Object updateUser(Req r) {
        User u = r.user();
        Map<String, Object> b = r.body;
        if (b.get("name") != null) {
            u.name = str(b.get("name"));
        }
        String email = str(b.get("email"));
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            taken(s.userByEmail(email), "This email is used by another account");
            u.email = email;
        }
        if (b.get("phone") != null) {
            String phone = phone(str(b.get("phone")));
            User other = s.userByPhone(phone);
            taken(other != u ? other : null, "This number is already registered");
            u.phone = phone;
        }
        if (b.get("defaultCurrency") != null) {
            u.defaultCurrency = currency(str(b.get("defaultCurrency")));
            u.balances.putIfAbsent(u.defaultCurrency, 0L);
        }
        boolean experience = r.z("enableExperienceL");
        if (experience && !u.enableExperienceL) {
            u.experienceLEnabledAt = now();
        }
        u.enableExperienceL = experience;
        return userJson(u, s.tokens.get(r.token));
    }

    private Object deactivate(Req r) {
        User u = r.user();
        failIf(empty(r.s("reason")), 2, "A reason is needed");
        u.deactivated = true;
        u.deactivateReason = r.s("reason");
        return m("statusCode", 0);
    }

    private Object pushId(Req r) {
        User u = r.user();
        failIf(empty(r.s("pushId")), 2, "Missing push id");
        u.pushIds.remove(r.s("pushId"));
        u.pushIds.add(r.s("pushId"));
        return m("statusCode", 0);
    }

    /** An operator's HVC code tags the user for that operator. */
    private Object setupHvc(Req r) {
        User u = r.user();
        for (Operator op : s.operators.values()) {
            if (op.hvcCode != null && op.hvcCode.equals(r.s("code"))) {
                List<String> hvc = u.tags.computeIfAbsent("hvc", k -> new ArrayList<>());
                if (!hvc.contains(op.id)) {
                    hvc.add(op.id);
                }
                return userJson(u, s.tokens.get(r.token));
            }
        }
        throw fail(2, "Unknown code");
    }

    private Object arcSetupUrl(Req r) {
        User u = r.user();
        String id = s.randomHex(8);
        s.links.put(id, new String[]{"arc", u.id, "pending"});
        return m("id", id, "url", s.getUrl() + "/arc/setup/" + id, "statusCode", 0);
    }

    /** The age check page: opening it stands for passing the check. */
    private Object arcPage(Req r) {
        String[] link = s.links.get(r.p(0));
        if (link == null || !"arc".equals(link[0])) {
            return Raw.html("Unknown setup", "Start the age check again from the app.");
        }
        link[2] = "done";
        return Raw.html("Age check complete", "Go back to the app to continue.");
    }

    private Object arcCheck(Req r) {
        User u = r.user();
        String[] link = s.links.get(r.s("setupId"));
        failIf(link == null || !"arc".equals(link[0]) || !u.id.equals(link[1]), 1300, "Age check setup needed");
        failIf(!"done".equals(link[2]), 1302, "Age check not complete");
        u.arcVerified = true;
        return userJson(u, s.tokens.get(r.token));
    }

    // Wallet

    private void checkPin(User u, String pin) {
        failIf(u.pin == null || !u.pin.equals(pin), 101, "Incorrect PIN");
    }

    private Object addBank(Req r) {
        User u = r.user();
        String account = r.s("accountNumber");
        failIf(empty(account) || account.length() < 4 || empty(r.s("bankCode")), 2, "Account number and bank code are needed");
        String cur = currency(r.s("currency"));
        u.bankAccounts.add(m("type", "bank", "bankCode", r.s("bankCode"), "lastFour", account.substring(account.length() - 4), "currency", cur));
        u.balances.putIfAbsent(cur, 0L);
        return userJson(u, s.tokens.get(r.token));
    }

    /** Adds (or, for an update, changes the zip of) the card of a currency; the first card sets the PIN. */
    private Object saveCard(Req r, boolean add) {
        User u = r.user();
        Map<String, Object> card = r.m("card");
        String cur = currency(r.s("currency"));
        String pin = str(card.get("pin"));
        boolean masterPass = "masterpass".equalsIgnoreCase(str(card.get("source")));
        Map<String, Map<String, Object>> store = masterPass ? u.masterPassCards : u.cards;
        if (u.pin == null && add) {
            failIf(pin == null || !pin.matches("\\d{4}"), 2, "A 4-digit PIN is needed");
            u.pin = pin;
        }
        checkPin(u, pin);
        if (!add) {
            Map<String, Object> stored = store.get(cur);
            failIf(stored == null, 3, "No stored card");
            stored.put("zip", card.get("zip"));
            stored.put("askForZip", false);
            return userJson(u, s.tokens.get(r.token));
        }
        String lastFour = str(card.get("lastFour"));
        failIf(!masterPass && (lastFour == null || !lastFour.matches("\\d{4}")), 2, "Card number missing");
        Map<String, Object> stored = m("cardType", card.get("cardType") != null ? card.get("cardType") : "Card",
                "lastFour", lastFour != null ? lastFour : "0000", "processor", card.get("processor"), "source", card.get("source"),
                "zip", card.get("zip"), "askForZip", empty(str(card.get("zip"))));
        failIf(declined(stored), 205, "Card declined");
        store.put(cur, stored);
        u.balances.putIfAbsent(cur, 0L);
        return userJson(u, s.tokens.get(r.token));
    }

    private Object deleteCard(Req r) {
        User u = r.user();
        String cur = currency(r.s("currency"));
        boolean masterPass = "masterpass".equalsIgnoreCase(str(r.m("card").get("source")));
        failIf((masterPass ? u.masterPassCards : u.cards).remove(cur) == null, 3, "No such card");
        return m("statusCode", 0);
    }

    private Object autoReload(Req r) {
        User u = r.user();
        Map<String, Object> config = r.m("config");
        String cur = currency(r.s("currency"));
        Map<String, Object> card = u.cards.get(cur);
        failIf(card == null, 3, "Add a card first");
        long amount = num(config.get("reloadAmount"));
        if (amount != 0) {
            // Turning auto-reload off needs no PIN (the app sends none).
            checkPin(u, str(config.get("pin")));
        }
        long limit = num(config.get("reloadLimit"));
        failIf(amount < 0 || limit < 0, 2, "Invalid amounts");
        card.put("autoReloadConfig", amount == 0 ? null : m("reloadAmount", amount, "reloadLimit", limit));
        s.autoReload(u, cur);
        return userJson(u, s.tokens.get(r.token));
    }

    private static long amount(long amount) {
        failIf(amount <= 0 || amount > 50000, 2, "Invalid amount");
        return amount;
    }

    /** The app sends the PIN in "cvv" and the gateway ("masterpass" or the card source) in "sourceId". */
    private Object fundStored(Req r) {
        User u = r.user();
        String cur = currency(r.s("currency"));
        long amount = amount(r.l("amount"));
        Map<String, Object> card = ("masterpass".equalsIgnoreCase(r.s("sourceId")) ? u.masterPassCards : u.cards).get(cur);
        failIf(card == null, 3, "No stored card for " + cur);
        checkPin(u, r.s("cvv"));
        failIf(declined(card) || (Boolean.TRUE.equals(card.get("askForZip")) && empty(r.s("zip"))), 205, "Card declined");
        s.book(u, cur, amount, "funding", "Added funds", card.get("cardType") + " " + card.get("lastFour"));
        return userJson(u, s.tokens.get(r.token));
    }

    private Object fundToken(Req r) {
        User u = r.user();
        String cur = currency(r.s("currency"));
        long amount = amount(r.l("amount"));
        String token = r.s("token");
        failIf(empty(token), 2, "Missing payment token");
        failIf(token.contains("Declined") || token.contains("declined"), 205, "Card declined");
        s.book(u, cur, amount, "funding", "Added funds", r.s("description"));
        return userJson(u, s.tokens.get(r.token));
    }

    private Object lightBox(Req r) {
        User u = r.user();
        long amount = amount(r.l("amount"));
        String id = s.randomHex(8);
        s.links.put(id, new String[]{"lightbox", u.id, amount + "," + currency(r.s("currency")) + "," + r.s("callbackUrl")});
        return m("id", id, "url", s.getUrl() + "/masterpass/lightbox/" + id, "statusCode", 0);
    }

    /** The MasterPass lightbox: it hands back a card token through the callback url. */
    private Object lightBoxPage(Req r) {
        String[] link = s.links.get(r.p(0));
        if (link == null || !"lightbox".equals(link[0])) {
            return Raw.html("Session expired", "Start again from the app.");
        }
        String[] data = link[2].split(",", 3);
        String back = data[2] + (data[2].contains("?") ? "&" : "?") + "oauth_token=" + r.p(0) + "&checkout_resource_url=mp-" + r.p(0);
        return Raw.html("MasterPass", "Pay " + money(data[1], Long.parseLong(data[0])) + " with <a href=\"" + back + "\">your MasterPass card</a>.");
    }

    private Object claimCode(Req r) {
        User u = r.user();
        String code = r.s("code") == null ? "" : r.s("code").trim().toUpperCase();
        Coupon c = s.coupons.get(code);
        failIf(c == null || (c.expiresMillis > 0 && c.expiresMillis < System.currentTimeMillis()), 500, "Invalid code");
        failIf(u.usedOffers.contains("coupon:" + code) || c.usesLeft == 0, 502, "This code was already used");
        u.usedOffers.add("coupon:" + code);
        if (c.usesLeft > 0) {
            c.usesLeft--;
        }
        s.book(u, c.currency, c.amount, "funding", c.label, "Code " + code);
        return userJson(u, s.tokens.get(r.token));
    }

    /** The two callers put the UPC in either slot; the offer is found by UPC or offer id in both. */
    private Object redeemUpc(Req r) {
        User u = r.user();
        Map<String, Object> offer = null;
        for (Map<String, Object> o : s.upcOffers.values()) {
            for (String v : new String[]{r.s("upcCode"), r.s("transactionId")}) {
                if (v != null && (v.equals(o.get("upc")) || v.equals(o.get("offerId")))) {
                    offer = o;
                }
            }
        }
        failIf(offer == null, 501, "Unknown product");
        String key = "upc:" + offer.get("offerId");
        failIf(u.usedOffers.contains(key), 502, "This offer was already used");
        u.usedOffers.add(key);
        for (Map<String, Object> t : u.txns) {
            if (t.get("id").equals(r.s("transactionId"))) {
                t.remove("scanPending");
            }
        }
        s.book(u, str(offer.get("currency")), num(offer.get("amount")), "funding", str(offer.get("label")), "Product scan");
        return userJson(u, s.tokens.get(r.token));
    }

    private Object transactions(Req r) {
        User u = r.user();
        String wallet = r.query.get("walletId") == null ? u.defaultCurrency : r.query.get("walletId");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : u.txns) {
            if (wallet.equals(t.get("wallet"))) {
                out.add(t);
            }
        }
        return m("transactions", out, "statusCode", 0);
    }

    // Messages

    private List<Object> messages(User u, boolean alertsOnly, long offset) {
        List<Object> out = new ArrayList<>();
        for (Msg msg : reversed(u.messages)) {
            if (!"DELETE".equals(msg.status) && (!alertsOnly || (msg.alert && "UNREAD".equals(msg.status)))) {
                out.add(m("id", msg.id, "title", msg.title, "message", msg.text, "created", msg.created, "status", msg.status,
                        "alert", msg.alert, "alertHeading", msg.alert ? msg.title : null, "alertMessage", msg.alert ? msg.text : null));
            }
        }
        return page(out, offset, num(s.publicConfig.get("userMessagesPerPage")));
    }

    private Object messageStatus(Req r) {
        User u = r.user();
        String status = r.s("status");
        failIf(!"READ".equals(status) && !"UNREAD".equals(status) && !"DELETE".equals(status), 2, "Invalid status");
        for (Msg msg : u.messages) {
            if (msg.id.equals(r.p(0))) {
                msg.status = status;
                return m("statusCode", 0);
            }
        }
        throw fail(3, "No such message");
    }

    // Integrity nonce, launch urls

    private Object nonce(Req r) {
        String nonce = s.randomHex(16);
        s.nonces.put(nonce, r.s("payload"));
        return m("nonce", nonce);
    }

    private Object verifyNonce(Req r) {
        String nonce = r.s("payload");
        failIf(nonce == null || s.nonces.remove(nonce) == null, 2, "Unknown nonce");
        return m("nonce", nonce);
    }

    private Object launchUrl(Req r) {
        User u = r.user();
        String type = empty(r.s("launchType")) ? "home" : r.s("launchType");
        String token = s.randomHex(12);
        s.links.put(token, new String[]{"launch", u.id, type + "," + (r.s("operatorId") == null ? "" : r.s("operatorId"))});
        return m("url", s.getUrl() + "/launch/" + token, "token", token, "statusCode", 0);
    }

    /** A content page of the server's local content: its name and its card's text. */
    private Object contentPage(Req r) {
        for (Map<String, Object> content : s.localContent) {
            if (content.get("url").equals(s.getUrl() + "/content/" + r.p(0))) {
                return Raw.html((String) content.get("name"), (String) content.get("cardDesc"));
            }
        }
        throw new ApiError(404, "No such content", null);
    }

    /** A launched web page: it shows what it was launched for, with the user's balances. */
    private Object launchPage(Req r) {
        String[] link = s.links.get(r.p(0));
        User u = link == null || !"launch".equals(link[0]) ? null : s.users.get(link[1]);
        if (u == null) {
            return Raw.html("Session expired", "Open the page again from the app.");
        }
        StringBuilder balances = new StringBuilder();
        u.balances.forEach((cur, b) -> balances.append(cur).append(' ').append(money(cur, b)).append("<br>"));
        return Raw.html(link[2].split(",")[0].replace('_', ' '), balances.toString());
    }
}
