/*
 * Stand-in for the game's account and payment server (auth_base/quick_base in
 * src/main/assets/settings.properties) that the API classes in com.BraleDor.sdk_android.apis call.
 * JDK HttpServer on 127.0.0.1 at auth_base's port; accounts, tokens, codes, coins and orders in
 * memory. Parameters come in the query (a repeated key: the last wins); answers are JSON; a failure
 * is an HTTP error status repeated as a number in "status", with "message" and "msg". A signed
 * request's "signature" must be MD5(values of the other params but bundleid, in key order +
 * client_key). A token made stale by expireAccessTokens() is answered 401 once, then forgotten; an
 * unknown token gets 400 (api/game/payment: 401). Mailed codes are printed: [mail] code N to EMAIL.
 *
 * Alone, from the project root: mvn -B -q compile exec:java -Dexec.mainClass=gameserver.GameServer
 *   [-Dexec.args="--min-version-code N [--optional-update]"]
 * Tests and the start call start() and the static hooks. Robolectric may load this class in more
 * than one class loader; the hooks reach the running server through a control function kept in
 * the System properties, whichever loader started it.
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Function;

/**
 * Besides serving HTTP, this object is the control function kept in the System properties. Its
 * apply runs the static hooks under the same lock that handle takes around routing, so a hook
 * never runs in the middle of a request.
 */
public class GameServer implements HttpHandler, Function<Object[], Object> {
    /**
     * The System properties are shared by every class loader in the JVM, while the static instance
     * below belongs to one loader only. So this key is how the hooks find the running server from
     * any loader.
     */
    private static final String CONTROL = "gameserver.control";
    private static GameServer instance;
    /**
     * These defaults come from main's command-line options, and clear copies them into minVersion
     * and forceUpdate on every reset.
     */
    private static int defaultMinVersion = 0;
    private static boolean defaultForce = true;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final int port;
    private final String clientKey;
    private final Map<String, Product> products = new HashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** A stale token (expireAccessTokens) maps to minus the user id. */
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, Order> orders = new HashMap<>();
    private int nextUserId, nextOrderId, minVersion;
    private boolean forceUpdate;

    static class Account { int id; String username, password, email, source, sourceId; boolean nextId; long coins; }
    static class Order { int id, userId; String productId; boolean credited; }
    static class Product { String productId, currency; long priceMicros, coins; }
    static class Code {
        final String type, email;
        final int userId;
        Code(String type, String email, int userId) { this.type = type; this.email = email; this.userId = userId; }
    }

    @SuppressWarnings("serial")
    static class Err extends RuntimeException {
        final int status;
        final Map<String, Object> extra;
        Err(int status, String message, Object... extra) { super(message); this.status = status; this.extra = map(extra); }
    }

