// Stands in for the app's HTTP API: its account, profile picture and report-abuse endpoints, on the local API server.
package apiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account endpoints beside the profile save, for the session user:
 * POST users/{id}/deleteOwnProfile?deleteProfileAgree=true records the account's deletion request
 * (the user JSON then carries deletionRequest.isValid = true) and ends the account's sessions.
 * POST users/{id}/changePassword (oldPassword, newPassword) sets a new password when the current one
 * is given. POST users/{id}/uploadpic (multipart, part "file") keeps the user's profile picture, which
 * GET profile/{id}/thumb answers to anyone.
 * POST users/{id}/verify answers 200 when the session is the user's, 401 otherwise.
 * Reports of abuse (reason, optional courseId): POST users/{id}/reportuser (a user),
 * feeds/{id}/reportabuse (a post), feeds/{feed}/comments/{id}/reportabuse (a comment); each is kept
 * with who sent it; a test reads them with {@link #reports()}.
 */
public final class ProfileApi {

    private final ApiServer server;
    private final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** Profile pictures by user id. */
    private final Map<String, ApiServer.FilePart> pictures = new ConcurrentHashMap<>();

    ProfileApi(ApiServer server) {
        this.server = server;
    }

    /** The reports received, oldest first: reporter, type (user, post or comment), id, reason, courseId. */
    public List<JsonObject> reports() {
        return reports;
    }

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.matches("profile/[^/]+/thumb")) {
            thumb(exchange, parts[1]);
        } else if (!method.equals("POST")) {
            return false;
        } else if (path.matches("users/[^/]+/uploadpic")) {
            uploadPicture(exchange, parts[1], params);
        } else if (path.matches("users/[^/]+/changePassword")) {
            changePassword(exchange, parts[1], params);
        } else if (path.matches("users/[^/]+/deleteOwnProfile")) {
            deleteOwnProfile(exchange, parts[1], params);
        } else if (path.matches("users/[^/]+/verify")) {
            // a user's check that this session is theirs (UserVerificationTask): refused for anyone else
            ApiServer.send(exchange, parts[1].equals(server.sessionUserId(exchange, params)) ? 200 : 401, "{}");
        } else if (path.matches("users/[^/]+/reportuser/?")) {
            report(exchange, "user", parts[1], params);
        } else if (path.matches("feeds/[^/]+/reportabuse")) {
            report(exchange, "post", parts[1], params);
        } else if (path.matches("(feeds/[^/]+/)?comments/[^/]+/reportabuse")) {
            report(exchange, "comment", parts[parts.length - 2], params);
        } else {
            return false;
        }
        return true;
    }

    private void deleteOwnProfile(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        if (!userId.equals(server.sessionUserId(exchange, params))) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (!"true".equals(params.get("deleteProfileAgree"))) {
            ApiServer.send(exchange, 400, "{\"message\":\"Please agree to delete your profile\"}");
        } else {
            JsonObject request = new JsonObject();
            request.addProperty("isValid", true);
            request.addProperty("requestedAt", System.currentTimeMillis());
            server.profileOf(userId).add("deletionRequest", request);
            server.endSessions(userId);
            ApiServer.send(exchange, 200, "{}");
        }
    }

    private void uploadPicture(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        if (!userId.equals(server.sessionUserId(exchange, params))) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        ApiServer.FilePart picture = ApiServer.filePart(exchange);
        if (picture == null) return;
        pictures.put(userId, picture);
        ApiServer.send(exchange, 200, "{\"response\":true}");
    }

    private void thumb(HttpExchange exchange, String userId) throws IOException {
        ApiServer.FilePart picture = pictures.get(userId);
        if (picture == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No picture\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", picture.contentType);
        exchange.sendResponseHeaders(200, picture.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture.bytes);
        }
    }

    /** The profile picture the user with this id uploaded, or null. */
    public byte[] picture(String userId) {
        ApiServer.FilePart picture = pictures.get(userId);
        return picture == null ? null : picture.bytes.clone();
    }

    private void changePassword(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        String next = params.getOrDefault("newPassword", "");
        if (!userId.equals(server.sessionUserId(exchange, params))) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (server.passwordProblem(next) != null) {
            ApiServer.send(exchange, 400, "{\"message\":\"" + server.passwordProblem(next) + "\"}");
        } else if (!server.changePassword(userId, params.get("oldPassword"), next)) {
            ApiServer.send(exchange, 400, "{\"message\":\"Your current password is not correct\"}");
        } else {
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private void report(HttpExchange exchange, String type, String id, Map<String, String> params) throws IOException {
        String reporter = server.sessionUserId(exchange, params);
        String reason = params.get("reason");
        if (reporter == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (reason == null || reason.trim().isEmpty()) {
            ApiServer.send(exchange, 400, "{\"message\":\"Please select a reason\"}");
        } else if (type.equals("user") && server.profileOf(id) == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such user\"}");
        } else {
            JsonObject report = new JsonObject();
            report.addProperty("reporter", reporter);
            report.addProperty("type", type);
            report.addProperty("id", id);
            report.addProperty("reason", reason);
            report.addProperty("courseId", params.get("courseId"));
            reports.add(report);
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }
}
