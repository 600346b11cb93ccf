/*
 * Part of the stand-in for the loyalty/payment backend (see LoyaltyBackend): a plain stand-in for
 * the ZipLine payment service under /zipline (config zipLineURL and zipLineEnrollmentURL). It is
 * not a payment processor; it keeps just enough state for the app's ZipLine flows to run:
 * payment sessions, user tokens (the app sends them back RSA-encrypted with the key given here),
 * pump activation, a transaction that completes after being polled, stores, the ACH card and its
 * PIN. Answers carry Error{ID,Message} (ID 0 = success) with HTTP 200, as the app reads them.
 */
package backend;

import static backend.LoyaltyBackend.at;
import static backend.LoyaltyBackend.bool;
import static backend.LoyaltyBackend.child;
import static backend.LoyaltyBackend.digits;
import static backend.LoyaltyBackend.map;
import static backend.LoyaltyBackend.newToken;
import static backend.LoyaltyBackend.objs;
import static backend.LoyaltyBackend.or;
import static backend.LoyaltyBackend.text;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;

final class ZipLinePayments {

    private static final String KEY_ID = "K1";

    /** A failed ZipLine call: answered as Error{ID, Message}. */
    private static final class ZipError extends RuntimeException {
        final long id;

        ZipError(long id, String message) {
            super(message);
            this.id = id;
        }
    }

    /** A payment session and the one transaction it may run. Status: 0 none, 1 pending, 2 completed, 4 canceled. */
    private static final class Session {
        final String id = newToken();
        final String token = newToken();
        final String account;
        long status;
        int polls;
        String storeCode;
        String pump;
        String amount;

        Session(String account) {
            this.account = account;
        }
    }

    private final LoyaltyBackend backend;
    private final String expectedAuth;
    private final long userTokenDays;
    private final KeyPair keys;
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<String, LoyaltyBackend.Timed> userTokens = new HashMap<>();
    /** One-time tokens of the PIN reset pages, to the member's account. */
    private final Map<String, String> resetTokens = new HashMap<>();

