// Stands in for the app's HTTP API: its push-token endpoint, on the local API server.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST fcm/token (token, platform) keeps a push token of the session user, with its platform, so the
 * school's pushes can reach the user's devices; a test reads them with {@link #tokens}.
 */
public final class PushApi {

    private final ApiServer server;
    /** Each user's push tokens (token to platform), by user id. */
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    PushApi(ApiServer server) {
        this.server = server;
    }

    /** The push tokens (token to platform) kept for the user with this id. */
    public Map<String, String> tokens(String userId) {
        return tokens.getOrDefault(userId, Collections.<String, String>emptyMap());
    }

    /** Answers the request when it is this endpoint; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        if (!method.equals("POST") || !path.equals("fcm/token")) return false;
        String userId = server.sessionUserId(exchange, params);
        String token = params.get("token");
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (token == null || token.trim().isEmpty()) {
            ApiServer.send(exchange, 400, "{\"message\":\"No token\"}");
        } else {
            tokens.computeIfAbsent(userId, id -> new ConcurrentHashMap<>()).put(token.trim(), String.valueOf(params.get("platform")));
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
        return true;
    }
}
