// Stands in for the app's HTTP API and live server: live sessions, live classes and their live events, on the local API server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompBroker;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * Live sessions (webinars) of the school, each a live class once its host starts it.
 * <p>
 * REST (under /readerapi/): GET public/livesession/get/{id} and livesession/get/{id} (with the
 * caller's registration); POST livesession/get/all (the caller's registered sessions, "my live
 * sessions": filters past / happeningNow, sort on startTime, pages of pageSize, or limit and a
 * title search); POST bs/users/addLiveSession?liveSessionId= (a free seat: answers the ORDERID);
 * GET livesession/{id}/join (the meeting, with a participant token once the host started it);
 * GET v1/courses/{courseId}/liveclasses/{id}/get (the class detail: live, ended, seconds to start);
 * POST courses/{courseId}/time/update (itemId, time: watch seconds, added up per user and item);
 * POST videos/{id}/recording/notes/download/url/get (the notes file's address), which this server
 * serves at GET livesession/{id}/notes; GET profanity (the school's list); POST links/preview (the
 * title, description and image of pages this server knows, read from their HTML).
 * <p>
 * Live events: the host's actions ({@link #startClass}, {@link #startPoll}, {@link #endPoll},
 * {@link #addPollTime}, {@link #endClass}, {@link #setChatEnabled}, {@link #setPrivateChatEnabled},
 * {@link #blockUser}) are published over STOMP to /topic/public.{id} or a learner's
 * /queue/liveclass.{id}.user.{userId}; answers sent to /app/poll.answer are graded and counted.
 */
public final class LiveSessionApi {

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final ApiServer server;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Live session id to the ids of the users who hold a seat. */
    private final Map<String, Set<String>> seats = new ConcurrentHashMap<>();
    private final Map<String, Poll> polls = new ConcurrentHashMap<>();
    /** "userId/itemId" to the watch seconds reported. */
    private final Map<String, Integer> watchTime = new ConcurrentHashMap<>();
    private final List<String> profanity = new CopyOnWriteArrayList<>();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final StompClient socket = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "live-server");

    /** A poll of a live class: its kind, correct answers, end and each learner's answers. */
    private static final class Poll {
        final String id;
        final String type;
        final int options;
        final int number;
        final List<String> correct;
        volatile long endEpoch;
        volatile boolean active = true;
        final Map<String, List<String>> answers = new ConcurrentHashMap<>();

        Poll(String id, String type, int options, int number, List<String> correct, long endEpoch) {
            this.id = id;
            this.type = type;
            this.options = options;
            this.number = number;
            this.correct = correct;
            this.endEpoch = endEpoch;
        }
    }

    LiveSessionApi(ApiServer server) {
        this.server = server;
        socket.connect(null);
        socket.topic("/app/poll.answer").subscribe(this::onPollAnswer);
    }

    void stop() {
        socket.disconnect();
    }

    // ---- the school's side (what its admin and hosts do) ---------------------------------------

    /** Adds a live session from [startMillis] to [endMillis]; free when [price] is 0. Answers its id. */
    public String addSession(String title, long startMillis, long endMillis, double price) {
        String id = "ls-" + ApiServerIds.next();
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("title", title);
        s.addProperty("startTime", format(startMillis));
        s.addProperty("endTime", format(endMillis));
        s.addProperty("isPaid", price > 0);
        s.addProperty("price", price);
        s.addProperty("mrp", price);
        s.addProperty("currency", "INR");
        s.addProperty("recordingEnabled", false);
        s.addProperty("started", false);
        s.addProperty("ended", false);
        sessions.put(id, s);
        seats.put(id, ConcurrentHashMap.newKeySet());
        return id;
    }

    /** The stored session; a test sets its other fields (type, description, hosts, testimonials, recording, preClassMessage...). */
    public JsonObject session(String id) {
        return sessions.get(id);
    }

    /** Moves the session's start to [millis]. */
    public void setStartTime(String id, long millis) {
        session(id).addProperty("startTime", format(millis));
    }

    /** Whether [userId] holds a seat of session [id]. */
    public boolean hasSeat(String id, String userId) {
        return seats.get(id).contains(userId);
    }

    /** Gives [userId] a seat (as a paid order would). */
    public void addSeat(String id, String userId) {
        seats.get(id).add(userId);
    }

    /** The host starts the class: learners can join the meeting from now on. */
    public void startClass(String id) {
        session(id).addProperty("started", true);
    }

    /** The host ends the class. */
    public void endClass(String id) {
        session(id).addProperty("ended", true);
        publishPublic(id, event("CLASS_ENDED"));
    }

    public void setChatEnabled(String id, boolean enabled) {
        publishPublic(id, event(enabled ? "CHAT_ENABLED" : "CHAT_DISABLED"));
    }

    public void setPrivateChatEnabled(String id, boolean enabled) {
        publishPublic(id, event(enabled ? "P_CHAT_ENABLED" : "P_CHAT_DISABLED"));
    }

    /** Blocks (or unblocks) [userId] from the class chat; the learner is told on their own queue. */
    public void blockUser(String id, String userId, boolean blocked) {
        JsonObject e = event(blocked ? "USER_BLOCKED" : "USER_UNBLOCKED");
        e.addProperty("userId", userId);
        StompBroker.publish("/queue/liveclass." + id + ".user." + userId, e.toString());
    }

    /** Starts a poll of [type] (SINGLE_CORRECT, MULTIPLE_CORRECT, BINARY_CHOICE) open for [seconds]; answers its id. */
    public String startPoll(String id, String type, int options, List<String> correct, int seconds) {
        int number = 1 + (int) polls.values().stream().filter(p -> p.id.startsWith(id + "/")).count();
        Poll poll = new Poll(id + "/poll-" + number, type, options, number, correct, System.currentTimeMillis() + seconds * 1000L);
        polls.put(poll.id, poll);
        JsonObject e = event("POLL_CREATE");
        e.addProperty("id", poll.id);
        e.addProperty("type", type);
        e.addProperty("pollOptions", options);
        e.addProperty("pollNumber", number);
        e.addProperty("includeInLeaderBoard", true);
        e.addProperty("endEpoch", poll.endEpoch);
        e.addProperty("active", true);
        publishPublic(id, e);
        return poll.id;
    }

    /** Gives the poll [seconds] more. */
    public void addPollTime(String pollId, int seconds) {
        Poll poll = polls.get(pollId);
        poll.endEpoch += seconds * 1000L;
        JsonObject e = event("POLL_TIME_ADD");
        e.addProperty("endEpoch", poll.endEpoch);
        publishPublic(classOf(pollId), e);
    }

    /** Ends the poll: everyone gets its stats, then the class leaderboard. */
    public void endPoll(String pollId) {
        Poll poll = polls.get(pollId);
        poll.active = false;
        publishPublic(classOf(pollId), stats(poll, "POLL_END"));
        publishPublic(classOf(pollId), leaderboard(classOf(pollId)));
    }

    /** The answers [userId] gave to the poll, or null. */
    public List<String> pollAnswer(String pollId, String userId) {
        return polls.get(pollId).answers.get(userId);
    }

    /** The watch seconds [userId] reported for [itemId], added up; null before any report. */
    public Integer watchTime(String userId, String itemId) {
        return watchTime.get(userId + "/" + itemId);
    }

    /** A word the school's chats refuse. */
    public void addProfanity(String word) {
        profanity.add(word);
    }

    /** A web page (its HTML) that links/preview can read. */
    public void addPage(String url, String html) {
        pages.put(url, html);
    }

    /** The class chat's sign-in token for [userId] (a custom token: a JWT naming the user). */
    public String chatToken(String userId) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("uid", userId);
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // ---- requests -------------------------------------------------------------------------------

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        String userId = server.sessionUserId(exchange, params);
        Matcher m;
        if (method.equals("GET") && path.matches("(public/)?livesession/get/[^/]+")) {
            JsonObject s = sessions.get(parts[parts.length - 1]);
            if (s == null) ApiServer.send(exchange, 404, "{\"message\":\"No such live session\"}");
            else ApiServer.send(exchange, 200, view(s, path.startsWith("public") ? null : userId).toString());
        } else if (method.equals("POST") && path.matches("(public/)?livesession/get/all")) {
            list(exchange, JsonParser.parseString(new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject(), userId);
        } else if (method.equals("POST") && path.equals("bs/users/addLiveSession")) {
            register(exchange, params.get("liveSessionId"), userId);
        } else if (method.equals("GET") && path.matches("livesession/[^/]+/join")) {
            join(exchange, parts[1], userId);
        } else if (method.equals("GET") && (m = Pattern.compile("v1/courses/(?:[^/]+/)?liveclasses/([^/]+)/get").matcher(path)).matches()) {
            classDetail(exchange, m.group(1), userId);
        } else if (method.equals("POST") && path.matches("courses/(?:[^/]+/)?time/update")) {
            if (userId == null) {
                ApiServer.send(exchange, 401, "Session time out");
                return true;
            }
            watchTime.merge(userId + "/" + params.get("itemId"), Integer.parseInt(params.getOrDefault("time", "0")), Integer::sum);
            ApiServer.send(exchange, 200, "{}");
        } else if (method.equals("POST") && path.matches("videos/[^/]+/recording/notes/download/url/get")) {
            JsonObject s = sessions.get(parts[1]);
            if (s == null || !s.has("notes")) ApiServer.send(exchange, 404, "{\"message\":\"No notes for this class\"}");
            else ApiServer.send(exchange, 200, "{\"pdfUrl\":\"https://" + server.host() + "/readerapi/livesession/" + parts[1] + "/notes\"}");
        } else if (method.equals("GET") && path.matches("livesession/[^/]+/notes")) {
            JsonObject s = sessions.get(parts[1]);
            if (s == null || !s.has("notes")) ApiServer.send(exchange, 404, "{\"message\":\"No notes for this class\"}");
            else ApiServer.send(exchange, 200, s.get("notes").getAsString());
        } else if (method.equals("GET") && path.equals("profanity")) {
            JsonObject answer = new JsonObject();
            JsonArray words = new JsonArray();
            profanity.forEach(words::add);
            answer.add("data", words);
            ApiServer.send(exchange, 200, answer.toString());
        } else if (method.equals("POST") && path.equals("links/preview")) {
            ApiServer.send(exchange, 200, previews(ApiServer.readAll(exchange.getRequestBody())).toString());
        } else {
            return false;
        }
        return true;
    }

    /** The session as the app reads it: its status now, seats taken and (for a user) whether they hold one. */
    private JsonObject view(JsonObject s, String userId) {
        JsonObject v = s.deepCopy();
        String id = s.get("id").getAsString();
        v.addProperty("sessionStatus", status(s));
        v.addProperty("registrations", seats.get(id).size());
        v.addProperty("userRegistered", userId != null && seats.get(id).contains(userId));
        JsonObject zoom = new JsonObject();
        zoom.addProperty("recordingCompleted", s.has("recordingUrl"));
        if (s.has("notes")) zoom.addProperty("whiteboardPDFLink", "https://" + server.host() + "/readerapi/livesession/" + id + "/notes");
        v.add("zoomResource", zoom);
        v.remove("notes");
        return v;
    }

    private String status(JsonObject s) {
        long now = System.currentTimeMillis();
        if (s.get("ended").getAsBoolean() || parse(s.get("endTime").getAsString()) < now) return "expired";
        return s.get("started").getAsBoolean() || parse(s.get("startTime").getAsString()) <= now ? "live" : "upcoming";
    }

    private void list(HttpExchange exchange, JsonObject request, String userId) throws IOException {
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        long now = System.currentTimeMillis();
        List<JsonObject> found = new ArrayList<>();
        String query = request.has("searchQuery") ? request.get("searchQuery").getAsString().toLowerCase(Locale.ROOT) : null;
        for (JsonObject s : sessions.values()) {
            if (!seats.get(s.get("id").getAsString()).contains(userId)) continue;
            if (query != null && !s.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) continue;
            if (matches(s, request, now)) found.add(s);
        }
        boolean descending = request.has("sort") && "descend".equals(request.getAsJsonObject("sort").get("order").getAsString());
        Comparator<JsonObject> byStart = Comparator.comparingLong(s -> parse(s.get("startTime").getAsString()));
        found.sort(descending ? byStart.reversed() : byStart);
        int size = request.has("pageSize") ? request.get("pageSize").getAsInt() : request.has("limit") ? request.get("limit").getAsInt() : 20;
        int page = request.has("page") ? request.get("page").getAsInt() : request.has("pageNumber") ? request.get("pageNumber").getAsInt() : 0;
        JsonArray data = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) data.add(view(found.get(i), userId));
        JsonObject answer = new JsonObject();
        answer.addProperty("total", found.size());
        answer.add("data", data);
        answer.addProperty("hasMore", (page + 1) * size < found.size());
        ApiServer.send(exchange, 200, answer.toString());
    }

    /** Whether the session passes the request's filters (past, happeningNow: live now or starting within 15 minutes). */
    private boolean matches(JsonObject s, JsonObject request, long now) {
        if (!request.has("filters") || !request.getAsJsonObject("filters").has("items")) return true;
        String status = status(s);
        for (JsonElement item : request.getAsJsonObject("filters").getAsJsonArray("items")) {
            JsonObject condition = item.getAsJsonObject();
            boolean value = condition.get("value").getAsBoolean();
            boolean actual;
            if (condition.get("field").getAsString().equals("past")) {
                actual = status.equals("expired");
            } else {
                actual = status.equals("live") || (status.equals("upcoming") && parse(s.get("startTime").getAsString()) - now <= 15 * 60_000L);
            }
            if (actual != value) return false;
        }
        return true;
    }

    private void register(HttpExchange exchange, String id, String userId) throws IOException {
        JsonObject s = id == null ? null : sessions.get(id);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (s == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such live session\"}");
        } else if (s.get("isPaid").getAsBoolean()) {
            ApiServer.send(exchange, 200, "{\"message\":\"This session needs a payment\"}");
        } else if (s.has("batchSize") && seats.get(id).size() >= s.get("batchSize").getAsInt() && !seats.get(id).contains(userId)) {
            ApiServer.send(exchange, 200, "{\"message\":\"The batch is full\"}");
        } else {
            seats.get(id).add(userId);
            ApiServer.send(exchange, 200, "{\"ORDERID\":\"order-" + id + "-" + userId + "\"}");
        }
    }

    private void join(HttpExchange exchange, String id, String userId) throws IOException {
        JsonObject s = sessions.get(id);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (s == null || !seats.get(id).contains(userId)) {
            ApiServer.send(exchange, 403, "{\"message\":\"Register for this session first\"}");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("url", meetingUrl(id));
            if (s.get("started").getAsBoolean() && !s.get("ended").getAsBoolean()) answer.addProperty("dyteAuthToken", meetingToken(id, userId));
            ApiServer.send(exchange, 200, answer.toString());
        }
    }

    private void classDetail(HttpExchange exchange, String id, String userId) throws IOException {
        JsonObject s = sessions.get(id);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (s == null || !seats.get(id).contains(userId)) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such live class\"}");
        } else {
            ApiServer.send(exchange, 200, detail(s, userId).toString());
        }
    }

    /** The class detail for [userId]: live, ended, seconds to the start, and the meeting's token once live. */
    private JsonObject detail(JsonObject s, String userId) {
        String id = s.get("id").getAsString();
        boolean live = s.get("started").getAsBoolean() && !s.get("ended").getAsBoolean();
        JsonObject resource = new JsonObject();
        resource.addProperty("isLive", live);
        resource.addProperty("streamEnded", s.get("ended").getAsBoolean());
        resource.addProperty("preClassMessage", ApiServer.text(s, "preClassMessage"));
        resource.addProperty("postClassMessage", ApiServer.text(s, "postClassMessage"));
        resource.addProperty("courseAssetType", "liveSession");
        JsonObject answer = new JsonObject();
        answer.add("resource", resource);
        answer.addProperty("timeToLive", live ? 0 : Math.max(0, (parse(s.get("startTime").getAsString()) - System.currentTimeMillis()) / 1000));
        if (live) answer.addProperty("mobileParticipantAuthToken", meetingToken(id, userId));
        return answer;
    }

    /**
     * The live class [id] as a course's contents give it to [userId]: its start, meeting address, the
     * class chat's admin (the session's "adminId", which a test sets) and the user's chat token, and for
     * a user with a seat the class detail.
     */
    JsonObject contentsItem(String id, String userId) {
        JsonObject item = new JsonObject();
        JsonObject s = sessions.get(id);
        if (s == null) return item;
        item.add("startDate", s.get("startTime"));
        item.addProperty("url", meetingUrl(id));
        item.addProperty("adminId", s.has("adminId") ? s.get("adminId").getAsString() : "");
        if (userId != null) item.addProperty("chatToken", chatToken(userId));
        if (userId != null && seats.get(id).contains(userId)) item.add("classDetail", detail(s, userId));
        return item;
    }

    private String meetingUrl(String id) {
        return "https://" + server.host() + "/readerapi/livesession/" + id + "/meeting";
    }

    private static String meetingToken(String id, String userId) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((id + ":" + userId).getBytes(StandardCharsets.UTF_8));
    }

    // ---- live events -------------------------------------------------------------------------------

    private void onPollAnswer(StompMessage frame) {
        JsonObject user = server.userForToken(frame.findHeader("authorization"));
        JsonObject body = JsonParser.parseString(frame.getPayload()).getAsJsonObject();
        Poll poll = polls.get(body.get("id").getAsString());
        if (user == null || poll == null) return;
        String userId = user.get("userId").getAsString();
        String queue = "/queue/liveclass." + classOf(poll.id) + ".user." + userId;
        if (!poll.active || body.get("currentEpoch").getAsLong() > poll.endEpoch || poll.answers.containsKey(userId)) {
            JsonObject status = event("EVENT_STATUS");
            status.addProperty("code", 400);
            status.add("data", stats(poll, "POLL_ANSWER"));
            StompBroker.publish(queue, status.toString());
            return;
        }
        List<String> answers = new ArrayList<>();
        body.getAsJsonArray("pollAnswers").forEach(a -> answers.add(a.getAsString()));
        poll.answers.put(userId, answers);
        StompBroker.publish(queue, stats(poll, "POLL_ANSWER").toString());
    }

    /** The poll's stats: correct answers, how many chose each option, and the attempts. */
    private JsonObject stats(Poll poll, String eventName) {
        JsonObject e = event(eventName);
        e.addProperty("id", poll.id);
        e.addProperty("pollNumber", poll.number);
        JsonArray correct = new JsonArray();
        poll.correct.forEach(correct::add);
        e.add("correctAnswers", correct);
        JsonObject attempts = new JsonObject();
        for (List<String> given : poll.answers.values()) {
            for (String option : given) attempts.addProperty(option, (attempts.has(option) ? attempts.get(option).getAsInt() : 0) + 1);
        }
        e.add("answerAttempts", attempts);
        e.addProperty("totalAttempts", poll.answers.size());
        return e;
    }

    /** The class's learners ranked by the polls they answered right. */
    private JsonObject leaderboard(String classId) {
        Map<String, int[]> scores = new ConcurrentHashMap<>();
        for (Poll poll : polls.values()) {
            if (!classOf(poll.id).equals(classId)) continue;
            poll.answers.forEach((user, given) -> {
                int[] score = scores.computeIfAbsent(user, u -> new int[2]);
                score[1]++;
                if (given.size() == poll.correct.size() && given.containsAll(poll.correct)) score[0]++;
            });
        }
        JsonArray users = new JsonArray();
        scores.entrySet().stream().sorted((a, b) -> b.getValue()[0] - a.getValue()[0]).forEach(entry -> {
            JsonObject u = new JsonObject();
            u.addProperty("name", nameOf(entry.getKey()));
            u.addProperty("totalCorrectAnswers", entry.getValue()[0]);
            u.addProperty("totalAttempts", entry.getValue()[1]);
            users.add(u);
        });
        JsonObject e = event("LIVE_CLASS_LEADERBOARD");
        e.add("leaderBoardUsers", users);
        e.addProperty("hasMore", false);
        return e;
    }

    private String nameOf(String userId) {
        for (JsonObject u : server.users()) {
            if (u.get("userId").getAsString().equals(userId)) return u.get("firstName").getAsString();
        }
        return userId;
    }

    private static String classOf(String pollId) {
        return pollId.substring(0, pollId.indexOf('/'));
    }

    private static JsonObject event(String name) {
        JsonObject e = new JsonObject();
        e.addProperty("event", name);
        return e;
    }

    private static void publishPublic(String id, JsonObject event) {
        StompBroker.publish("/topic/public." + id, event.toString());
    }

    // ---- link previews ----------------------------------------------------------------------------

    /** Each URL this server knows a page for, with the title, description and image its HTML names. */
    private JsonArray previews(byte[] body) {
        JsonArray answer = new JsonArray();
        for (JsonElement url : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("urls")) {
            String html = pages.get(url.getAsString());
            if (html == null) continue;
            JsonObject preview = new JsonObject();
            preview.add("url", url);
            preview.addProperty("title", find(html, "<meta property=\"og:title\" content=\"([^\"]*)\"", find(html, "<title>([^<]*)</title>", "")));
            preview.addProperty("description", find(html, "<meta (?:name|property)=\"(?:og:)?description\" content=\"([^\"]*)\"", ""));
            preview.addProperty("image", find(html, "<meta property=\"og:image\" content=\"([^\"]*)\"", ""));
            answer.add(preview);
        }
        return answer;
    }

    private static String find(String html, String regex, String otherwise) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1) : otherwise;
    }

    // ---- plumbing ---------------------------------------------------------------------------------

    private static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static long parse(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }



    /** Short random ids. */
    private static final class ApiServerIds {
        static String next() {
            return java.util.UUID.randomUUID().toString().substring(0, 8);
        }
    }
}
