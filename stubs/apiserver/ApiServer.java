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
 * Social sign-in: POST login with group google (id_token, auth_code), kakao or fb (accessToken) takes only
 * a token that this server's stand-in identity provider issued ({@link #signInAt}) for an existing user.
 * Sign-up: POST users (the user JSON, with the org's profile fields), POST users/{field}/uploadField
 * (a file for a file-type profile field, kept; {@link #uploadedFile}) and GET profile/images/{fileName}.
 * Codes by SMS: GET webhook/user/validate/send/otp (login) or POST v2/signup/mobile/sendotp, checked by
 * POST webhook/login/otp/validate (then POST login, group otp) or POST users/{id}/profile with an otp
 * (the phone becomes verified). Codes by email: POST users/sendEmailOtp and users/verifyEmailOtp (sign
 * in or up), POST users/emailVerify/sendEmail and users/emailVerify/verifyCode (verify the email).
 * POST users/resetPassword/v2 sends a password-reset link. Codes are random digits, kept 10 minutes for
 * 3 attempts and used once; a test reads what a user would receive with {@link #lastOtpFor}.
 * The eBook library's endpoints are LibraryApi's; user/getById carries the user's downloadedBooks.
 */
public final class ApiServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int HASH_ITERATIONS = 10000;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JsonObject org = new JsonObject();
    /** Users by their plain email, lower-cased. */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Session tokens (authToken) to user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The community chat (CommunityApi): its REST paths and its socket. */
    private final CommunityApi community = new CommunityApi(this);
    /** The store's catalogue, orders, promo codes and credits (CheckoutApi). */
    private final CheckoutApi checkout = new CheckoutApi(this);
    /** Live sessions and live classes (LiveSessionApi): their REST paths and live events. */
    private final LiveSessionApi liveSessions = new LiveSessionApi(this);

    private static final class User {
        final String id = "user-" + randomToken(6);
        String email;
        final String name;
        final byte[] salt = new byte[16];
        byte[] passwordHash;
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
        org.addProperty("currency", "INR");
        org.addProperty("currencyCode", "INR");
        org.addProperty("paymentGateway", "razorpay");
        org.addProperty("loginWithOTP", false);
        org.addProperty("loginWithGoogle", false);
        org.addProperty("loginWithFb", false);
        org.addProperty("ssoEnabled", false);
        org.addProperty("storeCourses", true);
        org.addProperty("downloadsPerBook", "2");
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
        community.stop();
        liveSessions.stop();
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

    /** The community chat's groups, channels and messages. */
    public CommunityApi community() {
        return community;
    }

    /** The catalogue, orders, promo codes, credits and membership. */
    public CheckoutApi checkout() {
        return checkout;
    }

    /** The live sessions, their classes and live events. */
    public LiveSessionApi liveSessions() {
        return liveSessions;
    }

    /** The user (as user/getById answers it) whose session [token] is, or null. */
    JsonObject userForToken(String token) {
        String userId = token == null ? null : sessions.get(token);
        for (User u : users.values()) {
            if (u.id.equals(userId)) return userJson(u);
        }
        return null;
    }

    /** Every user, as user/getById answers them. */
    java.util.List<JsonObject> users() {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (User u : users.values()) list.add(userJson(u));
        return list;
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
            } else if (path.equals("/readerapi/login") && method.equals("POST") && SOCIAL_GROUPS.contains(String.valueOf(params.get("group")))) {
                socialLogin(exchange, params);
            } else if (path.startsWith("/readerapi/")) {
                route(exchange, method, path.substring("/readerapi/".length()), params);
            } else if (path.startsWith("/t/api/") && store.routeMicro(exchange, method, path.substring("/t/api/".length()), params)) {
                // answered by StoreApi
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
        if (path.equals("login") && method.equals("POST") && "otp".equals(params.get("group")) && !params.containsKey("loginToken")) {
            otpLogin(exchange, params);
        } else if (path.equals("login") && method.equals("POST")) {
            login(exchange, params);
        } else if (path.equals("public/organisation") && method.equals("GET")) {
            send(exchange, 200, orgJson());
        } else if (path.equals("user/getById") && method.equals("GET")) {
            User user = sessionUser(exchange, params);
            if (user == null) {
                send(exchange, 401, "Session time out");
            } else {
                JsonObject json = userJson(user);
                json.add("downloadedBooks", library.downloadedBooks(user.id));
                send(exchange, 200, json.toString());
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
        } else if (path.equals("webhook/user/validate/send/otp") && method.equals("GET")) {
            sendPhoneLoginOtp(exchange, params);
        } else if (path.equals("v2/signup/mobile/sendotp") && method.equals("POST")) {
            sendPhoneOtp(exchange, params);
        } else if (path.equals("webhook/login/otp/validate") && method.equals("POST")) {
            verifyPhoneOtp(exchange, params);
        } else if (path.equals("users/sendEmailOtp") && method.equals("POST")) {
            sendEmailOtp(exchange, params);
        } else if (path.equals("users/verifyEmailOtp") && method.equals("POST")) {
            verifyEmailOtp(exchange, params);
        } else if (path.equals("users/emailVerify/sendEmail") && method.equals("POST")) {
            sendEmailVerifyCode(exchange, params);
        } else if (path.equals("users/emailVerify/verifyCode") && method.equals("POST")) {
            verifyEmailCode(exchange, params);
        } else if (path.matches("users/[^/]+/profile") && method.equals("POST")) {
            updateProfile(exchange, path.split("/")[1], params);
        } else if (path.equals("users/resetPassword/v2") && method.equals("POST")) {
            resetPassword(exchange, params);
        } else if (profiles.route(exchange, method, path, params)) {
            // answered by ProfileApi
        } else if (store.route(exchange, method, path, params)) {
            // answered by StoreApi
        } else if (quizzes.route(exchange, method, path, params)) {
            // answered by QuizApi
        } else if (checkout.route(exchange, method, path, params)) {
            // answered by CheckoutApi
        } else if (library.route(exchange, method, path, params)) {
            // answered by LibraryApi
        } else if (videos.route(exchange, method, path, params)) {
            // answered by VideoApi
        } else if (path.startsWith("community/")) {
            community.handle(exchange, method, path, params);
        } else if (liveSessions.route(exchange, method, path, params)) {
            // answered by LiveSessionApi
        } else if (push.route(exchange, method, path, params)) {
            // answered by PushApi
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

    private final StoreApi store = new StoreApi(this);

    /** The store: its items and packages, reviews, hashtags, affiliate links and AI avatars. */
    public StoreApi store() {
        return store;
    }

    private final ProfileApi profiles = new ProfileApi(this);

    private final LibraryApi library = new LibraryApi(this);

    /** The school's eBooks, the users' libraries, their offline downloads, bookmarks and annotations. */
    public LibraryApi library() {
        return library;
    }

    private final VideoApi videos = new VideoApi(this);

    /** The school's videos, their captions, and what each user watched of them and of courses. */
    public VideoApi videos() {
        return videos;
    }

    /** Account deletion requests and reports of abuse. */
    public ProfileApi profiles() {
        return profiles;
    }

    private final QuizApi quizzes = new QuizApi(this);

    /** Quizzes: assessments, attempts and their grading, reports, bookmarks, error reports and answer files. */
    public QuizApi quizzes() {
        return quizzes;
    }

    private final PushApi push = new PushApi(this);

    /** The users' push tokens. */
    public PushApi push() {
        return push;
    }

    /** The id of the request's session user; null without a valid session. */
    String sessionUserId(HttpExchange exchange, Map<String, String> params) {
        User user = sessionUser(exchange, params);
        return user == null ? null : user.id;
    }

    /** The saved profile fields of the user with this id (part of the user JSON), or null. */
    JsonObject profileOf(String userId) {
        for (User u : users.values()) {
            if (u.id.equals(userId)) return u.profile;
        }
        return null;
    }

    /** Gives the user with this id the password [next] when [current] is their password; false otherwise. */
    boolean changePassword(String userId, String current, String next) {
        for (User u : users.values()) {
            if (u.id.equals(userId) && u.passwordMatches(current)) {
                u.passwordHash = hash(next, u.salt);
                return true;
            }
        }
        return false;
    }

    /** Ends every session of the user with this id. */
    void endSessions(String userId) {
        sessions.values().removeIf(userId::equals);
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
    /** Fields of a user JSON that belong to the account or the sign-in, not to the profile. */
    private static final String NOT_PROFILE_FIELDS = "otp|password|email|phone|userId|loginToken|emailVerified|phoneVerified"
            + "|googleIdToken|authCode|id_token|auth_code|accessToken|userID|IS_SIGN_UP";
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

    static String text(JsonObject json, String key) {
        com.google.gson.JsonElement value = json.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    /** Why [password] may not be a new password (too short, or against the org's password policy), or null. */
    String passwordProblem(String password) {
        if (password.length() < 6) return "Password must be at least 6 characters";
        // the org's password policy (on unless the org turns it off), as the app checks it
        boolean policy = !org.has("passwordPolicyRequired") || org.get("passwordPolicyRequired").getAsBoolean();
        if (policy && !(password.length() >= 8 && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*") && password.matches(".*[0-9].*") && password.matches(".*[^A-Za-z0-9\\s].*"))) {
            return "Password must have 8 characters with upper and lower case letters, a digit and a symbol";
        }
        return null;
    }

    /** Keeps the plain fields of [data] in the user's profile, but none of the account's own. */
    private static void saveProfileFields(User user, JsonObject data) {
        for (Map.Entry<String, com.google.gson.JsonElement> field : data.entrySet()) {
            if (field.getValue().isJsonPrimitive() && !field.getKey().matches(NOT_PROFILE_FIELDS)) {
                user.profile.add(field.getKey(), field.getValue());
            }
        }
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
        String phone = text(data, "phone").isEmpty() ? "" : normalizePhone(text(data, "phone"));
        if (name.isEmpty()) {
            send(exchange, 400, error("Please enter your name", 400, null));
            return;
        }
        if (!email.matches(EMAIL)) {
            send(exchange, 400, error("Please enter a valid email", 400, null));
            return;
        }
        if (!password.isEmpty() && passwordProblem(password) != null) {
            send(exchange, 400, error(passwordProblem(password), 400, null));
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
            if (!phone.isEmpty() && !usersWithPhone(phone).isEmpty()) {
                send(exchange, 409, error("This mobile number is already registered", 409, null));
                return;
            }
            if (!phone.isEmpty()) user.phone = phone;
            saveProfileFields(user, data);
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
        FilePart part = filePart(exchange);
        if (part == null) return;
        String fileName = part.fileName;
        String extension = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        String kept = field + "_" + randomToken(8) + extension.toLowerCase(Locale.ROOT);
        User user = sessionUser(exchange, params);
        uploads.put(kept, new Upload(field, part.contentType, part.bytes, user == null ? null : user.id));
        JsonObject json = new JsonObject();
        json.addProperty("fileName", kept);
        send(exchange, 200, json.toString());
    }

    /** A file sent in a multipart upload: its name, content type and bytes. */
    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** The part "file" of a multipart upload; else answers 400 (413 when too large) and returns null. */
    static FilePart filePart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = readAll(exchange.getRequestBody());
        if (!type.startsWith("multipart/form-data") || b < 0) {
            send(exchange, 400, error("Expected a multipart upload", 400, null));
            return null;
        }
        if (body.length > MAX_UPLOAD_BYTES) {
            send(exchange, 413, error("The file is too large", 413, null));
            return null;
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
            return null;
        }
        return new FilePart(fileName, contentType, file);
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

    // ---- codes by SMS or email: OTP login, email OTP, email and phone verification, password reset

    /** How long a sent code (and a verified phone's login) stays good, and how many tries a code allows. */
    private static final long CODE_VALID_MS = 10 * 60 * 1000L;
    private static final int CODE_ATTEMPTS = 3;
    /** The token of a password-reset link, longer than a code a user types. */
    private static final int RESET_TOKEN_DIGITS = 24;

    /** A code of random digits sent to [address] (a normalized phone or email); an email sign-up keeps the [name] sent with it. */
    private static final class Code {
        final String value;
        final String address;
        final String name;
        final long sentAt = System.nanoTime();
        final long expiresAt = System.currentTimeMillis() + CODE_VALID_MS;
        int attemptsLeft = CODE_ATTEMPTS;

        Code(int digits, String address, String name) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits; i++) sb.append(RANDOM.nextInt(10));
            this.value = sb.toString();
            this.address = address;
            this.name = name;
        }

        /** Null when [entered] is this code (then used up), else why not; a wrong code uses up a try. */
        synchronized String check(String entered) {
            if (attemptsLeft <= 0 || expiresAt < System.currentTimeMillis()) {
                attemptsLeft = 0;
                return "The code has expired, please request a new one";
            }
            if (entered != null && MessageDigest.isEqual(entered.trim().getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8))) {
                attemptsLeft = 0;
                return null;
            }
            return --attemptsLeft > 0 ? "Invalid OTP" : "Too many wrong attempts, please request a new code";
        }
    }

    /**
     * Codes waiting to be entered, by what they prove: "phone:" + phone (login or verification),
     * "email:" + email (email OTP sign-in/up), "verify:" + user id (email verification, sent to the
     * address asked for), "reset:" + user id (password-reset link).
     */
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** Phones whose code was verified, to when a login with them (POST login, group otp) may follow. */
    private final Map<String, Long> verifiedPhones = new ConcurrentHashMap<>();

    /** Gives the user with [email] the phone [phone]; other users may have it too. */
    public void setPhone(String email, String phone) {
        User user = findUser(email);
        if (user == null) throw new IllegalArgumentException("No user with this email: " + email);
        user.phone = normalizePhone(phone);
    }

    /** The code last sent to [phoneOrEmail] and still good, as the SMS or the mail shows it; null if none. */
    public String lastOtpFor(String phoneOrEmail) {
        String address = addressOf(phoneOrEmail);
        Code last = null;
        for (Code code : codes.values()) {
            if (code.address.equals(address) && code.expiresAt >= System.currentTimeMillis()
                    && (last == null || code.sentAt > last.sentAt)) last = code;
        }
        return last == null ? null : last.value;
    }

    /** Makes a code of [digits] random digits for [key] and "sends" it to [address] (replacing the one before). */
    private void sendCode(String key, String address, int digits, String name) {
        codes.put(key, new Code(digits, address, name));
    }

    /**
     * The code kept for [key] when [entered] is it (the code is then used up). Else answers 400 with
     * the reason and returns null.
     */
    private Code takeCode(HttpExchange exchange, String key, String entered) throws IOException {
        Code code = codes.get(key);
        String problem = code == null ? "Please request a new code" : code.check(entered);
        if (code != null && code.attemptsLeft <= 0) codes.remove(key, code);
        if (problem == null) return code;
        send(exchange, 400, error(problem, 400, null));
        return null;
    }

    /** Sends a 4-digit code by SMS to [phone]; returns the normalized phone, or answers 400 and returns null. */
    private String sendSms(HttpExchange exchange, String phone) throws IOException {
        String number = normalizePhone(phone);
        if (!number.matches("\\+[0-9]{5,15}")) {
            send(exchange, 400, error("Please enter a valid mobile number", 400, null));
            return null;
        }
        sendCode("phone:" + number, number, 4, null);
        return number;
    }

    /** {"response": true, "message": [message]}. */
    private static JsonObject answer(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.addProperty("message", message);
        return json;
    }

    /**
     * GET webhook/user/validate/send/otp (phone or email, resend, ...): sends a code to the phone;
     * "flow" tells whether the phone (or the email, which gets no code) has an account.
     */
    private void sendPhoneLoginOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = params.get("email");
        if (params.get("phone") == null && email != null && email.contains("@")) {
            JsonObject json = new JsonObject();
            json.addProperty("response", true);
            json.addProperty("flow", findUser(email) == null ? "signup" : "login");
            send(exchange, 200, json.toString());
            return;
        }
        String phone = sendSms(exchange, params.get("phone"));
        if (phone == null) return;
        JsonObject json = answer("OTP sent to " + phone);
        json.addProperty("flow", usersWithPhone(phone).isEmpty() ? "signup" : "login");
        send(exchange, 200, json.toString());
    }

    /**
     * POST v2/signup/mobile/sendotp (phone): sends a code to a phone to verify or sign up with;
     * "unique" tells whether no account has this phone yet.
     */
    private void sendPhoneOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String phone = sendSms(exchange, params.get("phone"));
        if (phone == null) return;
        JsonObject json = answer("OTP sent to " + phone);
        json.addProperty("unique", usersWithPhone(phone).isEmpty());
        send(exchange, 200, json.toString());
    }

    /**
     * POST webhook/login/otp/validate (phone, otp): checks the phone's code; the phone may then log in
     * once. Answers whether one account has this phone (unique) or the emails of several (multipleUsers).
     */
    private void verifyPhoneOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String phone = normalizePhone(params.get("phone"));
        if (takeCode(exchange, "phone:" + phone, params.get("otp")) == null) return;
        verifiedPhones.put(phone, System.currentTimeMillis() + CODE_VALID_MS);
        java.util.List<User> found = usersWithPhone(phone);
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.addProperty("unique", found.size() == 1);
        json.addProperty("flow", found.isEmpty() ? "signup" : "login");
        if (found.size() > 1) {
            JsonArray emails = new JsonArray();
            for (User u : found) emails.add(u.email);
            json.add("multipleUsers", emails);
        }
        send(exchange, 200, json.toString());
    }

    /**
     * POST login, group otp, with a phone verified just before: logs in the phone's only user, or
     * the one of its users the email names.
     */
    private void otpLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        String phone = normalizePhone(params.get("phone"));
        Long until = verifiedPhones.get(phone);
        if (until == null || until < System.currentTimeMillis()) {
            send(exchange, 401, error("Please verify your phone number first", 401, null));
            return;
        }
        java.util.List<User> found = usersWithPhone(phone);
        String email = params.get("email");
        User user = null;
        if (email != null && !email.isEmpty()) {
            User named = findUser(email);
            if (found.contains(named)) user = named;
        } else if (found.size() == 1) {
            user = found.get(0);
        }
        if (user == null) {
            send(exchange, 401, error(found.size() > 1 && (email == null || email.isEmpty())
                    ? "Choose the account to log in to" : "No account with this phone number", 101, null));
            return;
        }
        verifiedPhones.remove(phone);
        // the verified phone stands for the user's login token
        params.put("loginToken", user.loginToken);
        login(exchange, params);
    }

    /**
     * POST users/sendEmailOtp (email, type signup|signin, name, clientIP, userData): sends a 5-digit
     * code to the email; signing in needs an account, signing up keeps the name for the new one.
     */
    private void sendEmailOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = addressOf(params.get("email"));
        if (!email.matches(EMAIL)) {
            send(exchange, 400, error("Please enter a valid email", 400, null));
            return;
        }
        JsonObject json;
        if ("signin".equals(params.get("type")) && findUser(email) == null) {
            json = answer("No account with this email, please sign up");
            json.addProperty("response", false);
        } else {
            sendCode("email:" + email, email, 5, params.get("name"));
            json = answer("OTP sent to " + email);
        }
        send(exchange, 200, json.toString());
    }

    /**
     * POST users/verifyEmailOtp (email, code): checks the email's code and signs its user in, or up
     * (a new user with the name sent with the code, signUp true); answers the session.
     */
    private void verifyEmailOtp(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = addressOf(params.get("email"));
        Code sent = takeCode(exchange, "email:" + email, params.get("code"));
        if (sent == null) return;
        User user = findUser(email);
        boolean signUp = user == null;
        if (signUp) {
            String name = sent.name == null || sent.name.isBlank() ? email.substring(0, email.indexOf('@')) : sent.name.trim();
            createUser(email, randomToken(16), name);
            user = findUser(email);
        }
        String authToken = randomToken(24);
        sessions.put(authToken, user.id);
        JsonObject json = userJson(user);
        json.addProperty("success", true);
        json.addProperty("authToken", authToken);
        json.addProperty("userPhone", user.phone);
        json.addProperty("signUp", signUp);
        send(exchange, 200, json.toString());
    }

    /**
     * POST users/emailVerify/sendEmail (email, otpLength): sends the session user a code at [email]
     * (their address, or a new one no other account has); otpLength digits, 5 when not given.
     */
    private void sendEmailVerifyCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = sessionUser(exchange, params);
        if (user == null) {
            send(exchange, 401, "Session time out");
            return;
        }
        String email = addressOf(params.get("email"));
        if (!email.matches(EMAIL)) {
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
        sendCode("verify:" + user.id, email, length, null);
        send(exchange, 200, answer("A code was sent to " + email).toString());
    }

    /** POST users/emailVerify/verifyCode (code): the session user's code; the address it went to becomes their verified email. */
    private void verifyEmailCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = sessionUser(exchange, params);
        if (user == null) {
            send(exchange, 401, "Session time out");
            return;
        }
        Code sent = takeCode(exchange, "verify:" + user.id, params.get("code"));
        if (sent == null) return;
        synchronized (users) {
            if (!sent.address.equals(user.email)) {
                if (users.putIfAbsent(sent.address, user) != null) {
                    send(exchange, 409, error("This email is already registered", 409, null));
                    return;
                }
                users.remove(user.email, user);
                user.email = sent.address;
            }
            user.emailVerified = true;
        }
        send(exchange, 200, answer("Email verified").toString());
    }

    /**
     * POST users/{id}/profile (userData JSON): saves its fields to the session user's profile. With an
     * "otp", the phone (userData's, else the stored one) is verified by its SMS code first and stored as verified;
     * so is a phone whose code was checked just before.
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
        String phone = text(data, "phone").isEmpty() ? user.phone : normalizePhone(text(data, "phone"));
        if (!text(data, "otp").isEmpty()) {
            if (phone == null) {
                send(exchange, 400, error("Please enter your mobile number", 400, null));
                return;
            }
            if (takeCode(exchange, "phone:" + phone, text(data, "otp")) == null) return;
            user.phone = phone;
            user.phoneVerified = true;
        } else if (phone != null && verifiedPhones.getOrDefault(phone, 0L) >= System.currentTimeMillis()) {
            // its code was checked just before (webhook/login/otp/validate)
            verifiedPhones.remove(phone);
            user.phone = phone;
            user.phoneVerified = true;
        } else if (phone != null && !phone.equals(user.phone)) {
            user.phone = phone;
            user.phoneVerified = false;
        }
        saveProfileFields(user, data);
        send(exchange, 200, "{}");
    }

    /**
     * POST users/resetPassword/v2 (email, with or without the org prefix): "sends" the account a
     * password-reset link; the answer carries no message, so the app shows its own confirmation.
     */
    private void resetPassword(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = findUser(params.get("email"));
        if (user == null) {
            send(exchange, 404, error("No account with this email", 101, null));
            return;
        }
        sendCode("reset:" + user.id, user.email, RESET_TOKEN_DIGITS, null);
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        send(exchange, 200, json.toString());
    }

    /** The users with [phone] (normalized), in the order of their emails. */
    private java.util.List<User> usersWithPhone(String phone) {
        java.util.List<User> found = new java.util.ArrayList<>();
        for (User u : users.values()) {
            if (phone.equals(u.phone)) found.add(u);
        }
        found.sort((a, b) -> a.email.compareTo(b.email));
        return found;
    }

    /** "+" and the digits of a phone with its country code ("+91 98765-43210" -> "+919876543210"). */
    private static String normalizePhone(String phone) {
        return phone == null ? "" : "+" + phone.replaceAll("[^0-9]", "");
    }

    /** An email without the org prefix, lower-case, or a normalized phone: where a code is sent. */
    private String addressOf(String phoneOrEmail) {
        if (phoneOrEmail == null) return "";
        if (!phoneOrEmail.contains("@")) return normalizePhone(phoneOrEmail);
        String key = phoneOrEmail.trim().toLowerCase(Locale.ROOT);
        String prefix = org.get("alias").getAsString().toLowerCase(Locale.ROOT) + "-";
        return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
    }

    private static String error(String message, int code, String type) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.addProperty("code", code);
        json.addProperty("errorCode", code);
        if (type != null) json.addProperty("type", type);
        return json.toString();
    }

    // ---- social sign-in ----------------------------------------------------------------------

    private static final java.util.Set<String> SOCIAL_GROUPS = java.util.Set.of("google", "kakao", "fb");
    private static final long SOCIAL_TOKEN_LIFETIME_MS = 10 * 60 * 1000L;
    /** Tokens the stand-in identity provider issued (Google id_token, Kakao code) and what they stand for. */
    private final Map<String, SocialGrant> socialGrants = new ConcurrentHashMap<>();

    /** A sign-in at [provider] by the user [userId]; Google's comes with an authorization [code]. */
    private static final class SocialGrant {
        final String provider;
        final String userId;
        final String code;
        final long expiresAt = System.currentTimeMillis() + SOCIAL_TOKEN_LIFETIME_MS;

        SocialGrant(String provider, String userId, String code) {
            this.provider = provider;
            this.userId = userId;
            this.code = code;
        }
    }

    /**
     * The stand-in identity provider behind the sign-in pages the app opens in a browser tab
     * (https://HOST/t/public/google/authenticate?redirectUri=..., https://HOST/public/kakao/authenticate?redirectUrl=...):
     * the user with [email] signs in there. Returns the address the browser is then sent back to, the page's
     * redirect with the provider's answer: id_token and code (Google) or code (Kakao).
     */
    public String signInAt(String url, String email) {
        java.net.URI uri = java.net.URI.create(url);
        Map<String, String> query = new HashMap<>();
        parseInto(uri.getRawQuery(), query);
        String provider = uri.getPath().equals("/t/public/google/authenticate") ? "google"
                : uri.getPath().equals("/public/kakao/authenticate") ? "kakao" : null;
        String redirect = "google".equals(provider) ? query.get("redirectUri") : query.get("redirectUrl");
        if (provider == null || redirect == null || !host().equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Not a sign-in page of this server: " + url);
        }
        User user = findUser(email);
        if (user == null) throw new IllegalArgumentException("No account with this email: " + email);
        String token = randomToken(24);
        String code = "google".equals(provider) ? randomToken(16) : null;
        socialGrants.put(token, new SocialGrant(provider, user.id, code));
        return redirect + (redirect.contains("?") ? "&" : "?")
                + ("google".equals(provider) ? "id_token=" + token + "&code=" + code : "code=" + token);
    }

    /**
     * POST login with a social group: Google sends id_token and auth_code, Kakao its code and Facebook its
     * token as accessToken. Only a token the identity provider issued for that provider, unexpired, passes;
     * the answer is the user's session as for a password login.
     */
    private void socialLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        String group = params.get("group");
        String token = "google".equals(group) ? params.get("id_token") : params.get("accessToken");
        SocialGrant grant = token == null ? null : socialGrants.get(token);
        boolean valid = grant != null && grant.provider.equals(group) && grant.expiresAt > System.currentTimeMillis()
                && (grant.code == null || MessageDigest.isEqual(grant.code.getBytes(StandardCharsets.UTF_8),
                        String.valueOf(params.get("auth_code")).getBytes(StandardCharsets.UTF_8)));
        User user = null;
        for (User u : users.values()) {
            if (valid && u.id.equals(grant.userId)) user = u;
        }
        if (user == null) {
            send(exchange, 401, error("Your sign-in could not be verified. Please try again.", 401, group));
            return;
        }
        String authToken = randomToken(24);
        sessions.put(authToken, user.id);
        JsonObject json = userJson(user);
        json.addProperty("orgId", org.get("_id").getAsString());
        json.addProperty("orgName", org.get("name").getAsString());
        json.addProperty("userEmail", json.get("email").getAsString());
        json.addProperty("socialEmail", user.email);
        json.addProperty("authToken", authToken);
        json.addProperty("userToken", authToken);
        json.addProperty("token", authToken);
        json.addProperty("sessionId", authToken);
        json.addProperty("userType", "learner");
        json.addProperty("newUser", false);
        json.addProperty("isNewUser", false);
        json.addProperty("phoneOtpLoginUnverified", false);
        json.add("downloadedCourses", new JsonArray());
        send(exchange, 200, json.toString());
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

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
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