    private GameServer() throws IOException {
        Properties settings = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("src/main/assets/settings.properties"))) {
            settings.load(r);
        }
        port = URI.create(settings.getProperty("auth_base")).getPort();
        clientKey = settings.getProperty("client_key", "");
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/products.json"))) {
            for (Product p : gson.fromJson(r, Product[].class)) products.put(p.productId, p);
        }
        clear();
    }

    /** Starts the server once per JVM. Null when another class loader started it (hooks still work). */
    public static synchronized GameServer start() {
        if (instance != null) {
            // putIfAbsent publishes this loader's server again if the property was removed, but
            // never replaces a server that is already published.
            System.getProperties().putIfAbsent(CONTROL, instance);
            return instance;
        }
        try {
            GameServer s = new GameServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), s.port), 0);
            http.createContext("/", s);
            // Started from a daemon thread, so that its dispatcher is a daemon and the JVM can exit
            Thread t = new Thread(http::start);
            t.setDaemon(true);
            t.start();
            // The join waits only until http.start has returned, so CONTROL is set and the message
            // is printed once the server is listening. The dispatcher thread that start spawned
            // keeps running as a daemon.
            t.join();
            System.getProperties().put(CONTROL, s);
            System.out.println("[gameserver] listening on 127.0.0.1:" + s.port);
            return instance = s;
        } catch (BindException e) {
            // A bind failure while a control function exists means another class loader's server
            // holds the port. Returning null then lets the hooks reach that server through
            // CONTROL.
            if (System.getProperties().get(CONTROL) != null) return null;
            throw new IllegalStateException("gameserver: the port is in use by another program", e);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() { control("reset"); }
    public static void expireAccessTokens() { control("expire"); }
    /** Versions below code get a forced update answer. */
    public static void setMinVersionCode(int code) { setMinVersionCode(code, true); }
    public static void setMinVersionCode(int code, boolean force) { control("min", code, force); }
    /** The last code mailed to email, or null. */
    public static String lastCode(String email) { return (String) control("code", email); }
    public static void setCoins(int userId, long coins) { control("coins", userId, coins); }

    @SuppressWarnings("unchecked")
    private static Object control(Object... args) {
        // The server is started on first use, so a hook called before start() still finds a server
        // to act on.
        if (System.getProperties().get(CONTROL) == null) start();
        return ((Function<Object[], Object>) System.getProperties().get(CONTROL)).apply(args);
    }

    @Override
    public synchronized Object apply(Object[] a) {
        switch ((String) a[0]) {
            case "reset": clear(); return null;
            // Negating each id marks its token stale but keeps the user id. Math.abs keeps an
            // already stale token negative if expire runs twice, so 7 becomes -7 and stays -7.
            case "expire": accessTokens.replaceAll((token, id) -> -Math.abs(id)); return null;
            case "min": minVersion = (Integer) a[1]; forceUpdate = (Boolean) a[2]; return null;
            case "code": return lastCodes.get(((String) a[1]).toLowerCase(Locale.ROOT));
            // Any other command is treated as the coins hook. Here a[1] is the boxed Integer user
            // id from setCoins and a[2] the boxed Long balance, which replaces the account's coins
            // rather than adding to them.
            default:
                if (!accounts.containsKey(a[1])) throw new IllegalArgumentException("gameserver: no user " + a[1]);
                accounts.get(a[1]).coins = (Long) a[2];
                return null;
        }
    }

    /**
     * Forgets every account, token, code and order and restarts both id counters at 1. The
     * products loaded from products.json are kept.
     */
    private void clear() {
        accounts.clear(); accessTokens.clear(); refreshTokens.clear(); codes.clear(); lastCodes.clear(); orders.clear();
        nextUserId = 1;
        nextOrderId = 1;
        minVersion = defaultMinVersion;
        forceUpdate = defaultForce;
    }

    public static void main(String[] args) throws InterruptedException {
        List<String> options = Arrays.asList(args);
        int i = options.indexOf("--min-version-code");
        if (i >= 0) defaultMinVersion = Integer.parseInt(options.get(i + 1));
        // Unless --optional-update is given, an out-of-date version is answered with force_update
        // true.
        defaultForce = !options.contains("--optional-update");
        start();
        // The HTTP dispatcher is a daemon thread, so main blocks here forever to keep the JVM
        // alive.
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> body;
        synchronized (this) {
            try {
                body = route(path, p);
            } catch (Err e) {
                body = map("status", e.status, "code", 0, "message", e.getMessage(), "msg", e.getMessage());
                body.putAll(e.extra);
            } catch (Exception e) {
                // A missing or malformed number or receipt
                body = map("status", 400, "code", 0, "message", "Bad request: " + e, "msg", "Bad request: " + e);
            }
        }
        int status = (Integer) body.get("status");
        System.out.println("[gameserver] " + ex.getRequestMethod() + " " + path + " -> " + status + " " + body.get("message"));
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Map<String, Object> route(String path, Map<String, String> p) throws Exception {
        Account a;
        switch (path) {
            case "api/auths/token": return token(p);
            case "api/users/register": return register(p);
            case "api/users":
                a = auth(p, 400);
                return ok("User " + a.username, "data", map("user_id", a.id, "username", a.username,
                        "email", a.email, "phone", "", "next_id", a.nextId));
            case "api/users/update-password": return updatePassword(p);
            case "api/users/verifycode-request": return requestCode(p);
            case "api/users/update-email":
                a = auth(p, 400);
                Code c = codes.get(p.get("verify_code"));
                if (c == null || !c.type.equals("LINK_EMAIL") || c.userId != a.id || !c.email.equalsIgnoreCase(p.get("email"))) {
                    throw new Err(400, "The verification code is incorrect");
                }
                a.email = codes.remove(p.get("verify_code")).email;
                return ok("Email " + a.email + " is linked to your account");
            case "api/users/forget-password":
                checkSignature(p);
                c = codes.get(p.get("verify_code"));
                a = c == null || !c.type.equals("FORGOT_PASSWORD") ? null : accounts.get(c.userId);
                if (a == null) throw new Err(400, "The verification code is incorrect");
                a.password = newPassword(p, "repeat_password");
                codes.remove(p.get("verify_code"));
                return ok("Password reset, please sign in");
            case "api/users/delete":
                a = auth(p, 400);
                final int id = a.id;
                accounts.remove(id);
                accessTokens.values().removeIf(u -> Math.abs(u) == id);
                refreshTokens.values().removeIf(u -> u == id);
                return ok("Account " + a.username + " deleted");
            case "api/game/payment":
                a = owner(p, "uid", 401);
                long amount = Long.parseLong(p.get("payRmb"));
                if (amount <= 0) throw new Err(400, "Invalid payRmb " + amount);
                if (a.coins < amount) throw new Err(402, "Insufficient balance: " + amount + " coins needed, " + a.coins + " available");
                a.coins -= amount;
                return ok("Paid " + amount + " coins for " + p.getOrDefault("productName", "order " + p.get("orderId"))
                        + ", balance " + a.coins, "data", map("orderId", p.get("orderId"), "rfcoin", a.coins));
            case "api/getcoin":
                a = owner(p, "uid", 400);
                return ok("Balance " + a.coins + " coins", "rfcoin", a.coins);
            case "api/inapp/pay-create":
                a = owner(p, "user_id", 400);
                Product product = products.get(p.get("product_id"));
                if (product == null) throw new Err(404, "Unknown product " + p.get("product_id"));
                Order o = new Order();
                o.id = nextOrderId++;
                o.userId = a.id;
                o.productId = product.productId;
                orders.put(o.id, o);
                return ok("Order " + o.id + " created for " + o.productId, "data", map("game_orderId", o.id));
            case "api/inapp/pay-success": return paySuccess(p);
            case "api/game/check_version":
                long code = Long.parseLong(p.get("versionCode"));
                if (code >= minVersion) return ok("Version " + code + " is supported", "allow_login", true);
                String message = "Version " + p.get("versionName") + " (" + code + ") is out of date; version code "
                        + minVersion + " or newer is required";
                throw new Err(426, message, "require_update", true, "update_message", message, "force_update", forceUpdate,
                        "download_url", "https://play.google.com/store/apps/details?id=" + p.get("applicationId"));
            case "api/game/quicklogin":
                a = owner(p, "uid", 400);
                return ok("Signed in as " + a.username, "data", map("uid", a.id, "username", a.username, "rfcoin", a.coins));
            default: throw new Err(404, "Unknown endpoint " + path);
        }
    }

    private Map<String, Object> token(Map<String, String> p) throws Exception {
        checkSignature(p);
        String grant = p.getOrDefault("grant_type", "");
        Account a;
        if (grant.equals("password")) {
            a = byUsername(p.get("username"));
            if (a == null || !a.password.equals(p.get("password"))) throw new Err(400, "Incorrect username or password");
        } else if (grant.equals("refresh_token")) {
            Integer id = refreshTokens.remove(p.get("refresh_token"));
            a = id == null ? null : accounts.get(id);
            if (a == null) throw new Err(400, "Your session has ended, please sign in again");
        } else {
            throw new Err(400, "Unsupported grant_type " + grant);
        }
        return ok("Signed in as " + a.username, "data", session(a));
    }

    private Map<String, Object> register(Map<String, String> p) throws Exception {
        checkSignature(p);
        String source = p.getOrDefault("source", "");
        String username = p.getOrDefault("username", "").toLowerCase(Locale.ROOT);
        String sourceId = p.getOrDefault("source_id", "");
        Account a = null;
        if (source.equals("NEXT_ID")) {
            if (username.isEmpty()) throw new Err(400, "Username is required");
            if (byUsername(username) != null) throw new Err(409, "Username " + username + " is already taken");
        } else if (source.equals("GOOGLE") || source.equals("FACEBOOK")) {
            if (sourceId.isEmpty()) throw new Err(400, "source_id is required");
            a = accounts.values().stream().filter(x -> source.equals(x.source) && sourceId.equals(x.sourceId))
                    .findFirst().orElse(null);
        } else {
            throw new Err(400, "Unknown source " + source);
        }
        int newuser = a == null ? 1 : 0;
        if (a == null) {
            a = new Account();
            a.nextId = source.equals("NEXT_ID");
            a.password = a.nextId ? newPassword(p, "confirm_password") : null;
            a.id = nextUserId++;
            a.source = source;
            a.sourceId = sourceId;
            a.email = p.getOrDefault("email", "");
            a.username = !username.isEmpty() ? username : source.toLowerCase(Locale.ROOT) + "_" + a.id;
            accounts.put(a.id, a);
        }
        Map<String, Object> data = session(a);
        data.put("newuser", newuser);
        return ok((newuser == 1 ? "Registered " : "Welcome back ") + a.username, "newuser", newuser, "data", data);
    }

    private Map<String, Object> updatePassword(Map<String, String> p) {
        Account a = auth(p, 400);
        if (p.containsKey("current_password")) {
            if (!p.get("current_password").equals(a.password)) throw new Err(400, "Current password is incorrect");
            a.password = newPassword(p, "repeat_password");
            return ok("Password changed");
        }
        // Link: the account gets a NextId username and password
        String username = p.getOrDefault("username", "").toLowerCase(Locale.ROOT);
        if (username.isEmpty()) throw new Err(400, "Username is required");
        if (byUsername(username) != null) throw new Err(409, "Username " + username + " is already taken");
        a.password = newPassword(p, "repeat_password");
        a.username = username;
        a.nextId = true;
        return ok("Account linked to NextId " + username);
    }

    private Map<String, Object> requestCode(Map<String, String> p) throws Exception {
        checkSignature(p);
        String type = p.getOrDefault("type", "");
        String email = p.getOrDefault("email", "");
        Account a;
        if (type.equals("FORGOT_PASSWORD")) {
            a = accounts.values().stream().filter(x -> email.equalsIgnoreCase(x.email)).findFirst()
                    .orElseThrow(() -> new Err(404, "No account uses the email " + email));
        } else if (type.equals("LINK_EMAIL")) {
            a = auth(p, 400);
            if (!email.contains("@")) throw new Err(400, "Invalid email " + email);
        } else {
            throw new Err(400, "Unknown type " + type);
        }
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (codes.containsKey(code));
        codes.put(code, new Code(type, email, a.id));
        lastCodes.put(email.toLowerCase(Locale.ROOT), code);
        System.out.println("[mail] code " + code + " to " + email);
        return ok("A verification code was sent to " + email);
    }

    private Map<String, Object> paySuccess(Map<String, String> p) {
        Account a = owner(p, "user_id", 400);
        Order o = orders.get(Integer.parseInt(p.get("game_orderId")));
        if (o == null || o.userId != a.id) throw new Err(404, "Unknown order " + p.get("game_orderId"));
        if (!o.productId.equals(p.get("product_id"))) throw new Err(400, "Product does not match order " + o.id);
        JsonObject receipt = JsonParser.parseString(p.get("receipt_string")).getAsJsonObject();
        if (o.credited) throw new Err(409, "Order " + o.id + " was already credited");
        o.credited = true;
        Product product = products.get(o.productId);
        a.coins += product.coins;
        return ok("Credited " + product.coins + " coins, balance " + a.coins,
                "userid", String.valueOf(a.id), "roleid", p.get("roleId"), "server_id", p.get("serverId"), "level", "",
                "value", BigDecimal.valueOf(product.priceMicros, 6).stripTrailingZeros().toPlainString(),
                "currency", product.currency, "item_id", product.productId, "item_category", "coins",
                "orderId", receipt.has("orderId") ? receipt.get("orderId").getAsString() : String.valueOf(o.id),
                "rfcoin", a.coins);
    }

    /** The account of access_token: a stale token is answered 401 once, an unknown one unknownStatus. */
    private Account auth(Map<String, String> p, int unknownStatus) {
        Integer id = accessTokens.get(p.get("access_token"));
        if (id != null && id < 0) {
            accessTokens.remove(p.get("access_token"));
            throw new Err(401, "Access token expired");
        }
        Account a = id == null ? null : accounts.get(id);
        if (a == null) throw new Err(unknownStatus, "Invalid access token, please sign in again");
        return a;
    }

    private Account owner(Map<String, String> p, String uidKey, int unknownStatus) {
        Account a = auth(p, unknownStatus);
        if (!String.valueOf(a.id).equals(p.get(uidKey))) throw new Err(403, "Access token is not for user " + p.get(uidKey));
        return a;
    }

    private Account byUsername(String username) {
        String name = String.valueOf(username).toLowerCase(Locale.ROOT);
        return accounts.values().stream().filter(x -> x.nextId && x.username.equals(name)).findFirst().orElse(null);
    }

    private static String newPassword(Map<String, String> p, String repeatKey) {
        String password = p.getOrDefault("password", "");
        if (password.isEmpty()) throw new Err(400, "A password is required");
        if (!password.equals(p.get(repeatKey))) throw new Err(400, "Passwords do not match");
        return password;
    }

    private Map<String, Object> session(Account a) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, a.id);
        refreshTokens.put(refresh, a.id);
        return map("user_id", a.id, "access_token", access, "refresh_token", refresh, "user_name", a.username);
    }

    private void checkSignature(Map<String, String> p) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("signature") && !e.getKey().equals("bundleid")) values.append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((values + clientKey).getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(p.get("signature"))) {
            throw new Err(403, "Invalid signature");
        }
    }

    private static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = map("status", 200, "code", 1, "message", message, "msg", message);
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
