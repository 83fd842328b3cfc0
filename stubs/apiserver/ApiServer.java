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
 * Sign-up: POST users (the user JSON, with the org's profile fields), POST users/{field}/uploadField
 * (a file for a file-type profile field, kept; {@link #uploadedFile}) and GET profile/images/{fileName}.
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

    /** The user's data as user/getById answers it (with emailVerified, phoneVerified, phone), or null. */
    public JsonObject userByEmail(String email) {
        User user = findUser(email);
        return user == null ? null : userJson(user);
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
        } else if (path.equals("users") && method.equals("POST")) {
            signUp(exchange, params);
        } else if (path.matches("users/[^/]+/uploadField") && method.equals("POST")) {
            uploadField(exchange, path.split("/")[1], params);
        } else if (path.matches("profile/images/[^/]+") && method.equals("GET")) {
            profileImage(exchange, path.substring("profile/images/".length()), params);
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

    // ---- sign-up and profile field files ---------------------------------------------------

    private static final int MAX_UPLOAD_BYTES = 5 * 1024 * 1024;
    /** Files uploaded for the org's file-type profile fields, by the fileName the upload answered. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** A file kept for profile field [field]; [ownerId] is the user whose profile holds it (null until then). */
    private static final class Upload {
        final String field;
        final String contentType;
        final byte[] bytes;
        volatile String ownerId;

        Upload(String field, String contentType, byte[] bytes, String ownerId) {
            this.field = field;
            this.contentType = contentType;
            this.bytes = bytes;
            this.ownerId = ownerId;
        }
    }

    /** The bytes kept under [fileName] (as users/{key}/uploadField answered it), or null. */
    public byte[] uploadedFile(String fileName) {
        Upload upload = uploads.get(fileName);
        return upload == null ? null : upload.bytes.clone();
    }

    /** The org's profile field named [name] ({"name", "type", "label", "required", "requiredAtSignup", ...}), or null. */
    private JsonObject profileField(String name) {
        if (!org.has("userProfileFields")) return null;
        for (com.google.gson.JsonElement f : org.getAsJsonArray("userProfileFields")) {
            JsonObject field = f.getAsJsonObject();
            if (field.has("name") && field.get("name").getAsString().equals(name)) return field;
        }
        return null;
    }

    private static String text(JsonObject json, String key) {
        com.google.gson.JsonElement value = json.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    /**
     * POST users: creates the account of the user JSON ("user"): fname, email (with or without the
     * org prefix), password (none or "" for accounts that log in otherwise), phone, and the org's profile
     * fields, of which those required at sign-up must be filled and file fields must name an upload.
     * Answers the new user as user/getById does.
     */
    private void signUp(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject data;
        try {
            data = com.google.gson.JsonParser.parseString(params.getOrDefault("user", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, error("Invalid user data", 400, null));
            return;
        }
        String prefix = org.get("alias").getAsString().toLowerCase(Locale.ROOT) + "-";
        String email = text(data, "email").toLowerCase(Locale.ROOT);
        if (email.startsWith(prefix)) email = email.substring(prefix.length());
        String name = text(data, "fname");
        String password = text(data, "password");
        String phone = text(data, "phone").replaceAll("[\\s-]", "");
        if (name.isEmpty()) {
            send(exchange, 400, error("Please enter your name", 400, null));
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(exchange, 400, error("Please enter a valid email", 400, null));
            return;
        }
        if (!password.isEmpty() && password.length() < 6) {
            send(exchange, 400, error("Password must be at least 6 characters", 400, null));
            return;
        }
        // the org's password policy (on unless the org turns it off), as the app checks it
        boolean policy = !org.has("passwordPolicyRequired") || org.get("passwordPolicyRequired").getAsBoolean();
        if (!password.isEmpty() && policy && !(password.length() >= 8 && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*") && password.matches(".*[0-9].*") && password.matches(".*[^A-Za-z0-9\\s].*"))) {
            send(exchange, 400, error("Password must have 8 characters with upper and lower case letters, a digit and a symbol", 400, null));
            return;
        }
        if (org.has("userProfileFields")) {
            for (com.google.gson.JsonElement f : org.getAsJsonArray("userProfileFields")) {
                JsonObject field = f.getAsJsonObject();
                String key = text(field, "name");
                if (field.has("required") && field.get("required").getAsBoolean()
                        && field.has("requiredAtSignup") && field.get("requiredAtSignup").getAsBoolean()
                        && (key.equals("phone") ? phone : text(data, key)).isEmpty()) {
                    send(exchange, 400, error("Please enter " + text(field, "label"), 400, null));
                    return;
                }
            }
        }
        // file fields hold the name of a file uploaded for that field and not yet anyone's
        java.util.List<Upload> claimed = new java.util.ArrayList<>();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : data.entrySet()) {
            JsonObject field = profileField(entry.getKey());
            String value = text(data, entry.getKey()).split("\\?")[0];
            if (field == null || !"file".equals(text(field, "type")) || value.isEmpty()) continue;
            Upload upload = uploads.get(value);
            if (upload == null || !upload.field.equals(entry.getKey()) || upload.ownerId != null) {
                send(exchange, 400, error("Please upload " + text(field, "label") + " again", 400, null));
                return;
            }
            claimed.add(upload);
        }
        User user = new User(email, password.isEmpty() ? randomToken(16) : password, name);
        synchronized (users) {
            if (findUser(email) != null) {
                send(exchange, 400, error("This email is already registered", 100, null));
                return;
            }
            for (User u : users.values()) {
                if (!phone.isEmpty() && phone.equals(u.phone)) {
                    send(exchange, 409, error("This mobile number is already registered", 409, null));
                    return;
                }
            }
            if (!phone.isEmpty()) user.phone = phone;
            for (Map.Entry<String, com.google.gson.JsonElement> field : data.entrySet()) {
                String key = field.getKey();
                if (field.getValue().isJsonPrimitive() && !key.matches("otp|password|email|phone|userId|loginToken|emailVerified|phoneVerified"
                        + "|googleIdToken|authCode|id_token|auth_code|accessToken|userID|IS_SIGN_UP")) {
                    user.profile.add(key, field.getValue());
                }
            }
            for (Upload upload : claimed) upload.ownerId = user.id;
            users.put(email, user);
        }
        send(exchange, 200, userJson(user).toString());
    }

    /**
     * POST users/{key}/uploadField (multipart, part "file"): keeps the file for the org's file-type
     * profile field [field] and answers {"fileName": ...}, the name a profile or sign-up then saves in
     * that field. During sign-up there is no session yet; a session user owns the file at once.
     */
    private void uploadField(HttpExchange exchange, String field, Map<String, String> params) throws IOException {
        JsonObject definition = profileField(field);
        if (definition == null || !"file".equals(text(definition, "type"))) {
            send(exchange, 404, error("No such file field", 404, null));
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = readAll(exchange.getRequestBody());
        if (!type.startsWith("multipart/form-data") || b < 0) {
            send(exchange, 400, error("Expected a multipart upload", 400, null));
            return;
        }
        if (body.length > MAX_UPLOAD_BYTES) {
            send(exchange, 413, error("The file is too large", 413, null));
            return;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
        // the bytes as ISO-8859-1 text keep one char per byte, so indexes match the body
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String fileName = null;
        String contentType = "application/octet-stream";
        byte[] file = null;
        for (int start = raw.indexOf(boundary); start >= 0; ) {
            int next = raw.indexOf("\r\n" + boundary, start + boundary.length());
            if (next < 0) break;
            String part = raw.substring(start + boundary.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) {
                String headers = part.substring(0, headersEnd);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (headers.matches("(?s).*[;\\s]name=\"file\".*") && name.find()) {
                    fileName = name.group(1);
                    java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
                    if (ct.find()) contentType = ct.group(1).trim();
                    file = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            start = next + 2;
        }
        if (file == null || file.length == 0) {
            send(exchange, 400, error("No file was uploaded", 400, null));
            return;
        }
        String extension = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        String kept = field + "_" + randomToken(8) + extension.toLowerCase(Locale.ROOT);
        User user = sessionUser(exchange, params);
        uploads.put(kept, new Upload(field, contentType, file, user == null ? null : user.id));
        JsonObject json = new JsonObject();
        json.addProperty("fileName", kept);
        send(exchange, 200, json.toString());
    }

    /** GET profile/images/{fileName}: a profile field's file, to the user whose profile holds it. */
    private void profileImage(HttpExchange exchange, String fileName, Map<String, String> params) throws IOException {
        Upload upload = uploads.get(fileName);
        User user = sessionUser(exchange, params);
        if (user == null) {
            send(exchange, 401, "Session time out");
        } else if (upload == null || !user.id.equals(upload.ownerId)) {
            send(exchange, 404, error("Not found", 404, null));
        } else {
            exchange.getResponseHeaders().set("Content-Type", upload.contentType);
            exchange.sendResponseHeaders(200, upload.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(upload.bytes);
            }
        }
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
