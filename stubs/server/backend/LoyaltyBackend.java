/*
 * Stand-in for the loyalty/payment backend that the app talks to: the token service (config
 * authURL), the member API (apiURL), the card services (serviceURL), the program services
 * (programURL), the payment card configuration (cardURL), the project content (contentURL) and,
 * through ZipLinePayments, the ZipLine payment service. It is not the real backend: one small
 * HTTP server on 127.0.0.1, state in memory only (nothing persists, no TLS), started from the
 * seed data in stubs/server/seed.json. It does the work the app relies on: tokens are issued and
 * checked, members sign up and log in, points are earned and redeemed, cards link and unlink,
 * transactions are recorded. Error answers follow the API: {"errors":[{"errorCode",
 * "errorMessage"}]} with HTTP 200, code 105 for an expired token, 1070 for an ended session.
 *
 * Paths: /oauth/token, /api/..., /service/..., /program/..., /card/..., /content/...,
 * /zipline/... (see config.xml, which points the app's base URLs here), and the image CDN's
 * /images/... (ImageFiles).
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LoyaltyBackend {

    static final String SUCCESS = "SUCCESS";
    static final int DEFAULT_PORT = 8089;
    static final SecureRandom RANDOM = new SecureRandom();

    /** An error answer, {"errors":[{"errorCode","errorMessage"}]}, sent with HTTP 200 unless status says otherwise. */
    static final class Fail extends RuntimeException {
        final String code;
        final int status;

        Fail(String code, String message) {
            this(code, message, 200);
        }

        Fail(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    /** A non-JSON answer (an HTML page or plain text). */
    record Text(String contentType, String body) {
    }

    /** A value that runs out: a token's account, a security code. */
    static final class Timed {
        final String value;
        long expiresAt;

        Timed(String value, long lifetimeSeconds) {
            this.value = value;
            this.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        }

        boolean live() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    /** One request: method, decoded path segments, query, headers and the body's fields (JSON or form). */
    static final class Req {
        final String method;
        final List<String> path;
        final Map<String, String> query;
        final Headers headers;
        final Map<String, Object> body;

        Req(String method, List<String> path, Map<String, String> query, Headers headers, Map<String, Object> body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String str(String key) {
            return text(body.get(key));
        }

        String q(String key) {
            return query.get(key);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        boolean is(String m) {
            return method.equals(m);
        }
    }

    private final Map<String, Object> seed;
    /** Members by account number. */
    final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
    private final Map<String, Timed> apiTokens = new HashMap<>();
    private final Map<String, Timed> memberTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** sessionId -> {sessionToken, account}, from a login or sign-up. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Timed> securityCodes = new HashMap<>();
    private final Map<String, Timed> txnTokens = new HashMap<>();
    private final Map<String, Long> locationClicks = new HashMap<>();
    private final ZipLinePayments zipLine;
    private final BranchLinks branch = new BranchLinks();
    private final Path contentFile;
    private long sequence = 5000;
    private long nextAccount;
    private final HttpServer server;
    private final ExecutorService executor;

    private LoyaltyBackend(int port, Path seedFile, Path contentFile) throws IOException {
        this.seed = obj(Json.parse(Files.readString(seedFile, StandardCharsets.UTF_8)));
        long maxAccount = 100000000L;
        for (Map<String, Object> m : objs(seed.get("members"))) {
            members.put(text(m.get("accountNumber")), m);
            maxAccount = Math.max(maxAccount, lng(m.get("accountNumber")));
        }
        this.nextAccount = maxAccount + 1;
        this.contentFile = contentFile;
        this.zipLine = new ZipLinePayments(this, obj(seed.get("zipLine")));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.createContext(ImageFiles.PATH, new ImageFiles(Paths.get(System.getProperty("backend.images", "stubs/server/images")))::handle);
    }

    /** Starts on 127.0.0.1 with stubs/server/seed.json (or the "backend.seed" system property); port 0 picks a free one. */
    public static LoyaltyBackend start(int port) throws IOException {
        Path seedFile = Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json"));
        Path content = Paths.get(System.getProperty("backend.content", "src/main/assets/Default_Page.json"));
        LoyaltyBackend backend = new LoyaltyBackend(port, seedFile, content);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lets every API, member and ZipLine user token run out at once, as time would; refresh tokens and sessions stay valid. */
    public synchronized void expireTokens() {
        long past = System.currentTimeMillis() - 1;
        apiTokens.values().forEach(t -> t.expiresAt = past);
        memberTokens.values().forEach(t -> t.expiresAt = past);
        zipLine.userTokens.values().forEach(t -> t.expiresAt = past);
    }

    /** The live security code last sent to the member with this user ID, which a tester reads in place of the mail or text; null when there is none. */
    public synchronized String securityCode(String userId) {
        Map<String, Object> m = byUserId(userId);
        Timed code = m == null ? null : securityCodes.get(text(m.get("accountNumber")));
        return code != null && code.live() ? code.value : null;
    }

    /** The start command's entry: port from the first argument, 8089 by default. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LoyaltyBackend backend = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Stand-in backend listening on http://127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            Req request = read(exchange);
            Object result;
            synchronized (this) {
                result = route(request);
            }
            if (result instanceof Text text) {
                type = text.contentType();
                out = text.body();
            } else {
                out = Json.write(result);
            }
        } catch (Fail f) {
            status = f.status;
            out = Json.write(errors(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            out = Json.write(errors("500", "Stand-in failure: " + e));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static Req read(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        List<String> path = new ArrayList<>();
        for (String segment : uri.getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(decode(segment.replace("+", "%2B")));
            }
        }
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, Object> body;
        if (raw.startsWith("{")) {
            try {
                body = obj(Json.parse(raw));
            } catch (IllegalArgumentException e) {
                throw new Fail("400", "The body is not valid JSON");
            }
        } else {
            // The app sends form fields url-encoded, whatever Content-Type says.
            body = new LinkedHashMap<>(form(raw));
        }
        return new Req(exchange.getRequestMethod(), path, form(uri.getRawQuery()), exchange.getRequestHeaders(), body);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Object route(Req r) {
        List<String> p = r.path;
        String base = p.isEmpty() ? "" : p.get(0);
        List<String> rest = p.isEmpty() ? p : p.subList(1, p.size());
        switch (base) {
            case "oauth":
                if (at(rest, "token") && r.is("POST")) {
                    return token(r);
                }
                break;
            case "api":
                return api(r, rest);
            case "service":
                return service(r, rest);
            case "program":
                return program(r, rest);
            case "card":
                return card(r, rest);
            case "content":
                return content(r, rest);
            case "zipline":
                return zipLine.handle(r, rest);
            case "branch":
                return branch.handle(r, rest);
            default:
                break;
        }
        throw notFound(r);
    }

    static Fail notFound(Req r) {
        return new Fail("404", "No such endpoint: " + r.method + " /" + String.join("/", r.path), 404);
    }

    /** True when the path has the pattern's length and matches it, "*" matching any segment. */
    static boolean at(List<String> p, String... pattern) {
        if (p.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ tokens and auth

    private Object token(Req r) {
        String grant = r.str("grant_type");
        if ("client_credentials".equals(grant)) {
            return apiToken(null);
        }
        if ("password".equals(grant)) {
            String[] session = sessions.get(r.str("username"));
            if (session == null || !session[0].equals(r.str("password")) || !members.containsKey(session[1])) {
                throw new Fail("1070", "The member session is not valid");
            }
            return apiToken(session[1]);
        }
        if ("refresh_token".equals(grant)) {
            String refresh = r.str("refresh_token");
            String account = refresh == null ? null : refreshTokens.get(refresh);
            if (account == null || !members.containsKey(account)) {
                throw new Fail("1070", "The refresh token is not valid");
            }
            return memberToken(account, refresh);
        }
        throw new Fail("100", "Unsupported grant_type: " + grant);
    }

    private Map<String, Object> apiToken(String account) {
        String token = newToken();
        long seconds = tokenSeconds("apiSeconds", 3600);
        apiTokens.put(token, new Timed(account, seconds));
        return map("access_token", token, "token_type", "bearer", "expires_in", seconds);
    }

    private Map<String, Object> memberToken(String account, String refresh) {
        String token = newToken();
        long seconds = tokenSeconds("memberSeconds", 1800);
        memberTokens.put(token, new Timed(account, seconds));
        return map("memberAccessToken", token, "refreshToken", refresh, "expiresIn", seconds);
    }

    long tokenSeconds(String key, long fallback) {
        Map<String, Object> tokens = obj(seed.get("tokens"));
        return tokens != null && tokens.containsKey(key) ? lng(tokens.get(key)) : fallback;
    }

    /** A new member session: the profile with the session id and token and the member tokens. */
    private Map<String, Object> session(Map<String, Object> m) {
        String account = text(m.get("accountNumber"));
        String sessionId = newToken();
        String sessionToken = newToken();
        sessions.put(sessionId, new String[]{sessionToken, account});
        String refresh = newToken();
        refreshTokens.put(refresh, account);
        Map<String, Object> out = profile(m);
        out.putAll(memberToken(account, refresh));
        out.put("sessionId", sessionId);
        out.put("sessionToken", sessionToken);
        return out;
    }

    private static Timed check(Map<String, Timed> tokens, String value) {
        if (blank(value)) {
            throw new Fail("101", "The access token is missing");
        }
        Timed token = tokens.get(value);
        if (token == null || !token.live()) {
            throw new Fail("105", "The token is not valid or has expired");
        }
        return token;
    }

    /** apiAuthType: a live API token in the access_token header. */
    private Timed apiAuth(Req r) {
        return check(apiTokens, r.header("access_token"));
    }

    /** memberAuthType: a live member token in the memberAccessToken header, of the given account when one is named. */
    private Map<String, Object> memberAuth(Req r, String account) {
        Timed token = check(memberTokens, r.header("memberAccessToken"));
        Map<String, Object> m = members.get(token.value);
        if (m == null) {
            throw new Fail("1070", "The member account no longer exists");
        }
        if (account != null && !account.equals(token.value)) {
            throw new Fail("1001", "The token does not belong to account " + account);
        }
        return m;
    }

    /** combinedAuthType: both headers. */
    private Map<String, Object> combinedAuth(Req r, String account) {
        apiAuth(r);
        return memberAuth(r, account);
    }

    /** The member an API token acts for: the token's session account, which a named account must match. */
    private Map<String, Object> accountFor(Timed token, String account) {
        String acct = blank(account) ? token.value : account;
        if (token.value == null) {
            throw new Fail("1003", "A member session is required");
        }
        if (!token.value.equals(acct)) {
            throw new Fail("1001", "The token does not belong to account " + acct);
        }
        Map<String, Object> m = members.get(acct);
        if (m == null) {
            throw new Fail("1002", "Unknown account number " + acct);
        }
        return m;
    }

    // ------------------------------------------------------------------ member API (apiURL)

    private Object api(Req r, List<String> p) {
        String m = r.method;
        if (at(p, "login") && m.equals("POST")) {
            return login(r);
        }
        if (at(p, "settings") && m.equals("GET")) {
            return settings(r);
        }
        if (at(p, "categories") && m.equals("GET")) {
            apiAuth(r);
            return map("categories", Json.copy(seed.get("categories")), "responseCode", SUCCESS);
        }
        if (at(p, "offers") && m.equals("GET")) {
            apiAuth(r);
            return page("offers", offers(r, members.get(r.q("accountNumber")), false), r);
        }
        if (at(p, "offers", "*") && m.equals("GET")) {
            return offerDetails(r, p.get(1));
        }
        if (at(p, "retailer", "offers") && m.equals("GET")) {
            apiAuth(r);
            return page("offers", offers(r, members.get(r.q("accountNumber")), true), r);
        }
        if (at(p, "locations") && m.equals("GET")) {
            return locations(r);
        }
        if (at(p, "locations", "click") && m.equals("POST")) {
            return locationClick(r);
        }
        if (at(p, "promocodevalidation", "programid", "*", "promotionCode", "*") && m.equals("GET")) {
            apiAuth(r);
            return promoCheck(p.get(4), null);
        }
        if (p.isEmpty() || !p.get(0).equals("members")) {
            throw notFound(r);
        }
        if (at(p, "members") && m.equals("POST")) {
            return signUp(r);
        }
        if (at(p, "members", "mail", "*") && m.equals("GET")) {
            apiAuth(r);
            return lookup(p.get(2), true);
        }
        if (at(p, "members", "phone", "*") && m.equals("GET")) {
            apiAuth(r);
            return lookup(p.get(2), false);
        }
        if (at(p, "members", "password", "securitycode") && m.equals("POST")) {
            return securityCode(r);
        }
        if (at(p, "members", "password") && m.equals("PUT")) {
            return passwordChange(r);
        }
        if (at(p, "members", "security", "questions") && m.equals("GET")) {
            return securityQuestions(r);
        }
        if (at(p, "members", "security", "questions", "validate") && m.equals("POST")) {
            return validateAnswers(r);
        }
        if (at(p, "members", "attributes") && m.equals("POST")) {
            return updateAttributes(r);
        }
        if (at(p, "members", "cardlink") && m.equals("POST")) {
            Map<String, Object> member = accountFor(apiAuth(r), r.str("accountNumber"));
            return map("responseCode", SUCCESS, "card", cardView(linkLoyaltyCard(member, r.str("cardNumber"), r.str("retailerId"))));
        }
        if (at(p, "members", "cardunlink") && m.equals("POST")) {
            return unlinkLoyaltyCard(r);
        }
        if (at(p, "members", "*")) {
            String account = p.get(1);
            switch (m) {
                case "GET":
                    return profile(memberAuth(r, account));
                case "PUT":
                    return updateProfile(r, memberAuth(r, account));
                case "DELETE":
                    return deleteMember(memberAuth(r, account));
                default:
                    throw notFound(r);
            }
        }
        if (p.size() < 3) {
            throw notFound(r);
        }
        return memberApi(r, p.get(1), p.subList(2, p.size()));
    }

    /** members/{accountNumber}/... */
    private Object memberApi(Req r, String a, List<String> p) {
        String m = r.method;
        if (at(p, "verify") && m.equals("PUT")) {
            return verify(r, memberAuth(r, a));
        }
        if (at(p, "preferences") && m.equals("GET")) {
            return map("preferences", preferenceList(memberAuth(r, a)), "responseCode", SUCCESS);
        }
        if (at(p, "preferences", "*") && m.equals("POST")) {
            return setPreference(r, memberAuth(r, a), p.get(1));
        }
        if (at(p, "attributes") && m.equals("GET")) {
            return map("memberAttributes", Json.copy(list(memberAuth(r, a), "memberAttributes")), "responseCode", SUCCESS);
        }
        if (at(p, "balances") && m.equals("GET")) {
            return balances(memberAuth(r, a), false);
        }
        if (at(p, "balance", "details") && m.equals("GET")) {
            return balances(memberAuth(r, a), true);
        }
        if (at(p, "retailers", "*", "catalog") && m.equals("GET")) {
            return catalog(memberAuth(r, a), p.get(1));
        }
        if (at(p, "retailers", "*", "catalog", "rewards") && m.equals("GET")) {
            Map<String, Object> member = memberAuth(r, a);
            List<Object> rewards = new ArrayList<>();
            for (Map<String, Object> reward : objs(member.get("rewards"))) {
                if (p.get(1).equals(text(reward.get("udk")))) {
                    rewards.add(Json.copy(reward));
                }
            }
            return map("rewards", rewards, "responseCode", SUCCESS);
        }
        if (at(p, "retailers", "*", "cards") && m.equals("POST")) {
            Map<String, Object> member = memberAuth(r, a);
            List<Object> cards = new ArrayList<>();
            for (Map<String, Object> c : objs(member.get("cards"))) {
                if (p.get(1).equals(text(c.get("retailerId"))) && "loyalty".equals(text(c.get("cardType")))) {
                    cards.add(cardView(c));
                }
            }
            return map("retailerCards", cards, "responseCode", SUCCESS);
        }
        if (at(p, "convert") && m.equals("POST")) {
            return redeem(r, memberAuth(r, a));
        }
        if (at(p, "txnhistory") && m.equals("GET")) {
            List<Map<String, Object>> txns = Json.copy(objs(combinedAuth(r, a).get("transactions")));
            txns.sort(Comparator.comparing((Map<String, Object> t) -> text(t.get("transactionDate"))).reversed());
            return page("transactions", txns, r);
        }
        if (at(p, "txndetail", "*") && m.equals("GET")) {
            Map<String, Object> txn = find(objs(memberAuth(r, a).get("transactions")), "referenceId", p.get(1));
            if (txn == null) {
                throw new Fail("1060", "No transaction " + p.get(1));
            }
            Map<String, Object> out = Json.copy(txn);
            out.put("responseCode", SUCCESS);
            return out;
        }
        if (at(p, "rewardsInProgress") && m.equals("GET")) {
            return rewardsInProgress(r, combinedAuth(r, a));
        }
        if (at(p, "offerids", "*") && m.equals("POST")) {
            return optIn(r, memberAuth(r, a), p.get(1));
        }
        if (at(p, "personalprice") && m.equals("GET")) {
            return personalPrice(r, memberAuth(r, a));
        }
        if (at(p, "cards") && m.equals("GET")) {
            List<Object> cards = new ArrayList<>();
            for (Map<String, Object> c : objs(memberAuth(r, a).get("cards"))) {
                cards.add(cardView(c));
            }
            return map("retailerCards", cards, "responseCode", SUCCESS);
        }
        if (at(p, "sweepstakes") && m.equals("POST")) {
            return sweepstake(r, memberAuth(r, a));
        }
        if (at(p, "permissions") && m.equals("POST")) {
            Map<String, Object> member = memberAuth(r, a);
            child(member, "permissions").putAll(r.body);
            return map("responseCode", SUCCESS, "permissions", Json.copy(member.get("permissions")));
        }
        if (at(p, "checkin") && m.equals("POST")) {
            return checkIn(r, memberAuth(r, a));
        }
        if (at(p, "retailer", "rules")) {
            Map<String, Object> member = memberAuth(r, a);
            Map<String, Object> rules = child(member, "retailerRules");
            rules.putIfAbsent("defaultRetailerUdk", participantUdk());
            rules.putIfAbsent("autoRedeem", false);
            if (m.equals("POST")) {
                for (Map.Entry<String, Object> e : r.body.entrySet()) {
                    if (!rules.containsKey(e.getKey())) {
                        throw new Fail("1095", "Unknown retailer rule " + e.getKey());
                    }
                    rules.put(e.getKey(), e.getValue());
                }
            }
            return map("retailerRules", Json.copy(rules), "responseCode", SUCCESS);
        }
        if (at(p, "achcard") && m.equals("GET")) {
            return map("achCard", cardView(achCard(accountFor(apiAuth(r), a))), "responseCode", SUCCESS);
        }
        if (at(p, "zipline", "replacecard") && m.equals("PUT")) {
            return replaceZipLineCard(r, memberAuth(r, a));
        }
        throw notFound(r);
    }

    private Object login(Req r) {
        apiAuth(r);
        String userId = r.str("userId");
        String password = r.str("password");
        if (blank(userId) || blank(password)) {
            throw new Fail("1004", "User ID and password are required");
        }
        Map<String, Object> m = byUserId(userId);
        if (m == null || !password.equals(text(m.get("password")))) {
            throw new Fail("1005", "The user ID or password is not correct");
        }
        return session(m);
    }

    private Object signUp(Req r) {
        apiAuth(r);
        String userId = r.str("userId");
        String password = r.str("password");
        if (blank(userId) || !userId.contains("@")) {
            throw new Fail("1011", "A valid e-mail address is required");
        }
        checkPassword(password);
        if (byUserId(userId) != null) {
            throw new Fail("1010", "This e-mail address is already registered");
        }
        String account = String.valueOf(nextAccount++);
        Map<String, Object> m = map("accountNumber", account, "userId", userId.trim(), "password", password,
                "firstName", r.str("firstName"), "lastName", r.str("lastName"), "dateOfBirth", r.str("dateOfBirth"),
                "gender", r.str("gender"), "memberIdStatus", "ACT", "enrollDate", today());
        List<Object> phones = new ArrayList<>();
        if (!blank(r.str("primaryPhone"))) {
            phones.add(map("number", r.str("primaryPhone"), "type", or(r.str("primaryPhoneType"), "M"), "category", "P"));
        }
        m.put("phoneNumber", phones);
        List<Object> addresses = new ArrayList<>();
        if (!blank(r.str("zipCode"))) {
            addresses.add(map("type", "P", "zipCode", r.str("zipCode")));
        }
        m.put("address", addresses);
        String cardNumber = String.format("%016d", 6000000000100000L + sequence++);
        m.put("cardNumber", cardNumber);
        m.put("cards", listOf(map("cardId", newId("C"), "cardNumber", cardNumber, "retailerId", participantUdk(),
                "cardType", "loyalty", "linkedDate", today())));
        m.put("partnerAttributes", r.body.containsKey("partnerAttributes") ? Json.copy(r.body.get("partnerAttributes")) : new ArrayList<>());
        m.put("signUpTags", r.header("tags"));
        m.values().removeIf(Objects::isNull);
        members.put(account, m);
        return session(m);
    }

    private static final List<String> PROFILE_FIELDS = List.of("accountNumber", "userId", "firstName", "middleName",
            "lastName", "dateOfBirth", "gender", "phoneNumber", "address", "householdSize", "householdIncome",
            "memberIdStatus", "cardNumber", "enrollDate", "verified");

    private Map<String, Object> profile(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : PROFILE_FIELDS) {
            if (m.containsKey(key)) {
                out.put(key, Json.copy(m.get(key)));
            }
        }
        out.put("emailAddress", m.get("userId"));
        out.put("preferences", preferenceList(m));
        out.put("responseCode", SUCCESS);
        return out;
    }

    private Object updateProfile(Req r, Map<String, Object> m) {
        String userId = r.str("userId");
        if (!blank(userId) && !userId.equalsIgnoreCase(text(m.get("userId")))) {
            if (!userId.contains("@")) {
                throw new Fail("1011", "A valid e-mail address is required");
            }
            if (byUserId(userId) != null) {
                throw new Fail("1010", "This e-mail address is already registered");
            }
        }
        String status = r.str("memberIdStatus");
        if (status != null && !status.equals("ACT") && !status.equals("INACT")) {
            throw new Fail("1013", "memberIdStatus must be ACT or INACT");
        }
        for (String key : List.of("userId", "memberPin", "firstName", "middleName", "lastName", "dateOfBirth", "gender",
                "householdSize", "householdIncome", "memberIdStatus")) {
            if (r.body.containsKey(key)) {
                m.put(key, r.str(key));
            }
        }
        replaceByKey(list(m, "phoneNumber"), objs(r.body.get("phoneNumber")), "category");
        replaceByKey(list(m, "address"), objs(r.body.get("address")), "type");
        return profile(m);
    }

    /** Each given entry replaces the stored entries with the same value under key (a phone's category, an address type). */
    private static void replaceByKey(List<Object> stored, List<Map<String, Object>> given, String key) {
        for (Map<String, Object> entry : given) {
            String k = text(entry.get(key));
            stored.removeIf(old -> k != null && k.equals(text(obj(old).get(key))));
            stored.add(Json.copy(entry));
        }
    }

    private Object verify(Req r, Map<String, Object> m) {
        int compared = 0;
        for (String key : List.of("firstName", "middleName", "lastName", "dateOfBirth", "gender", "emailAddress")) {
            String given = r.str(key);
            if (blank(given)) {
                continue;
            }
            String stored = text(m.get(key.equals("emailAddress") ? "userId" : key));
            if (stored == null || !stored.trim().equalsIgnoreCase(given.trim())) {
                throw new Fail("1020", "The details do not match the member's record");
            }
            compared++;
        }
        if (compared == 0) {
            throw new Fail("1021", "No details to verify");
        }
        m.put("verified", true);
        return map("responseCode", SUCCESS, "verified", true);
    }

    private Object deleteMember(Map<String, Object> m) {
        String account = text(m.get("accountNumber"));
        members.remove(account);
        apiTokens.values().removeIf(t -> account.equals(t.value));
        memberTokens.values().removeIf(t -> account.equals(t.value));
        refreshTokens.values().removeIf(account::equals);
        sessions.values().removeIf(s -> account.equals(s[1]));
        return map("responseCode", SUCCESS, "accountNumber", account);
    }

    private Object lookup(String value, boolean email) {
        Map<String, Object> found = null;
        if (email) {
            found = byUserId(value);
        } else {
            String digits = digits(value);
            for (Map<String, Object> m : members.values()) {
                for (Map<String, Object> phone : objs(m.get("phoneNumber"))) {
                    if (!digits.isEmpty() && digits.equals(digits(text(phone.get("number"))))) {
                        found = m;
                    }
                }
            }
        }
        return map(email ? "userId" : "phone", value, "status", found != null ? "REGISTERED" : "NOT_REGISTERED");
    }

    private Object securityCode(Req r) {
        apiAuth(r);
        Map<String, Object> m = knownUser(r.str("userId"));
        String channel = "sms".equalsIgnoreCase(r.str("channel")) ? "sms" : "email";
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        securityCodes.put(text(m.get("accountNumber")), new Timed(code, tokenSeconds("securityCodeSeconds", 900)));
        String destination = channel.equals("sms") ? primaryPhone(m) : text(m.get("userId"));
        // Nothing is mailed or texted: the stand-in logs the code where a tester can read it.
        System.out.println("[stand-in backend] security code for " + m.get("userId") + " by " + channel + ": " + code);
        return map("responseCode", SUCCESS, "userId", m.get("userId"), "channel", channel, "destination", mask(destination));
    }

    private Object passwordChange(Req r) {
        apiAuth(r);
        Map<String, Object> m = knownUser(r.str("userId"));
        Timed code = securityCodes.get(text(m.get("accountNumber")));
        if (code == null || !code.live() || !code.value.equals(r.str("securityCode"))) {
            throw new Fail("1031", "The security code is not valid or has expired");
        }
        checkPassword(r.str("newPassword"));
        m.put("password", r.str("newPassword"));
        securityCodes.remove(text(m.get("accountNumber")));
        return map("responseCode", SUCCESS);
    }

    private Object securityQuestions(Req r) {
        apiAuth(r);
        Map<String, Object> m = knownUser(r.q("userId"));
        List<Object> questions = new ArrayList<>();
        for (Map<String, Object> answer : objs(m.get("securityAnswers"))) {
            Map<String, Object> q = find(objs(seed.get("securityQuestions")), "id", text(answer.get("questionId")));
            if (q != null) {
                questions.add(Json.copy(q));
            }
        }
        if (questions.isEmpty()) {
            throw new Fail("1032", "No security questions are set for this member");
        }
        return map("userId", m.get("userId"), "questions", questions, "responseCode", SUCCESS);
    }

    private Object validateAnswers(Req r) {
        apiAuth(r);
        Map<String, Object> m = knownUser(r.str("userId"));
        List<Map<String, Object>> given = objs(r.body.get("questionsAndAnswers"));
        if (given.isEmpty()) {
            throw new Fail("1033", "No answers were given");
        }
        for (Map<String, Object> qa : given) {
            Map<String, Object> stored = find(objs(m.get("securityAnswers")), "questionId", text(qa.get("questionId")));
            String answer = text(qa.get("answer"));
            if (stored == null || answer == null || !answer.trim().equalsIgnoreCase(text(stored.get("answer")).trim())) {
                throw new Fail("1034", "The answers do not match");
            }
        }
        return map("responseCode", SUCCESS, "userId", m.get("userId"));
    }

    private List<Object> preferenceList(Map<String, Object> m) {
        Map<String, Object> chosen = child(m, "preferences");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pref : objs(seed.get("preferences"))) {
            Map<String, Object> p = Json.copy(pref);
            p.put("optin", bool(chosen.get(text(pref.get("id")))));
            out.add(p);
        }
        return out;
    }

    private Object setPreference(Req r, Map<String, Object> m, String id) {
        if (find(objs(seed.get("preferences")), "id", id) == null) {
            throw new Fail("1040", "Unknown preference " + id);
        }
        if (!r.body.containsKey("optin")) {
            throw new Fail("1041", "optin is required");
        }
        child(m, "preferences").put(id, bool(r.body.get("optin")));
        return map("preferences", preferenceList(m), "responseCode", SUCCESS);
    }

    private Object updateAttributes(Req r) {
        Map<String, Object> m = accountFor(apiAuth(r), r.str("accountNumber"));
        Map<String, Object> update = new LinkedHashMap<>(r.body);
        update.remove("accountNumber");
        update.put("receivedDate", now());
        list(m, "memberAttributes").add(Json.copy(update));
        return map("responseCode", SUCCESS);
    }

    // ------------------------------------------------------------------ points, catalog, transactions

    /** Points per participant: earned less redeemed, from the member's transactions. */
    private Map<String, long[]> pointsByParticipant(Map<String, Object> m) {
        Map<String, long[]> sums = new LinkedHashMap<>();
        for (Map<String, Object> t : objs(m.get("transactions"))) {
            long[] sum = sums.computeIfAbsent(text(t.get("participantUdk")), k -> new long[2]);
            sum[0] += lng(t.get("pointsEarned"));
            sum[1] += lng(t.get("totalRedeemed"));
        }
        return sums;
    }

    long available(Map<String, Object> m, String udk) {
        long[] sum = pointsByParticipant(m).get(udk);
        return sum == null ? 0 : sum[0] - sum[1];
    }

    private Object balances(Map<String, Object> m, boolean details) {
        Map<String, long[]> sums = pointsByParticipant(m);
        List<Object> byParticipant = new ArrayList<>();
        Map<String, Object> pointsByUdk = new LinkedHashMap<>();
        long total = 0;
        long redeemable = 0;
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            String udk = e.getKey();
            long earned = e.getValue()[0];
            long left = earned - e.getValue()[1];
            Map<String, Object> retailer = find(objs(seed.get("retailers")), "udk", udk);
            byParticipant.add(map("participantUdk", udk, "participantName", retailer == null ? udk : retailer.get("name"),
                    "rewardType", "POINTS", "totalRewards", earned, "redeemableRewards", left, "unRedeemableRewards", 0L,
                    "redeemedRewards", e.getValue()[1]));
            Map<String, Object> entry = map("participantUdk", udk, "totalRewards", earned, "redeemableRewards", left);
            if (retailer != null && retailer.get("conversion") != null) {
                entry.put("conversion", Json.copy(retailer.get("conversion")));
            }
            pointsByUdk.put(udk, entry);
            total += earned;
            redeemable += left;
        }
        Map<String, Map<String, Object>> byOffer = new LinkedHashMap<>();
        List<Object> activity = new ArrayList<>();
        for (Map<String, Object> t : objs(m.get("transactions"))) {
            long earned = lng(t.get("pointsEarned"));
            long spent = lng(t.get("totalRedeemed"));
            if (earned > 0) {
                Map<String, Object> offer = byOffer.computeIfAbsent(text(t.get("offerUdk")), k -> map("offerUdk", k,
                        "attribution", t.get("attribution"), "participantUdk", t.get("participantUdk"), "totalRewards", 0L,
                        "redeemableRewards", 0L, "unRedeemableRewards", 0L));
                offer.put("totalRewards", lng(offer.get("totalRewards")) + earned);
                offer.put("redeemableRewards", lng(offer.get("redeemableRewards")) + earned);
            }
            activity.add(map("referenceId", t.get("referenceId"), "transactionDate", t.get("transactionDate"),
                    "participantUdk", t.get("participantUdk"), "points", earned - spent));
        }
        Map<String, Object> rewardDetails = map("rewardsByParticipant", byParticipant,
                "rewardOffers", new ArrayList<Object>(byOffer.values()),
                "balanceByRewardType", map("POINTS", map("totalRewards", total, "redeemableRewards", redeemable,
                        "rewardsByParticipant", pointsByUdk)));
        Map<String, Object> out = map("accountNumber", m.get("accountNumber"), "totalRewards", total,
                "redeemableRewards", redeemable, "rewardDetails", rewardDetails, "responseCode", SUCCESS);
        if (details) {
            out.put("pointsActivity", activity);
        }
        return out;
    }

    private Object catalog(Map<String, Object> m, String udk) {
        long points = available(m, udk);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : objs(seed.get("catalog"))) {
            if (udk.equals(text(item.get("udk")))) {
                Map<String, Object> view = Json.copy(item);
                view.put("redeemable", points >= lng(item.get("points")));
                items.add(view);
            }
        }
        return map("participantUdk", udk, "availablePoints", points, "catalog", items, "responseCode", SUCCESS);
    }

    /** Converts points: a catalog reward (catalogId / rewardId / id, quantity) or a plain number of points of a participant. */
    private Object redeem(Req r, Map<String, Object> m) {
        String itemId = or(r.str("catalogId"), r.str("rewardId"), r.str("id"));
        Map<String, Object> item = null;
        String udk;
        long cost;
        if (itemId != null) {
            item = find(objs(seed.get("catalog")), "id", itemId);
            if (item == null) {
                throw new Fail("2002", "Unknown reward " + itemId);
            }
            cost = lng(item.get("points")) * Math.max(1, lng(r.body.get("quantity")));
            udk = text(item.get("udk"));
        } else {
            cost = lng(r.body.get("points"));
            udk = or(r.str("participantUdk"), participantUdk());
        }
        if (cost <= 0) {
            throw new Fail("2003", "Nothing to redeem");
        }
        long available = available(m, udk);
        if (available < cost) {
            throw new Fail("2001", "Not enough points: " + available + " available, " + cost + " needed");
        }
        String reference = newId("R");
        String name = item == null ? "Points conversion" : text(item.get("name"));
        list(m, "transactions").add(map("referenceId", reference, "type", "REDEEM", "transactionDate", now(),
                "participantUdk", udk, "attribution", name, "pointsEarned", 0L, "totalRedeemed", cost,
                "rewards", listOf(map("issuanceType", "REDEMPTION", "rewardAmount", cost, "catalogId", itemId, "description", name))));
        if (item != null) {
            list(m, "rewards").add(map("rewardId", newId("RW"), "catalogId", itemId, "udk", udk, "name", name,
                    "description", item.get("description"), "points", cost, "authId", reference, "status", "ISSUED",
                    "issuedDate", today()));
        }
        return map("responseCode", SUCCESS, "authId", reference, "participantUdk", udk, "pointsRedeemed", cost,
                "remainingPoints", available - cost);
    }

    // ------------------------------------------------------------------ offers, categories, locations

    private Map<String, Object> offer(String id) {
        return find(objs(seed.get("offers")), "id", id);
    }

    private static boolean opted(Map<String, Object> m, String offerId) {
        return m != null && list(m, "optedOffers").contains(offerId);
    }

    boolean hasPaymentCard(Map<String, Object> m) {
        return m != null && objs(m.get("cards")).stream().anyMatch(c -> "payment".equals(text(c.get("cardType"))));
    }

    /** An offer as a member sees it: opt status and the state of each requirement. */
    private Map<String, Object> offerView(Map<String, Object> offer, Map<String, Object> m, Map<String, Object> location) {
        Map<String, Object> view = Json.copy(offer);
        view.remove("requires");
        Map<String, Object> requirements = new LinkedHashMap<>();
        for (Object req : list(offer, "requires")) {
            boolean met = "CCLinked".equals(req) ? hasPaymentCard(m) : "OptIn".equals(req) && opted(m, text(offer.get("id")));
            requirements.put(text(req), met ? "YES" : "NO");
        }
        view.put("requirements", requirements);
        view.put("offerOptStatus", opted(m, text(offer.get("id"))) ? "OPTIN" : "NOTOPTED");
        if (location != null) {
            view.put("location", map("id", location.get("id"), "name", location.get("name")));
        }
        return view;
    }

    /** True when the offer can be used at the location (an offer without sites can be used at all). */
    private static boolean validAt(Map<String, Object> offer, Map<String, Object> location) {
        List<Object> sites = list(offer, "siteIds");
        return sites.isEmpty() || sites.contains(location.get("id"));
    }

    private boolean validInBox(Map<String, Object> offer, double[] box) {
        if (box == null || list(offer, "siteIds").isEmpty()) {
            return true;
        }
        return objs(seed.get("locations")).stream().anyMatch(l -> inBox(box, l) && validAt(offer, l));
    }

    private List<Object> offers(Req r, Map<String, Object> m, boolean byRetailer) {
        Set<String> categories = split(r.q("categoryIds"));
        Map<String, Object> site = blank(r.q("siteId")) ? null : find(objs(seed.get("locations")), "id", r.q("siteId"));
        String retailer = byRetailer ? or(r.q("retailerUdk"), r.q("retailerId")) : null;
        double[] box = box(r);
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (Map<String, Object> offer : objs(seed.get("offers"))) {
            if (!categories.isEmpty() && list(offer, "categoryIds").stream().noneMatch(c -> categories.contains(text(c)))) {
                continue;
            }
            if (!blank(r.q("siteId")) && (site == null || !validAt(offer, site))) {
                continue;
            }
            if (retailer != null && !retailer.equals(text(offer.get("retailerId")))) {
                continue;
            }
            if (validInBox(offer, box)) {
                chosen.add(offer);
            }
        }
        chosen.sort(Comparator.comparingLong(o -> lng(o.get("rank"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> offer : chosen) {
            out.add(offerView(offer, m, site));
        }
        return out;
    }

    private Object offerDetails(Req r, String id) {
        apiAuth(r);
        Map<String, Object> offer = offer(id);
        if (offer == null) {
            throw new Fail("1050", "No offer " + id);
        }
        Map<String, Object> site = blank(r.q("siteId")) ? null : find(objs(seed.get("locations")), "id", r.q("siteId"));
        return map("offerDetails", offerView(offer, members.get(r.q("accountNumber")), site), "responseCode", SUCCESS);
    }

    private Object optIn(Req r, Map<String, Object> m, String offerId) {
        Map<String, Object> offer = offer(offerId);
        if (offer == null) {
            throw new Fail("1050", "No offer " + offerId);
        }
        String status = or(r.str("offerOptStatus"), "OPTIN").toUpperCase();
        List<Object> opted = list(m, "optedOffers");
        List<Object> progress = list(m, "offerProgress");
        if (status.equals("OPTOUT")) {
            opted.remove(offerId);
            progress.removeIf(o -> offerId.equals(text(obj(o).get("offerId"))) && !bool(obj(o).get("earned")));
        } else if (status.equals("OPTIN")) {
            if (!opted.contains(offerId)) {
                opted.add(offerId);
            }
            if (find(objs(progress), "offerId", offerId) == null) {
                progress.add(map("offerId", offerId, "current", 0L, "required", Math.max(1, lng(offer.get("requiredVisits"))),
                        "earned", false));
            }
        } else {
            throw new Fail("1052", "offerOptStatus must be OPTIN or OPTOUT");
        }
        return map("responseCode", SUCCESS, "offerId", offerId, "offerOptStatus", status);
    }

    /** Earned offers (earnFlag=Y) or offers in progress (earnFlag=N), within the box when one is given. */
    private Object rewardsInProgress(Req r, Map<String, Object> m) {
        boolean earned = "Y".equalsIgnoreCase(r.q("earnFlag"));
        double[] box = box(r);
        List<Object> details = new ArrayList<>();
        for (Map<String, Object> progress : objs(m.get("offerProgress"))) {
            Map<String, Object> offer = offer(text(progress.get("offerId")));
            if (offer == null || bool(progress.get("earned")) != earned || !validInBox(offer, box)) {
                continue;
            }
            Map<String, Object> view = offerView(offer, m, null);
            view.put("offerId", offer.get("id"));
            view.put("progress", map("current", lng(progress.get("current")), "required", lng(progress.get("required"))));
            view.put("earned", earned ? "Y" : "N");
            if (progress.get("earnedDate") != null) {
                view.put("earnedDate", progress.get("earnedDate"));
            }
            details.add(view);
        }
        return map("offerRewardDetails", details, "responseCode", SUCCESS);
    }

    /** Fuel prices at the stations in the box, less the member's earned cents-per-gallon rewards. */
    private Object personalPrice(Req r, Map<String, Object> m) {
        double[] box = box(r);
        if (box == null) {
            throw new Fail("1090", "A location is required");
        }
        double discount = 0;
        for (Map<String, Object> progress : objs(m.get("offerProgress"))) {
            Map<String, Object> offer = offer(text(progress.get("offerId")));
            if (offer != null && bool(progress.get("earned")) && "CPG".equals(text(offer.get("rewardType")))) {
                discount += dbl(offer.get("rewardAmount"));
            }
        }
        List<Object> prices = new ArrayList<>();
        for (Map<String, Object> location : objs(seed.get("locations"))) {
            Map<String, Object> fuel = obj(location.get("fuelPrices"));
            if (fuel == null || !inBox(box, location)) {
                continue;
            }
            for (Map.Entry<String, Object> price : fuel.entrySet()) {
                double base = dbl(price.getValue());
                prices.add(map("siteId", location.get("id"), "name", location.get("name"), "fuelType", price.getKey(),
                        "price", base, "discount", round3(discount), "personalPrice", round3(Math.max(0, base - discount))));
            }
        }
        return map("discountPerGallon", round3(discount), "personalPrices", prices, "responseCode", SUCCESS);
    }

    private Object locations(Req r) {
        apiAuth(r);
        double[] box = box(r);
        Map<String, Object> offer = null;
        if (!blank(r.q("offerId"))) {
            offer = offer(r.q("offerId"));
            if (offer == null) {
                throw new Fail("1050", "No offer " + r.q("offerId"));
            }
        }
        Double lat = num(r.q("latitude"));
        Double lng = num(r.q("longitude"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> location : objs(seed.get("locations"))) {
            if ((box == null || inBox(box, location)) && (offer == null || validAt(offer, location))) {
                Map<String, Object> view = Json.copy(location);
                if (lat != null && lng != null) {
                    view.put("distance", Math.round(km(lat, lng, dbl(location.get("latitude")), dbl(location.get("longitude"))) * 10) / 10.0);
                }
                found.add(view);
            }
        }
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble(l -> dbl(l.get("distance"))));
        }
        return page("locations", found, r);
    }

    private Object locationClick(Req r) {
        String id = or(r.str("siteId"), r.str("locationId"), r.str("id"));
        if (find(objs(seed.get("locations")), "id", id) == null) {
            throw new Fail("1051", "No location " + id);
        }
        long clicks = locationClicks.merge(id, 1L, Long::sum);
        return map("responseCode", SUCCESS, "siteId", id, "clicks", clicks);
    }

    private Object checkIn(Req r, Map<String, Object> m) {
        String id = or(r.str("siteId"), r.str("locationId"));
        if (find(objs(seed.get("locations")), "id", id) == null) {
            throw new Fail("1051", "No location " + id);
        }
        String checkInId = newId("CI");
        list(m, "checkIns").add(map("checkInId", checkInId, "siteId", id, "date", now()));
        return map("responseCode", SUCCESS, "checkInId", checkInId, "siteId", id);
    }

    private Object sweepstake(Req r, Map<String, Object> m) {
        if (!bool(r.body.get("termsAcceptance"))) {
            throw new Fail("1061", "The terms must be accepted");
        }
        if (m.get("sweepstakeEntry") != null) {
            throw new Fail("1062", "This member has already entered");
        }
        Map<String, Object> entry = Json.copy(r.body);
        entry.put("entryId", newId("SW"));
        entry.put("date", now());
        m.put("sweepstakeEntry", entry);
        return map("responseCode", SUCCESS, "entryId", entry.get("entryId"));
    }

    private Object settings(Req r) {
        apiAuth(r);
        Map<String, Object> out = Json.copy(obj(seed.get("settings")));
        String minimum = text(out.get("minimumVersion"));
        String version = r.q("versionNumber");
        out.put("versionSupported", blank(version) || blank(minimum) || compareVersions(version, minimum) >= 0);
        out.put("responseCode", SUCCESS);
        return out;
    }

    /** Validation (member null) or activation of a promotion code; activation adds its points once per member. */
    private Object promoCheck(String code, Map<String, Object> m) {
        Map<String, Object> promo = find(objs(seed.get("promoCodes")), "code", code);
        if (promo == null || LocalDate.parse(text(promo.get("expires"))).isBefore(LocalDate.now())) {
            return map("ValidCode", false, "promotionCode", code, "errors", listOf(map("errorCode", "3001", "errorMessage", "This code is not valid")));
        }
        String key = text(promo.get("code"));
        if (m == null) {
            return map("ValidCode", true, "promotionCode", key, "description", promo.get("description"), "points", promo.get("points"));
        }
        if (list(m, "usedPromoCodes").contains(key)) {
            return map("ValidCode", false, "promotionCode", key, "errors", listOf(map("errorCode", "3002", "errorMessage", "This code has already been used")));
        }
        list(m, "usedPromoCodes").add(key);
        String reference = newId("P");
        long points = lng(promo.get("points"));
        list(m, "transactions").add(map("referenceId", reference, "type", "PROMO", "transactionDate", now(),
                "participantUdk", text(promo.get("participantUdk")), "offerUdk", "PROMO", "attribution", promo.get("description"),
                "pointsEarned", points, "totalRedeemed", 0L,
                "rewards", listOf(map("issuanceType", "POINTS", "rewardAmount", points, "description", promo.get("description")))));
        return map("ValidCode", true, "promotionCode", key, "pointsAwarded", points, "authId", reference);
    }

    // ------------------------------------------------------------------ cards

    static Map<String, Object> cardView(Map<String, Object> card) {
        Map<String, Object> view = Json.copy(card);
        view.remove("numberHash");
        return view;
    }

    private static boolean inRanges(List<Map<String, Object>> ranges, String number) {
        for (Map<String, Object> range : ranges) {
            String start = text(range.get("start"));
            String end = text(range.get("end"));
            if (start != null && end != null && start.length() == number.length() && end.length() == number.length()
                    && start.compareTo(number) <= 0 && end.compareTo(number) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Links a loyalty card of a retailer (found from the number's range when no retailer is named). */
    private Map<String, Object> linkLoyaltyCard(Map<String, Object> m, String cardNumber, String retailerId) {
        String number = digits(cardNumber);
        if (number.isEmpty()) {
            throw new Fail("1045", "The card number is required");
        }
        Map<String, Object> retailer = null;
        for (Map<String, Object> candidate : objs(seed.get("retailers"))) {
            boolean named = !blank(retailerId) && retailerId.equals(text(candidate.get("retailerId")));
            if (named || (blank(retailerId) && inRanges(objs(candidate.get("cardRanges")), number))) {
                retailer = candidate;
            }
        }
        if (retailer == null) {
            throw new Fail("1041", "No retailer accepts this card");
        }
        if (!bool(retailer.get("supportsCardLinking"))) {
            throw new Fail("1046", text(retailer.get("name")) + " cards cannot be linked");
        }
        if (!inRanges(objs(retailer.get("cardRanges")), number)) {
            throw new Fail("1042", "The card number is not valid for " + retailer.get("name"));
        }
        for (Map<String, Object> other : members.values()) {
            if (objs(other.get("cards")).stream().anyMatch(c -> number.equals(text(c.get("cardNumber"))))) {
                throw new Fail("1043", "This card is already linked");
            }
        }
        Map<String, Object> card = map("cardId", newId("C"), "cardNumber", number, "retailerId", retailer.get("retailerId"),
                "cardType", "loyalty", "linkedDate", today());
        list(m, "cards").add(card);
        return card;
    }

    /** Removes loyalty cards matching the cardId / cardNumber / retailerId given; the program card stays. */
    private List<Map<String, Object>> removeLoyaltyCards(Map<String, Object> m, Map<String, Object> criteria) {
        String cardId = text(criteria.get("cardId"));
        String number = digits(text(criteria.get("cardNumber")));
        String retailerId = text(criteria.get("retailerId"));
        if (blank(cardId) && number.isEmpty() && blank(retailerId)) {
            throw new Fail("1048", "Name the card to unlink (cardId, cardNumber or retailerId)");
        }
        List<Map<String, Object>> removed = new ArrayList<>();
        for (Map<String, Object> c : objs(m.get("cards"))) {
            boolean match = "loyalty".equals(text(c.get("cardType")))
                    && (blank(cardId) || cardId.equals(text(c.get("cardId"))))
                    && (number.isEmpty() || number.equals(text(c.get("cardNumber"))))
                    && (blank(retailerId) || retailerId.equals(text(c.get("retailerId"))));
            if (match && Objects.equals(text(c.get("cardNumber")), text(m.get("cardNumber")))) {
                throw new Fail("1047", "The program card cannot be unlinked");
            }
            if (match) {
                removed.add(c);
            }
        }
        if (removed.isEmpty()) {
            throw new Fail("1044", "No such linked card");
        }
        list(m, "cards").removeIf(c -> removed.contains(c));
        return removed;
    }

    private Object unlinkLoyaltyCard(Req r) {
        Map<String, Object> m = accountFor(apiAuth(r), r.str("accountNumber"));
        removeLoyaltyCards(m, r.body);
        return map("responseCode", SUCCESS);
    }

    /** Generates a card number no member holds, in the given 16-digit series. */
    String newCardNumber(String prefix) {
        while (true) {
            StringBuilder number = new StringBuilder(prefix);
            while (number.length() < 16) {
                number.append(RANDOM.nextInt(10));
            }
            String n = number.toString();
            if (members.values().stream().noneMatch(m -> objs(m.get("cards")).stream().anyMatch(c -> n.equals(text(c.get("cardNumber")))))) {
                return n;
            }
        }
    }

    /** The member's ACH card (the card ZipLine pays with), made on first request. */
    Map<String, Object> achCard(Map<String, Object> m) {
        for (Map<String, Object> c : objs(m.get("cards"))) {
            if ("ACH".equals(text(c.get("cardType")))) {
                return c;
            }
        }
        Map<String, Object> card = map("cardId", newId("C"), "cardNumber", newCardNumber("8"), "retailerId", participantUdk(),
                "cardType", "ACH", "linkedDate", today(), "enrollmentStatus", new LinkedHashMap<String, Object>());
        list(m, "cards").add(card);
        return card;
    }

    private Object replaceZipLineCard(Req r, Map<String, Object> m) {
        String old = digits(r.str("oldCardNumber"));
        Map<String, Object> card = find(objs(m.get("cards")), "cardNumber", old);
        if (card == null || old.isEmpty()) {
            throw new Fail("1071", "No card " + old + " on this account");
        }
        Object pending = m.remove("pendingCardNumber");
        String replacement = pending != null ? text(pending) : newCardNumber(old.substring(0, 1));
        card.put("cardNumber", replacement);
        card.put("replacedCardNumber", old);
        if (!blank(r.str("cardStatus"))) {
            child(card, "enrollmentStatus").put("Zipline", r.str("cardStatus"));
        }
        return map("responseCode", SUCCESS, "oldCardNumber", old, "cardNumber", replacement, "cardType", card.get("cardType"));
    }

    // ------------------------------------------------------------------ card services (serviceURL)

    private Object service(Req r, List<String> p) {
        String m = r.method;
        if (at(p, "cardlink") && m.equals("PUT")) {
            Map<String, Object> member = accountFor(apiAuth(r), r.str("accountNumber"));
            if ("unlink".equalsIgnoreCase(r.str("action"))) {
                Map<String, Object> criteria = new LinkedHashMap<>(r.body);
                criteria.putIfAbsent("retailerId", "10001");
                removeLoyaltyCards(member, criteria);
                return map("linkResult", "unlinked");
            }
            Map<String, Object> card = linkLoyaltyCard(member, r.str("cardNumber"), or(r.str("retailerId"), "10001"));
            return map("linkResult", "linked", "card", cardView(card));
        }
        if (at(p, "cardfulfillment") && m.equals("PUT")) {
            return orderCard(r);
        }
        if (p.size() < 3 || !p.get(0).equals("members")) {
            throw notFound(r);
        }
        String a = p.get(1);
        List<String> rest = p.subList(2, p.size());
        if (at(rest, "txntoken") && m.equals("GET")) {
            memberAuth(r, a);
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            String token = Base64.getEncoder().encodeToString(key);
            long seconds = tokenSeconds("txnTokenSeconds", 600);
            txnTokens.put(token, new Timed(a, seconds));
            return map("token", map("txnToken", token, "expiresIn", seconds), "responseCode", SUCCESS);
        }
        if (at(rest, "paymentcard", "link") && m.equals("POST")) {
            return linkPaymentCard(r, memberAuth(r, a));
        }
        if (at(rest, "paymentcard", "unlink") && m.equals("POST")) {
            Map<String, Object> member = memberAuth(r, a);
            Map<String, Object> card = paymentCard(member, r);
            list(member, "cards").removeIf(c -> c == card);
            return map("responseCode", SUCCESS, "cardId", card.get("cardId"));
        }
        if (at(rest, "paymentcard", "opt") && m.equals("PUT")) {
            Map<String, Object> status = obj(r.body.get("enrollmentStatus"));
            if (status == null && !blank(r.str("optStatus"))) {
                status = map(or(r.str("program"), "singleSwipe"), r.str("optStatus"));
            }
            return setEnrollment(r, memberAuth(r, a), status);
        }
        if (at(rest, "cards", "singleswipe") && m.equals("PUT")) {
            Map<String, Object> member = memberAuth(r, a);
            List<Map<String, Object>> changes = objs(r.body.get("cards"));
            if (changes.isEmpty()) {
                throw new Fail("1058", "Nothing to update");
            }
            List<Object> views = new ArrayList<>();
            for (Map<String, Object> change : changes) {
                Map<String, Object> card = find(objs(member.get("cards")), "virtualCardNumber", text(change.get("virtualCardNumber")));
                if (card == null || !"payment".equals(text(card.get("cardType")))) {
                    throw new Fail("1056", "No such payment card");
                }
                enroll(card, obj(change.get("enrollmentStatus")));
                views.add(cardView(card));
            }
            return map("responseCode", SUCCESS, "retailerCards", views);
        }
        throw notFound(r);
    }

    private Object orderCard(Req r) {
        Map<String, Object> m = accountFor(apiAuth(r), r.str("accountNumber"));
        for (String key : List.of("firstName", "lastName", "street1", "city", "stateCode", "zipCode")) {
            if (blank(r.str(key))) {
                throw new Fail("1080", key + " is required for a card order");
            }
        }
        if (objs(m.get("cardOrders")).stream().anyMatch(o -> "ORDERED".equals(text(o.get("status"))))) {
            throw new Fail("1081", "A card order is already on its way");
        }
        Map<String, Object> order = Json.copy(r.body);
        order.put("orderId", newId("O"));
        order.put("status", "ORDERED");
        order.put("orderDate", now());
        list(m, "cardOrders").add(order);
        return map("Card Order Status", "Successful order", "orderId", order.get("orderId"));
    }

    /**
     * The app sends the card number and expiry AES-encrypted with a transaction token it fetched
     * before (app.log.AppCrypto.encryptAes). A number that decrypts with one of the account's live
     * tokens is checked and kept as its last four digits; one that does not is refused.
     */
    private Object linkPaymentCard(Req r, Map<String, Object> m) {
        String encrypted = r.str("cardNumber");
        if (blank(encrypted)) {
            throw new Fail("1057", "The card number is required");
        }
        String account = text(m.get("accountNumber"));
        String number = null;
        String key = null;
        for (Map.Entry<String, Timed> token : txnTokens.entrySet()) {
            if (account.equals(token.getValue().value) && token.getValue().live()) {
                String plain = decryptAes(token.getKey(), encrypted);
                if (plain != null && plain.matches("\\d{12,19}")) {
                    number = plain;
                    key = token.getKey();
                    break;
                }
            }
        }
        Map<String, Object> card = map("cardId", newId("C"), "virtualCardNumber", newId("V"), "cardType", "payment", "linkedDate", today());
        if (number != null) {
            txnTokens.remove(key);
            if (!luhn(number)) {
                throw new Fail("1053", "The card number is not valid");
            }
            Map<String, Object> participant = null;
            for (Map<String, Object> config : objs(seed.get("paymentCardConfig"))) {
                if (inRanges(List.of(obj(config.get("range"))), number)) {
                    participant = obj(config.get("participant"));
                }
            }
            if (participant == null) {
                throw new Fail("1054", "This card is not accepted");
            }
            String hash = sha256(number);
            for (Map<String, Object> other : members.values()) {
                if (objs(other.get("cards")).stream().anyMatch(c -> hash.equals(text(c.get("numberHash"))))) {
                    throw new Fail("1055", "This card is already linked");
                }
            }
            String lastFour = number.substring(number.length() - 4);
            card.put("cardNumber", "X".repeat(number.length() - 4) + lastFour);
            card.put("lastFour", lastFour);
            card.put("retailerId", participant.get("udk"));
            card.put("orgRetailerId", participant.get("udk"));
            card.put("participantName", participant.get("name"));
            card.put("numberHash", hash);
            card.put("expirationMonth", decryptAes(key, r.str("expirationMonth")));
            card.put("expirationYear", decryptAes(key, r.str("expirationYear")));
        } else {
            throw new Fail("1059", "The card number could not be read");
        }
        if (!blank(r.str("zipCode"))) {
            card.put("zipCode", r.str("zipCode"));
        }
        card.put("enrollmentStatus", new LinkedHashMap<String, Object>());
        enroll(card, obj(r.body.get("enrollmentStatus")));
        list(m, "cards").add(card);
        return map("responseCode", SUCCESS, "card", cardView(card));
    }

    /** The payment card named by cardId, lastFour or cardNumber, or the only one the member has. */
    private static Map<String, Object> paymentCard(Map<String, Object> m, Req r) {
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> c : objs(m.get("cards"))) {
            if ("payment".equals(text(c.get("cardType")))) {
                cards.add(c);
            }
        }
        Map<String, Object> virtual = find(cards, "virtualCardNumber", r.str("virtualCardNumber"));
        if (virtual != null) {
            return virtual;
        }
        String id = r.str("cardId");
        String number = digits(r.str("cardNumber"));
        String lastFour = or(r.str("lastFour"), number.length() >= 4 ? number.substring(number.length() - 4) : null);
        for (Map<String, Object> c : cards) {
            if ((id != null && id.equals(text(c.get("cardId")))) || (id == null && lastFour != null && lastFour.equals(text(c.get("lastFour"))))) {
                return c;
            }
        }
        if (id == null && lastFour == null && cards.size() == 1) {
            return cards.get(0);
        }
        throw new Fail("1056", "No such payment card");
    }

    /**
     * Sets a card's enrollment statuses. Requests name a program in lower camel case
     * ("singleSwipe"); answers carry it capitalised ("SingleSwipe", as "Zipline"), with OptIn / OptOut.
     */
    private static void enroll(Map<String, Object> card, Map<String, Object> status) {
        if (status == null) {
            return;
        }
        for (Map.Entry<String, Object> e : status.entrySet()) {
            String program = e.getKey().isEmpty() ? e.getKey() : Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
            String value = text(e.getValue());
            child(card, "enrollmentStatus").put(program, "OptIn".equalsIgnoreCase(value) ? "OptIn" : "OptOut".equalsIgnoreCase(value) ? "OptOut" : value);
        }
    }

    /** Sets enrollment statuses (singleSwipe, Zipline, ...) on the named payment card, or on all of them. */
    private static Object setEnrollment(Req r, Map<String, Object> m, Map<String, Object> status) {
        if (status == null || status.isEmpty()) {
            throw new Fail("1058", "Nothing to update");
        }
        List<Map<String, Object>> targets = new ArrayList<>();
        if (r.str("cardId") != null || r.str("virtualCardNumber") != null || r.str("lastFour") != null || r.str("cardNumber") != null) {
            targets.add(paymentCard(m, r));
        } else {
            for (Map<String, Object> c : objs(m.get("cards"))) {
                if ("payment".equals(text(c.get("cardType")))) {
                    targets.add(c);
                }
            }
        }
        if (targets.isEmpty()) {
            throw new Fail("1056", "No such payment card");
        }
        List<Object> views = new ArrayList<>();
        for (Map<String, Object> c : targets) {
            enroll(c, status);
            views.add(cardView(c));
        }
        return map("responseCode", SUCCESS, "retailerCards", views);
    }

    static String decryptAes(String key, String blob) {
        if (key == null || blank(blob)) {
            return null;
        }
        try {
            byte[] keyBytes = null;
            try {
                keyBytes = Base64.getMimeDecoder().decode(key);
            } catch (IllegalArgumentException ignored) {
            }
            if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
                keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            }
            byte[] all = Base64.getMimeDecoder().decode(blob);
            if (all.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ program services (programURL)

    private Object program(Req r, List<String> p) {
        if (!r.is("GET")) {
            throw notFound(r);
        }
        if (!p.isEmpty() && p.get(0).equals("retailers")) {
            return retailers(r, p);
        }
        if (at(p, "retailer", "programid", "*", "retailerid", "*")) {
            apiAuth(r);
            Map<String, Object> retailer = find(objs(seed.get("retailers")), "retailerId", p.get(4));
            if (retailer == null) {
                throw new Fail("1041", "No retailer " + p.get(4));
            }
            Map<String, Object> out = Json.copy(retailer);
            out.put("responseCode", SUCCESS);
            return out;
        }
        if (at(p, "promocodeactivation", "programid", "*", "accountNumber", "*", "promotionCode", "*")) {
            return promoCheck(p.get(6), accountFor(apiAuth(r), p.get(4)));
        }
        throw notFound(r);
    }

    /** retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/.../latitude/{lat}/longitude/{lng} */
    private Object retailers(Req r, List<String> p) {
        apiAuth(r);
        Map<String, String> filters = new HashMap<>();
        for (int i = 1; i + 1 < p.size(); i += 2) {
            filters.put(p.get(i).toLowerCase(), p.get(i + 1));
        }
        Double lat = num(filters.get("latitude"));
        Double lng = num(filters.get("longitude"));
        if (lat == null || lng == null) {
            throw new Fail("1091", "latitude and longitude are required");
        }
        double radius = num(filters.get("radius")) == null ? 20 : num(filters.get("radius"));
        String type = filters.getOrDefault("retailertype", "ALL");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> retailer : objs(seed.get("retailers"))) {
            if (!type.equalsIgnoreCase("ALL") && !type.equalsIgnoreCase(text(retailer.get("retailerType")))
                    || !flag(filters.get("displayinsupportlist"), retailer.get("displayInSupportList"))
                    || !flag(filters.get("supportscardlinking"), retailer.get("supportsCardLinking"))
                    || !flag(filters.get("supportscardregistration"), retailer.get("supportsCardRegistration"))) {
                continue;
            }
            Double nearest = null;
            for (Map<String, Object> location : objs(seed.get("locations"))) {
                if (text(retailer.get("retailerId")).equals(text(location.get("retailerId")))) {
                    double d = km(lat, lng, dbl(location.get("latitude")), dbl(location.get("longitude")));
                    nearest = nearest == null ? d : Math.min(nearest, d);
                }
            }
            if (nearest == null || nearest <= radius) {
                Map<String, Object> view = map("retailerId", retailer.get("retailerId"), "udk", retailer.get("udk"),
                        "name", retailer.get("name"), "retailerType", retailer.get("retailerType"));
                if (nearest != null) {
                    view.put("distance", Math.round(nearest * 10) / 10.0);
                }
                found.add(view);
            }
        }
        return map("retailers", found, "responseCode", SUCCESS);
    }

    /** A path filter of "both" (or none) passes everything; "true"/"false" must equal the retailer's flag. */
    private static boolean flag(String filter, Object value) {
        return filter == null || filter.equalsIgnoreCase("both") || Boolean.parseBoolean(filter) == bool(value);
    }

    // ------------------------------------------------------------------ payment card configuration (cardURL)

    private Object card(Req r, List<String> p) {
        if (at(p, "card", "config") && r.is("GET")) {
            return map("CardRange", Json.copy(seed.get("paymentCardConfig")), "responseCode", SUCCESS);
        }
        if (at(p, "paymentcard", "terms") && r.is("GET")) {
            apiAuth(r);
            return map("terms", Json.copy(seed.get("paymentTerms")), "responseCode", SUCCESS);
        }
        throw notFound(r);
    }

    // ------------------------------------------------------------------ content (contentURL)

    private Object content(Req r, List<String> p) {
        if (at(p, "project") && r.is("GET")) {
            String auth = r.header("Authorization");
            check(apiTokens, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            return project(r);
        }
        if (at(p, "offers", "*") && r.is("GET")) {
            List<Object> offers = new ArrayList<>();
            for (Map<String, Object> offer : objs(seed.get("offers"))) {
                if (list(offer, "categoryIds").contains(p.get(1))) {
                    offers.add(offerView(offer, null, null));
                }
            }
            return map("offers", offers, "responseCode", SUCCESS);
        }
        throw notFound(r);
    }

    /** The app's content file, sent when it changed after the date and time the app had. */
    private Object project(Req r) {
        if (!Files.isRegularFile(contentFile)) {
            return map("dataChanged", false, "responseCode", SUCCESS);
        }
        try {
            String modified = LocalDateTime.ofInstant(Files.getLastModifiedTime(contentFile).toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            if (!blank(r.q("date")) && !blank(r.q("time")) && (r.q("date") + " " + r.q("time")).compareTo(modified) >= 0) {
                return map("dataChanged", false, "projectDetails", map("modified_on", modified), "responseCode", SUCCESS);
            }
            Map<String, Object> file = obj(Json.parse(Files.readString(contentFile, StandardCharsets.UTF_8)));
            Map<String, Object> details = obj(file.get("projectDetails"));
            if (details == null) {
                Path components = contentFile.resolveSibling("Default_Component.json");
                details = map("projectContent", file.containsKey("projectData") ? file.get("projectData") : file,
                        "components", file.containsKey("componentData") ? file.get("componentData")
                                : Files.isRegularFile(components) ? Json.parse(Files.readString(components, StandardCharsets.UTF_8)) : map());
            }
            details.put("modified_on", modified);
            return map("dataChanged", true, "projectDetails", details, "responseCode", SUCCESS);
        } catch (IOException e) {
            throw new Fail("500", "The content cannot be read: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ helpers

    String participantUdk() {
        return text(obj(seed.get("settings")).get("participantUdk"));
    }

    List<Map<String, Object>> seedList(String key) {
        return objs(seed.get(key));
    }

    Map<String, Object> byUserId(String userId) {
        if (blank(userId)) {
            return null;
        }
        for (Map<String, Object> m : members.values()) {
            if (userId.trim().equalsIgnoreCase(text(m.get("userId")))) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> knownUser(String userId) {
        Map<String, Object> m = byUserId(userId);
        if (m == null) {
            throw new Fail("1030", "No member is registered with this user ID");
        }
        return m;
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 8) {
            throw new Fail("1012", "The password must have at least 8 characters");
        }
    }

    private static String primaryPhone(Map<String, Object> m) {
        for (Map<String, Object> phone : objs(m.get("phoneNumber"))) {
            return text(phone.get("number"));
        }
        return "";
    }

    private static String mask(String value) {
        if (value == null || value.length() < 4) {
            return value;
        }
        return value.charAt(0) + "***" + value.substring(value.length() - 2);
    }

    String newId(String prefix) {
        return prefix + (++sequence);
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return LocalDateTime.now().withNano(0).toString();
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static Map<String, Object> errors(String code, String message) {
        return map("errors", listOf(map("errorCode", code, "errorMessage", message)));
    }

    private static Map<String, Object> page(String key, List<?> all, Req r) {
        int size = (int) Math.max(1, blank(r.q("pageSize")) ? 20 : lng(r.q("pageSize")));
        int number = (int) Math.max(1, blank(r.q("pageNumber")) ? 1 : lng(r.q("pageNumber")));
        int from = Math.min(all.size(), (number - 1) * size);
        int to = Math.min(all.size(), from + size);
        return map(key, new ArrayList<Object>(all.subList(from, to)), "pageNumber", (long) number, "pageSize", (long) size,
                "totalRecords", (long) all.size(), "moreRecordsAvailable", to < all.size(), "responseCode", SUCCESS);
    }

    private static double[] box(Req r) {
        Double minLat = num(r.q("minLatitude"));
        Double maxLat = num(r.q("maxLatitude"));
        Double minLng = num(r.q("minLongitude"));
        Double maxLng = num(r.q("maxLongitude"));
        if (minLat == null || maxLat == null || minLng == null || maxLng == null) {
            return null;
        }
        return new double[]{Math.min(minLat, maxLat), Math.max(minLat, maxLat), Math.min(minLng, maxLng), Math.max(minLng, maxLng)};
    }

    private static boolean inBox(double[] box, Map<String, Object> location) {
        double lat = dbl(location.get("latitude"));
        double lng = dbl(location.get("longitude"));
        return lat >= box[0] && lat <= box[1] && lng >= box[2] && lng <= box[3];
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round3(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length ? lng(digits(x[i])) : 0;
            long yi = i < y.length ? lng(digits(y[i])) : 0;
            if (xi != yi) {
                return Long.compare(xi, yi);
            }
        }
        return 0;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String sha256(String value) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private static Set<String> split(String csv) {
        Set<String> out = new TreeSet<>();
        if (!blank(csv)) {
            for (String part : csv.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    static List<Map<String, Object>> objs(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> items = arr(o);
        if (items != null) {
            for (Object item : items) {
                if (obj(item) != null) {
                    out.add(obj(item));
                }
            }
        }
        return out;
    }

    /** The list under key, made (and stored) when absent. */
    static List<Object> list(Map<String, Object> m, String key) {
        List<Object> l = arr(m.get(key));
        if (l == null) {
            l = new ArrayList<>();
            m.put(key, l);
        }
        return l;
    }

    /** The object under key, made (and stored) when absent. */
    static Map<String, Object> child(Map<String, Object> m, String key) {
        Map<String, Object> c = obj(m.get(key));
        if (c == null) {
            c = new LinkedHashMap<>();
            m.put(key, c);
        }
        return c;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) {
            if (value != null && value.equalsIgnoreCase(text(item.get(key)))) {
                return item;
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static List<Object> listOf(Object... items) {
        return new ArrayList<>(List.of(items));
    }

    static String text(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof Double ? Json.write(o) : String.valueOf(o);
    }

    static long lng(Object o) {
        if (o instanceof Number) {
            return Math.round(((Number) o).doubleValue());
        }
        Double d = num(text(o));
        return d == null ? 0 : Math.round(d);
    }

    static double dbl(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        Double d = num(text(o));
        return d == null ? 0 : d;
    }

    static Double num(String s) {
        if (blank(s)) {
            return null;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** true, "true", "Y" and "yes" are true (the app sends flags from its content as strings). */
    static boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = text(o);
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes"));
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String or(String... values) {
        for (String v : values) {
            if (!blank(v)) {
                return v;
            }
        }
        return null;
    }
}
