// Stands in for the app's HTTP API server (readerapi/, t/api/): a small in-memory HTTPS server on localhost.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's API on https://localhost:PORT/, kept in memory: one organisation (its config is the
 * JSON the app stores with SessionUtility.saveOrganisation), its users (passwords kept as salted
 * PBKDF2 hashes) and their sessions (random tokens).
 * <p>
 * The app reaches it through the tenant's customBaseUrl, set to {@link #host()} ("localhost:PORT"),
 * so its base URL is https://localhost:PORT/readerapi/. The TLS key comes from the keystore the
 * build makes with keytool (system properties apiserver.keystore and apiserver.storepass; defaults
 * target/apiserver/apiserver.p12 and "changeit"); a client trusts target/apiserver/apiserver-trust.p12.
 * <p>
 * Endpoints (under /readerapi/, parameters from the query string or a form body):
 * POST login, GET user/getById, POST users/{id}/logout, GET public/organisation, and GET /json
 * (what the server sees of the caller's address). An unknown session answers 401 "Session time out".
 * Verification and reset: POST users/emailVerify/sendEmail and users/emailVerify/verifyCode (email
 * codes), POST v2/signup/mobile/sendotp (SMS codes), POST users/{id}/profile (with an otp it verifies
 * the phone), POST users/resetPassword/v2. Codes are random, kept 10 minutes for 3 attempts; a test
 * reads what a user would receive with {@link #lastOtpFor} and {@link #passwordResetTokenFor}.
 */
public final class ApiServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int HASH_ITERATIONS = 10000;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JsonObject org = new JsonObject();
    /** Users by their plain email, lower-cased. */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Session tokens (authToken) to user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Codes waiting to be entered, by "email:"/"phone:" + address (or "email:" + user id for email verification). */
    private final Map<String, Otp> otps = new ConcurrentHashMap<>();
    /** The last code sent to each address (email or phone): what its owner would read. */
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Password resets requested, by user id: the token of the link sent by email. */
    private final Map<String, Otp> passwordResets = new ConcurrentHashMap<>();

    private static final long OTP_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int OTP_ATTEMPTS = 3;

    /** A code sent to [address]: valid until [expiresAt] for a few attempts. */
    private static final class Otp {
        final String code;
        final String address;
        final long expiresAt = System.currentTimeMillis() + OTP_LIFETIME_MS;
        int attemptsLeft = OTP_ATTEMPTS;

        Otp(String code, String address) {
            this.code = code;
            this.address = address;
        }
    }

    private static final class User {
        final String id = "user-" + randomToken(6);
        String email;
        final String name;
        final byte[] salt = new byte[16];
        final byte[] passwordHash;
        final String loginToken = randomToken(24);
        String phone;
        boolean emailVerified;
        boolean phoneVerified;
        /** Profile fields the user saved (users/{id}/profile). */
        final JsonObject profile = new JsonObject();

        User(String email, String password, String name) {
            this.email = email;
            this.name = name;
            RANDOM.nextBytes(salt);
            this.passwordHash = hash(password, salt);
        }

        boolean passwordMatches(String password) {
            return password != null && MessageDigest.isEqual(passwordHash, hash(password, salt));
        }
    }

    private ApiServer(int port) throws IOException, GeneralSecurityException {
        org.addProperty("_id", "org-" + randomToken(6));
        org.addProperty("name", "Sample School");
        org.addProperty("alias", "sampleschool");
        org.addProperty("type", "school");
        org.addProperty("currency", "₹");
        org.addProperty("currencyCode", "INR");
        org.addProperty("paymentGateway", "razorpay");
        org.addProperty("loginWithOTP", false);
        org.addProperty("loginWithGoogle", false);
        org.addProperty("loginWithFb", false);
        org.addProperty("ssoEnabled", false);
        org.addProperty("storeCourses", true);
        org.add("userProfileFields", new JsonArray());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port. */
    public static ApiServer start() throws IOException, GeneralSecurityException {
        return start(0);
    }

    public static ApiServer start(int port) throws IOException, GeneralSecurityException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the tenant's customBaseUrl: "localhost:PORT". */
    public String host() {
        return "localhost:" + port();
    }

    /** The organisation's config ("response" object); a test may change its settings. */
    public JsonObject org() {
        return org;
    }

    /** The organisation config as the app stores it: {"response": {...}}. */
    public String orgJson() {
        JsonObject json = new JsonObject();
        json.add("response", org);
        return json.toString();
    }

    /** Creates a user who logs in with [email] (without the org prefix) and [password]; returns the user id. */
    public String createUser(String email, String password, String name) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        User user = new User(key, password, name);
        if (users.putIfAbsent(key, user) != null) {
            throw new IllegalArgumentException("A user with this email exists: " + email);
        }
        return user.id;
    }

    // ---- requests -------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> params = params(exchange);
            String method = exchange.getRequestMethod();
            if (path.equals("/json")) {
                JsonObject ip = new JsonObject();
                ip.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, 200, ip.toString());
            } else if (path.startsWith("/readerapi/")) {
                route(exchange, method, path.substring("/readerapi/".length()), params);
            } else {
                send(exchange, 404, error("Not found", 404, null));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e.getMessage()), 500, null));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        if (path.equals("login") && method.equals("POST")) {
            login(exchange, params);
        } else if (path.equals("public/organisation") && method.equals("GET")) {
            send(exchange, 200, orgJson());
        } else if (path.equals("user/getById") && method.equals("GET")) {
            User user = sessionUser(exchange, params);
            if (user == null) {
                send(exchange, 401, "Session time out");
            } else {
                send(exchange, 200, userJson(user).toString());
            }
        } else if (path.matches("users/[^/]+/logout") && method.equals("POST")) {
            String token = params.get("authToken");
            String userId = path.split("/")[1];
            if (token != null && userId.equals(sessions.get(token))) {
                sessions.remove(token);
            }
            send(exchange, 200, "{}");
        } else if (path.equals("users/emailVerify/sendEmail") && method.equals("POST")) {
            sendEmailVerifyCode(exchange, params);
        } else if (path.equals("users/emailVerify/verifyCode") && method.equals("POST")) {
            verifyEmailCode(exchange, params);
        } else if (path.equals("v2/signup/mobile/sendotp") && method.equals("POST")) {
            sendPhoneOtp(exchange, params);
        } else if (path.matches("users/[^/]+/profile") && method.equals("POST")) {
            updateProfile(exchange, path.split("/")[1], params);
        } else if (path.equals("users/resetPassword/v2") && method.equals("POST")) {
            resetPassword(exchange, params);
        } else {
            send(exchange, 404, error("Not found", 404, null));
        }
    }

    /**
     * Email and password, or the user's loginToken (with or without the email). The email may carry the
     * org prefix the app puts before it ("alias-").
     */
    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String loginToken = params.get("loginToken");
        User user = findUser(params.get("email"));
        if (user == null && loginToken != null) {
            for (User u : users.values()) {
                if (u.loginToken.equals(loginToken)) user = u;
            }
        }
        if (user == null) {
            send(exchange, 401, error("No account with this email", 101, null));
            return;
        }
        boolean ok = loginToken != null && !loginToken.isEmpty()
                ? MessageDigest.isEqual(loginToken.getBytes(StandardCharsets.UTF_8), user.loginToken.getBytes(StandardCharsets.UTF_8))
                : user.passwordMatches(params.get("password"));
        if (!ok) {
            send(exchange, 401, error("Incorrect password", 100, "EmailPass"));
            return;
        }
        String authToken = randomToken(24);
        sessions.put(authToken, user.id);
        String login = org.get("alias").getAsString() + "-" + user.email;
        JsonObject json = userJson(user);
        json.addProperty("_id", org.get("_id").getAsString());
        json.addProperty("orgId", org.get("_id").getAsString());
        json.addProperty("orgName", org.get("name").getAsString());
        json.addProperty("userEmail", login);
        json.addProperty("email", login);
        json.addProperty("authToken", authToken);
        json.addProperty("token", authToken);
        json.addProperty("microserviceAuthToken", authToken);
        json.addProperty("communityToken", "");
        json.addProperty("sessionId", authToken);
        json.addProperty("userType", "learner");
        json.addProperty("isNewUser", false);
        json.addProperty("newUser", false);
        json.add("downloadedCourses", new JsonArray());
        send(exchange, 200, json.toString());
    }

    private User findUser(String email) {
        if (email == null) return null;
        String key = email.trim().toLowerCase(Locale.ROOT);
        String prefix = org.get("alias").getAsString().toLowerCase(Locale.ROOT) + "-";
        User user = users.get(key);
        if (user == null && key.startsWith(prefix)) user = users.get(key.substring(prefix.length()));
        return user;
    }

    /** The user of the session the request names (userId and authToken, or an Authorization header token). */
    private User sessionUser(HttpExchange exchange, Map<String, String> params) {
        String token = params.get("authToken");
        if (token == null || token.isEmpty()) token = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = token == null ? null : sessions.get(token);
        String claimed = params.get("userId");
        if (userId == null || (claimed != null && !claimed.isEmpty() && !claimed.equals(userId))) return null;
        for (User u : users.values()) {
            if (u.id.equals(userId)) return u;
        }
        return null;
    }

    private JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("userId", user.id);
        json.addProperty("fname", user.name);
        json.addProperty("firstName", user.name);
        json.addProperty("fullName", user.name);
        json.addProperty("userName", user.name);
        json.addProperty("email", org.get("alias").getAsString() + "-" + user.email);
        json.addProperty("loginToken", user.loginToken);
        json.addProperty("dummyEmail", false);
        json.addProperty("signUp", true);
        for (Map.Entry<String, com.google.gson.JsonElement> field : user.profile.entrySet()) {
            json.add(field.getKey(), field.getValue());
        }
        if (user.phone != null) json.addProperty("phone", user.phone);
        json.addProperty("emailVerified", user.emailVerified);
        json.addProperty("phoneVerified", user.phoneVerified);
        return json;
    }

    // ---- verification codes and password reset --------------------------------------------

    /** The last code sent to [address] (an email or a phone number with its dial code), or null. */
    public String lastOtpFor(String address) {
        return address == null ? null : outbox.get(address.trim().toLowerCase(Locale.ROOT));
    }

    /** The token of the password-reset link sent to [email] (still valid), or null if none was asked for. */
    public String passwordResetTokenFor(String email) {
        User user = findUser(email);
        Otp reset = user == null ? null : passwordResets.get(user.id);
        return reset == null || reset.expiresAt < System.currentTimeMillis() ? null : reset.code;
    }

    /** The user's data as user/getById answers it (with emailVerified, phoneVerified, phone), or null. */
    public JsonObject userByEmail(String email) {
        User user = findUser(email);
        return user == null ? null : userJson(user);
    }

    /** Makes a random code of [length] digits for [key], "sends" it to [address] and keeps it for checking. */
    private String issueOtp(String key, String address, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(RANDOM.nextInt(10));
        otps.put(key, new Otp(code.toString(), address));
        outbox.put(address.trim().toLowerCase(Locale.ROOT), code.toString());
        return code.toString();
    }

    /**
     * Checks [code] against the one kept for [key]: null when it matches (the code is then used up),
     * else the reason. A wrong code costs an attempt; the last one drops the code.
     */
    private String checkOtp(String key, String code) {
        Otp otp = otps.get(key);
        if (otp == null) return "Please request a new code";
        synchronized (otp) {
            if (otp.expiresAt < System.currentTimeMillis() || otp.attemptsLeft <= 0) {
                otps.remove(key, otp);
                return "The code has expired, please request a new one";
            }
            if (code == null || !MessageDigest.isEqual(code.trim().getBytes(StandardCharsets.UTF_8),
                    otp.code.getBytes(StandardCharsets.UTF_8))) {
                if (--otp.attemptsLeft <= 0) otps.remove(key, otp);
                return "Invalid OTP";
            }
            otps.remove(key, otp);
            return null;
        }
    }

    private static String phoneKey(String phone) {
        return "phone:" + phone.replaceAll("[\\s-]", "");
    }

    private static JsonObject verifyAnswer(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.addProperty("message", message);
        return json;
    }

    /**
     * Email verification, step 1: the session user asks for a code at [email] (their address, or a new
     * one no other account has); otpLength digits, 5 when not given.
     */
    private void sendEmailVerifyCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = sessionUser(exchange, params);
        if (user == null) {
            send(exchange, 401, "Session time out");
            return;
        }
        String email = params.get("email") == null ? "" : params.get("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(exchange, 400, error("Please enter a valid email", 400, null));
            return;
        }
        User owner = findUser(email);
        if (owner != null && owner != user) {
            send(exchange, 409, error("This email is already registered", 409, null));
            return;
        }
        int length = 5;
        try {
            if (params.get("otpLength") != null) length = Math.max(4, Math.min(8, Integer.parseInt(params.get("otpLength"))));
        } catch (NumberFormatException ignored) {
        }
        issueOtp("email:" + user.id, email, length);
        send(exchange, 200, verifyAnswer("A code was sent to " + email).toString());
    }

    /** Email verification, step 2: the code the session user received; the address it went to becomes verified. */
    private void verifyEmailCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = sessionUser(exchange, params);
        if (user == null) {
            send(exchange, 401, "Session time out");
            return;
        }
        Otp pending = otps.get("email:" + user.id);
        String failure = checkOtp("email:" + user.id, params.get("code"));
        if (failure != null) {
            send(exchange, 400, error(failure, 400, null));
            return;
        }
        synchronized (users) {
            if (!pending.address.equals(user.email)) {
                if (users.putIfAbsent(pending.address, user) != null) {
                    send(exchange, 409, error("This email is already registered", 409, null));
                    return;
                }
                users.remove(user.email, user);
                user.email = pending.address;
            }
            user.emailVerified = true;
        }
        send(exchange, 200, verifyAnswer("Email verified").toString());
    }

    /**
     * A 4-digit code by SMS to [phone] (with its dial code), checked later where the phone is verified
     * or logged in with. "unique" tells whether no account has this phone yet.
     */
    private void sendPhoneOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String phone = params.get("phone") == null ? "" : params.get("phone").replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?[0-9]{5,15}")) {
            send(exchange, 400, error("Please enter a valid mobile number", 400, null));
            return;
        }
        boolean unique = true;
        for (User u : users.values()) {
            if (phone.equals(u.phone)) unique = false;
        }
        issueOtp(phoneKey(phone), phone, 4);
        JsonObject json = verifyAnswer("OTP sent to " + phone);
        json.addProperty("unique", unique);
        send(exchange, 200, json.toString());
    }

    /**
     * Saves the fields of userData (JSON) to the session user's profile. With an "otp", the phone
     * (userData's, else the stored one) is verified by it first, and stored as verified.
     */
    private void updateProfile(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        User user = sessionUser(exchange, params);
        if (user == null || !user.id.equals(userId)) {
            send(exchange, 401, "Session time out");
            return;
        }
        JsonObject data;
        try {
            data = com.google.gson.JsonParser.parseString(params.getOrDefault("userData", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, error("Invalid user data", 400, null));
            return;
        }
        String phone = data.has("phone") && !data.get("phone").isJsonNull() ? data.get("phone").getAsString().replaceAll("[\\s-]", "") : user.phone;
        if (data.has("otp") && !data.get("otp").isJsonNull()) {
            String failure = phone == null ? "Please enter your mobile number" : checkOtp(phoneKey(phone), data.get("otp").getAsString());
            if (failure != null) {
                send(exchange, 400, error(failure, 400, null));
                return;
            }
            user.phone = phone;
            user.phoneVerified = true;
        } else if (phone != null && !phone.equals(user.phone)) {
            user.phone = phone;
            user.phoneVerified = false;
        }
        for (Map.Entry<String, com.google.gson.JsonElement> field : data.entrySet()) {
            String key = field.getKey();
            if (field.getValue().isJsonPrimitive() && !key.matches("otp|password|email|phone|userId|loginToken|emailVerified|phoneVerified")) {
                user.profile.add(key, field.getValue());
            }
        }
        send(exchange, 200, "{}");
    }

    /**
     * Records a password reset for the account of [email] (with or without the org prefix) and "sends"
     * its link; the answer carries no message, so the app shows its own confirmation.
     */
    private void resetPassword(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = findUser(params.get("email"));
        if (user == null) {
            send(exchange, 404, error("No account with this email", 101, null));
            return;
        }
        passwordResets.put(user.id, new Otp(randomToken(16), user.email));
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        send(exchange, 200, json.toString());
    }

    private static String error(String message, int code, String type) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.addProperty("code", code);
        json.addProperty("errorCode", code);
        if (type != null) json.addProperty("type", type);
        return json.toString();
    }

    // ---- plumbing --------------------------------------------------------------------------

    /** Query string and form body parameters; the body wins. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseInto(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseInto(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseInto(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") || body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("apiserver.keystore", "target/apiserver/apiserver.p12");
        char[] password = System.getProperty("apiserver.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, RANDOM);
        return context;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Starts the server by hand: {@code ApiServer [port] [email password [name]]}; the optional
     * user is created at once. Runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        if (args.length >= 3) {
            server.createUser(args[1], args[2], args.length > 3 ? args[3] : args[1]);
        }
        System.out.println("API server on https://" + server.host() + "/readerapi/ (customBaseUrl " + server.host() + ")");
        Thread.currentThread().join();
    }
}
