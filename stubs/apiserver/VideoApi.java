// Stands in for the app's HTTP API: its video endpoints (recordings' HLS playlists, caption files,
// video sessions and completed course items, and what a course's contents show of a video), on the local API server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The school's videos and what its users watch:
 * GET livesession/{id}/index.m3u8 (session user only) is the video's HLS playlist, one ten-second
 * segment (livesession/{id}/segment{n}.mp3, silent audio) for each ten seconds of its length; GET publicapis/videos/{id}/caption/get/{path} is a
 * caption file the video holds (WebVTT), public as its name says.
 * POST users/videoSession/create (videoId, videoTitle, videoType) opens the user's session on a video,
 * users/videoSession/time/update (videoId, time) adds seconds to it.
 * POST courses/{c}/items/{i}/completed (time) marks an item of the course completed with the time
 * spent; an item the course (StoreApi's) does not hold is refused (response false, with a message).
 */
public final class VideoApi {

    private final ApiServer server;
    /** Video id -> its length in seconds. */
    private final Map<String, Integer> videos = new ConcurrentHashMap<>();
    /** "videoId/path" -> the caption file. */
    private final Map<String, String> captions = new ConcurrentHashMap<>();
    /** Video id -> its captions as its data names them: {"label", "file": {"path"}}. */
    private final Map<String, JsonArray> captionLists = new ConcurrentHashMap<>();
    /** "userId/videoId" -> the user's session on a video (title, type, seconds). */
    private final Map<String, JsonObject> videoSessions = new ConcurrentHashMap<>();
    /** "userId/courseId/itemId" -> the user's record of a course item (seconds, completed). */
    private final Map<String, JsonObject> courseItems = new ConcurrentHashMap<>();
    private final List<String> captionRequests = new CopyOnWriteArrayList<>();

    VideoApi(ApiServer server) {
        this.server = server;
    }

    /** Adds a video of this many seconds. */
    public void addVideo(String videoId, int seconds) {
        videos.put(videoId, seconds);
    }

    /** Adds a caption file (WebVTT text) with its [label] to a video, under the path the video's data names. */
    public void addCaption(String videoId, String label, String path, String webVtt) {
        captions.put(videoId + "/" + path, webVtt);
        JsonObject caption = new JsonObject();
        caption.addProperty("label", label);
        JsonObject file = new JsonObject();
        file.addProperty("path", path);
        caption.add("file", file);
        captionLists.computeIfAbsent(videoId, k -> new JsonArray()).add(caption);
    }

    /** The video [videoId] of the course [courseId] as its contents give it to [userId]: its length (s), captions and whether the user completed it. */
    JsonObject contentsItem(String courseId, String videoId, String userId) {
        JsonObject item = new JsonObject();
        item.addProperty("duration", videos.getOrDefault(videoId, 0));
        item.add("captions", captionLists.getOrDefault(videoId, new JsonArray()));
        JsonObject record = userId == null ? null : courseItem(userId, courseId, videoId);
        item.addProperty("completed", record != null && record.get("completed").getAsBoolean());
        return item;
    }

    /** The paths of the caption files asked for, oldest first ("videoId/path"). */
    public List<String> captionRequests() {
        return captionRequests;
    }

    /** The user's session on a video (videoTitle, videoType, time in seconds), or null. */
    public JsonObject videoSession(String userId, String videoId) {
        return videoSessions.get(userId + "/" + videoId);
    }

    /** The user's record of a completed course item (time in seconds, completed), or null. */
    public JsonObject courseItem(String userId, String courseId, String itemId) {
        return courseItems.get(userId + "/" + courseId + "/" + itemId);
    }

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.matches("livesession/[^/]+/index\\.m3u8")) {
            playlist(exchange, parts[1], params);
        } else if (method.equals("GET") && path.matches("livesession/[^/]+/segment[0-9]+\\.mp3")) {
            segment(exchange, parts[1], Integer.parseInt(parts[2].replaceAll("\\D*([0-9]+)\\.mp3", "$1")));
        } else if (method.equals("GET") && path.matches("publicapis/videos/[^/]+/caption/get/.+")) {
            caption(exchange, parts[2], path.substring(path.indexOf("/caption/get/") + "/caption/get/".length()));
        } else if (!method.equals("POST")) {
            return false;
        } else if (path.equals("users/videoSession/create")) {
            createVideoSession(exchange, params);
        } else if (path.equals("users/videoSession/time/update")) {
            updateVideoSession(exchange, params);
        } else if (path.matches("courses/[^/]+/items/[^/]+/completed")) {
            completeItem(exchange, parts[1], parts[3], params);
        } else {
            return false;
        }
        return true;
    }

    private void playlist(HttpExchange exchange, String videoId, Map<String, String> params) throws IOException {
        Integer seconds = videos.get(videoId);
        if (server.sessionUserId(exchange, params) == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (seconds == null) {
            ApiServer.send(exchange, 404, "No such video");
        } else {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int start = 0; start < seconds; start += 10) {
                m3u8.append("#EXTINF:").append(Math.min(10, seconds - start)).append(".0,\nsegment").append(start / 10).append(".mp3\n");
            }
            ApiServer.send(exchange, 200, m3u8.append("#EXT-X-ENDLIST\n").toString());
        }
    }

    /**
     * Segment n of a video: its seconds as silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz,
     * 1152 samples and 417 bytes each).
     */
    private void segment(HttpExchange exchange, String videoId, int n) throws IOException {
        Integer seconds = videos.get(videoId);
        if (seconds == null || n * 10 >= seconds) {
            ApiServer.send(exchange, 404, "No such segment");
            return;
        }
        int frames = Math.min(10, seconds - n * 10) * 44100 / 1152;
        byte[] body = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            body[i * 417] = (byte) 0xFF;
            body[i * 417 + 1] = (byte) 0xFB;
            body[i * 417 + 2] = (byte) 0x90;
            body[i * 417 + 3] = (byte) 0x64;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void caption(HttpExchange exchange, String videoId, String path) throws IOException {
        captionRequests.add(videoId + "/" + path);
        String caption = captions.get(videoId + "/" + path);
        if (caption == null) {
            ApiServer.send(exchange, 404, "No such caption");
        } else {
            ApiServer.send(exchange, 200, caption);
        }
    }

    private void createVideoSession(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        String videoId = params.get("videoId");
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (videoId == null || !videos.containsKey(videoId)) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such video\"}");
        } else {
            JsonObject session = new JsonObject();
            session.addProperty("videoTitle", params.get("videoTitle"));
            session.addProperty("videoType", params.get("videoType"));
            session.addProperty("time", 0);
            videoSessions.put(userId + "/" + videoId, session);
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private void updateVideoSession(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        JsonObject session = userId == null ? null : videoSessions.get(userId + "/" + params.get("videoId"));
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (session == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No video session\"}");
        } else {
            synchronized (session) {
                session.addProperty("time", session.get("time").getAsLong() + seconds(params.get("time")));
            }
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private void completeItem(HttpExchange exchange, String courseId, String itemId, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (server.store().courseItem(courseId, itemId) == null) {
            ApiServer.send(exchange, 200, "{\"response\":false,\"message\":\"This item is not part of the course\"}");
        } else {
            JsonObject item = record(userId, courseId, itemId);
            synchronized (item) {
                item.addProperty("time", item.get("time").getAsLong() + seconds(params.get("time")));
                item.addProperty("completed", true);
            }
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private JsonObject record(String userId, String courseId, String itemId) {
        return courseItems.computeIfAbsent(userId + "/" + courseId + "/" + itemId, k -> {
            JsonObject item = new JsonObject();
            item.addProperty("time", 0);
            item.addProperty("completed", false);
            return item;
        });
    }

    private static long seconds(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