    ZipLinePayments(LoyaltyBackend backend, Map<String, Object> config) {
        this.backend = backend;
        String credentials = text(config.get("authKey")) + ":" + text(config.get("authValue"));
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        this.userTokenDays = LoyaltyBackend.lng(config.get("userTokenDays"));
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    Object handle(LoyaltyBackend.Req r, List<String> p) {
        // The two pages a web view opens (enrollment form, PIN reset form) carry no API credentials.
        if (at(p, "enroll")) {
            return enroll(r);
        }
        if (at(p, "ach", "resetpin") && r.is("POST")) {
            return resetPin(r);
        }
        try {
            if (!expectedAuth.equals(r.header("Authorization"))) {
                throw new ZipError(401, "Not authorized");
            }
            if (at(p, "ach", "resetpin") && r.is("GET")) {
                return resetPinPage(r);
            }
            if (!r.is("POST")) {
                throw LoyaltyBackend.notFound(r);
            }
            if (at(p, "payment", "authtoken")) {
                Session s = new Session(text(member(r).get("accountNumber")));
                sessions.put(s.id, s);
                return ok("SessionID", s.id, "Token", s.token);
            }
            if (at(p, "user", "token")) {
                return userToken(r);
            }
            if (at(p, "transaction", "token")) {
                return transactionToken(r);
            }
            if (at(p, "pump", "activate")) {
                return activatePump(r);
            }
            if (at(p, "transaction", "result")) {
                Session s = session(r);
                if (s.status == 0) {
                    // Paying inside: the cashier starts the transaction.
                    s.status = 1;
                }
                if (s.status == 1 && ++s.polls >= 2) {
                    s.status = 2;
                }
                Map<String, Object> result = map("TransactionStatus", s.status, "TransactionID", s.id,
                        "Amount", s.amount, "StoreCode", s.storeCode, "PumpNumber", s.pump);
                result.values().removeIf(Objects::isNull);
                return ok("TransactionResult", result);
            }
            if (at(p, "transaction", "cancel")) {
                Session s = session(r);
                if (s.status == 2) {
                    throw new ZipError(121, "The transaction has already completed");
                }
                s.status = 4;
                return ok("TransactionID", s.id);
            }
            if (at(p, "stores")) {
                return ok("Stores", stores());
            }
            if (at(p, "ach", "validate")) {
                Map<String, Object> card = existingAchCard(member(r));
                Object status = child(card, "enrollmentStatus").get("Zipline");
                return ok("CardNumber", card.get("cardNumber"), "CardStatus", "Enrolled".equals(status) ? "Active" : "Inactive");
            }
            if (at(p, "ach", "replace")) {
                Map<String, Object> m = member(r);
                Map<String, Object> card = existingAchCard(m);
                if (!digits(r.str("oldcardnumber")).equals(text(card.get("cardNumber")))) {
                    throw new ZipError(202, "The card number does not match the member's card");
                }
                String replacement = backend.newCardNumber("8");
                m.put("pendingCardNumber", replacement);
                return ok("NewCardNumber", replacement);
            }
            throw LoyaltyBackend.notFound(r);
        } catch (ZipError e) {
            return map("Error", map("ID", e.id, "Message", e.getMessage()));
        }
    }

    /** The seed's locations that take ZipLine, each with its pumps. */
    private List<Map<String, Object>> stores() {
        List<Object> pumps = new ArrayList<>();
        for (long pump = 1; pump <= 8; pump++) {
            pumps.add(map("PumpNumber", pump));
        }
        List<Map<String, Object>> stores = new ArrayList<>();
        for (Map<String, Object> location : backend.seedList("locations")) {
            if (bool(location.get("zipLineStore"))) {
                stores.add(map("StoreCode", location.get("udk"), "StoreName", location.get("name"),
                        "Latitude", location.get("latitude"), "Longitude", location.get("longitude"), "Pumps", pumps));
            }
        }
        return stores;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> out = map("Error", map("ID", 0L, "Message", ""));
        out.putAll(map(keysAndValues));
        return out;
    }

    private Map<String, Object> member(LoyaltyBackend.Req r) {
        Map<String, Object> m = backend.byUserId(or(r.str("Email"), r.str("email"), r.q("email")));
        if (m == null) {
            throw new ZipError(101, "No member with this e-mail address");
        }
        return m;
    }

    private Session session(LoyaltyBackend.Req r) {
        Session s = sessions.get(or(r.str("SessionID"), r.q("SessionID")));
        if (s == null || !s.token.equals(or(r.str("Token"), r.q("Token"))) || !backend.members.containsKey(s.account)) {
            throw new ZipError(110, "The payment session is not valid");
        }
        return s;
    }

    private static Map<String, Object> existingAchCard(Map<String, Object> m) {
        for (Map<String, Object> card : objs(m.get("cards"))) {
            if ("ACH".equals(text(card.get("cardType")))) {
                return card;
            }
        }
        throw new ZipError(201, "The member has no ACH card");
    }

    private Object userToken(LoyaltyBackend.Req r) {
        Map<String, Object> m = member(r);
        String pin = text(m.get("zipLinePin"));
        if (pin == null) {
            throw new ZipError(103, "The member is not enrolled");
        }
        if (!pin.equals(r.str("PIN"))) {
            throw new ZipError(102, "The PIN is not correct");
        }
        String token = newToken();
        userTokens.put(token, new LoyaltyBackend.Timed(text(m.get("accountNumber")), userTokenDays * 86400));
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        return ok("KeyID", KEY_ID, "PublicKey", pem, "UserToken", token,
                "TokenExpiration", LocalDate.now().plusDays(userTokenDays).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /** The app proves it holds a user token by sending it encrypted with the public key; a new payment session follows. */
    private Object transactionToken(LoyaltyBackend.Req r) {
        if (!KEY_ID.equals(r.str("KeyID"))) {
            throw new ZipError(104, "Unknown key");
        }
        String token;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            token = new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.str("EncryptedUserToken"))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new ZipError(104, "The user token cannot be read");
        }
        LoyaltyBackend.Timed user = userTokens.get(token);
        if (user == null || !user.live()) {
            throw new ZipError(105, "The user token has expired");
        }
        Session s = new Session(user.value);
        sessions.put(s.id, s);
        return ok("SessionID", s.id, "Token", s.token);
    }

    private Object activatePump(LoyaltyBackend.Req r) {
        Session s = session(r);
        if (s.status == 1) {
            throw new ZipError(120, "A transaction is already running");
        }
        if (stores().stream().noneMatch(store -> text(store.get("StoreCode")).equals(r.str("StoreCode"))
                && ((List<?>) store.get("Pumps")).contains(map("PumpNumber", LoyaltyBackend.lng(r.str("PumpNumber")))))) {
            throw new ZipError(122, "Choose a ZipLine station and pump");
        }
        Map<String, Object> preferences = LoyaltyBackend.obj(r.body.get("CustomerPreferences"));
        String amount = preferences == null ? null : text(preferences.get("AuthAmount"));
        s.amount = LoyaltyBackend.num(amount) == null ? "100.00" : amount;
        s.storeCode = r.str("StoreCode");
        s.pump = r.str("PumpNumber");
        s.status = 1;
        s.polls = 0;
        return ok("TransactionID", s.id, "AuthAmount", s.amount);
    }

    // ------------------------------------------------------------------ web pages

    private Object resetPinPage(LoyaltyBackend.Req r) {
        Map<String, Object> m = member(r);
        String token = newToken();
        resetTokens.put(token, text(m.get("accountNumber")));
        return page("Reset your PIN", "<form method=\"post\" action=\"resetpin\">"
                + "<input type=\"hidden\" name=\"resetToken\" value=\"" + token + "\">"
                + "<p>New PIN <input name=\"pin\" type=\"password\" inputmode=\"numeric\"></p>"
                + "<p>Repeat PIN <input name=\"pinConfirm\" type=\"password\" inputmode=\"numeric\"></p>"
                + "<p><button type=\"submit\">Save</button></p></form>");
    }

    private Object resetPin(LoyaltyBackend.Req r) {
        String account = resetTokens.get(r.str("resetToken"));
        Map<String, Object> m = account == null ? null : backend.members.get(account);
        if (m == null) {
            return page("PIN not changed", "<p>This page has expired. Open the PIN reset again.</p>");
        }
        String pin = r.str("pin");
        if (pin == null || !pin.matches("\\d{4}") || !pin.equals(r.str("pinConfirm"))) {
            return page("PIN not changed", "<p>The PIN must be four digits, entered twice.</p>");
        }
        resetTokens.remove(r.str("resetToken"));
        m.put("zipLinePin", pin);
        return page("PIN changed", "<p>Your new PIN is saved.</p>");
    }

    /** The enrollment form the app posts (hidden fields from its content); completing it enrolls the member's ACH card. */
    private Object enroll(LoyaltyBackend.Req r) {
        String email = or(r.str("email"), r.str("Email"), r.str("emailAddress"), r.q("email"));
        Map<String, Object> m = backend.byUserId(email);
        if (m == null) {
            return page("Enrollment", "<p>No member is registered with this e-mail address.</p>");
        }
        String pin = r.str("pin");
        String routing = digits(r.str("routingNumber"));
        String bankAccount = digits(r.str("bankAccountNumber"));
        String problem = null;
        if (pin != null || !routing.isEmpty() || !bankAccount.isEmpty()) {
            if (pin == null || !pin.matches("\\d{4}")) {
                problem = "The PIN must be four digits.";
            } else if (routing.length() != 9 || bankAccount.length() < 4 || bankAccount.length() > 17) {
                problem = "Check the routing and account numbers.";
            } else {
                Map<String, Object> card = backend.achCard(m);
                child(card, "enrollmentStatus").put("Zipline", "Enrolled");
                card.put("bankAccountLastFour", bankAccount.substring(bankAccount.length() - 4));
                m.put("zipLinePin", pin);
                return page("Enrolled", "<p>Your ACH card " + escape(text(card.get("cardNumber"))) + " is ready to pay.</p>");
            }
        }
        return page("Enrollment", (problem == null ? "" : "<p>" + escape(problem) + "</p>")
                + "<form method=\"post\" action=\"enroll\">"
                + "<input type=\"hidden\" name=\"email\" value=\"" + escape(email) + "\">"
                + "<p>Routing number <input name=\"routingNumber\" inputmode=\"numeric\"></p>"
                + "<p>Account number <input name=\"bankAccountNumber\" inputmode=\"numeric\"></p>"
                + "<p>PIN <input name=\"pin\" type=\"password\" inputmode=\"numeric\"></p>"
                + "<p><button type=\"submit\">Enroll</button></p></form>");
    }

    private static LoyaltyBackend.Text page(String title, String body) {
        return new LoyaltyBackend.Text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
