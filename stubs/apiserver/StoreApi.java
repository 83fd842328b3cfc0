// Stands in for the app's HTTP API: the store (items, packages, descriptions, search, reviews,
// filters), trending hashtags, affiliate links and codes, and the AI tutor's avatars.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store of the organisation, kept in memory. An item is stored as the app reads it:
 * {"_id", "type" (courses, eBooks, videos, packages, assessments), "createdDate",
 * "galridex:resource": {"id", "galridex:title", "galridex:price", and what a test sets on
 * {@link #item}: "galridex:description", "galridex:publisher", "galridex:filter1", ...}}.
 * <ul>
 * <li>GET content/public/store?type=[&filter1=a,b]: the items of the type, packages among the courses (with
 * filter1 values, only those whose "galridex:filter1" is one of them), and "filters": each filter1 value
 * with its item count.</li>
 * <li>GET packages/{id}/courses|books|videos: a package's items of that kind.</li>
 * <li>GET {type}/description/{id}: the item (books, courses, packages, videos, assessments); a course with its
 * contents, "galridex:items": each course item with what its screen needs for the session user (a quiz's
 * totals and attempts from QuizApi, a video's length and captions from VideoApi, a live class's start, chat
 * token and state from LiveSessionApi).</li>
 * <li>GET courses/{id}/videos/{item}/get (session) and preview/courses/{id}/videos/{item}/get: a course item.</li>
 * <li>GET v1/users/searchData/get?searchQuery=: the courses, packages and chapters whose title holds it.</li>
 * <li>POST courses/{id}/review/add (session; rating 1 to 5, text): kept ({@link #reviews}).</li>
 * <li>GET trendinghashtags?limit&amp;skip: the #tags of the posts ({@link #addPost}), most used first.</li>
 * <li>GET users/affiliatelinks/get and users/affiliatecodes/get (session; limit, skip, queries): the
 * user's affiliate courses and codes, newest first, those whose course title holds the query.</li>
 * <li>GET t/api/ai/avatar/by-visibility?visibility_type=: the AI avatar shown for that login state.</li>
 * </ul>
 */
public final class StoreApi {

    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    private final ApiServer server;
    private final AtomicInteger ids = new AtomicInteger();
    /** The items by id; CheckoutApi prices orders and suggests items from them. */
    final Map<String, JsonObject> items = new ConcurrentHashMap<>();
    private final Map<String, List<String>> packageItems = new ConcurrentHashMap<>();
    /**
     * Course items (chapters) by course id: {"id", "type", "title", "description"}, and what a test sets
     * on {@link #courseItem}: a quiz's "startTime" and "endTime" (ms) and "passingPercentage".
     */
    private final Map<String, List<JsonObject>> courseItems = new ConcurrentHashMap<>();
    private final List<JsonObject> reviews = new CopyOnWriteArrayList<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /** Affiliate course ids and codes ({"code", "courses": [ids]}) by user id. */
    private final Map<String, List<String>> affiliateCourses = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> affiliateCodes = new ConcurrentHashMap<>();
    /** AI avatars ({"name", "slug"}) by visibility type (android_logged_in, android_logged_out). */
    private final Map<String, JsonObject> avatars = new ConcurrentHashMap<>();

    StoreApi(ApiServer server) {
        this.server = server;
    }

    // ---- what a test puts in the store -------------------------------------------------------

    /** Adds a published item of [type] with [title] and [price] ("0" is free); returns its id. */
    public String addItem(String type, String title, String price) {
        String id = type.toLowerCase(Locale.ROOT) + "-" + ids.incrementAndGet();
        JsonObject resource = new JsonObject();
        resource.addProperty("id", id);
        resource.addProperty("galridex:title", title);
        resource.addProperty("galridex:price", price);
        JsonObject item = new JsonObject();
        item.addProperty("_id", id);
        item.addProperty("type", type);
        item.addProperty("createdDate", System.currentTimeMillis() * 1000 + ids.get());
        item.add("galridex:resource", resource);
        items.put(id, item);
        return id;
    }

    /** The "galridex:resource" of the item [id], whose fields a test may set. */
    public JsonObject item(String id) {
        return items.get(id).getAsJsonObject("galridex:resource");
    }

    /** Puts the item [itemId] into the package [packageId]. */
    public void addToPackage(String packageId, String itemId) {
        packageItems.computeIfAbsent(packageId, k -> new CopyOnWriteArrayList<>()).add(itemId);
    }

    /**
     * Adds an item (chapter) of [type] to the course [courseId]: a quiz, live test or assessment of
     * QuizApi, a video of VideoApi or a live class of LiveSessionApi under its own id [itemId].
     */
    public void addCourseItem(String courseId, String itemId, String type, String title, String description) {
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", itemId);
        chapter.addProperty("type", type);
        chapter.addProperty("title", title);
        chapter.addProperty("description", description);
        courseItems.computeIfAbsent(courseId, k -> new CopyOnWriteArrayList<>()).add(chapter);
    }

    /** The item [itemId] of the course [courseId], whose fields a test may set; null when the course holds none. */
    public JsonObject courseItem(String courseId, String itemId) {
        for (JsonObject chapter : courseItems.getOrDefault(courseId, List.of())) {
            if (chapter.get("id").getAsString().equals(itemId)) return chapter;
        }
        return null;
    }

    /** The reviews received: courseId, userId, rating, text. */
    public List<JsonObject> reviews() {
        return reviews;
    }

    /** A community post, whose #tags count towards the trending hashtags. */
    public void addPost(String text) {
        posts.add(text);
    }

    /** Makes the user an affiliate of the course (the user gets a refer code at the first one). */
    public void addAffiliateCourse(String userId, String courseId) {
        JsonObject profile = server.profileOf(userId);
        if (!profile.has("referCode")) profile.addProperty("referCode", "REF" + ids.incrementAndGet());
        affiliateCourses.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(courseId);
    }

    /** Gives the user an affiliate code for the courses (none: for every course). */
    public void addAffiliateCode(String userId, String code, String... courseIds) {
        JsonObject entry = new JsonObject();
        entry.addProperty("_id", "code-" + ids.incrementAndGet());
        entry.addProperty("code", code);
        JsonArray courses = new JsonArray();
        for (String id : courseIds) courses.add(id);
        entry.add("courses", courses);
        affiliateCodes.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(entry);
    }

    /** The AI avatar [name] (its talk page [slug]) shown for each of the visibility types. */
    public void addAvatar(String name, String slug, String... visibilityTypes) {
        JsonObject avatar = new JsonObject();
        avatar.addProperty("name", name);
        avatar.addProperty("slug", slug);
        for (String type : visibilityTypes) avatars.put(type, avatar);
    }

    // ---- requests ----------------------------------------------------------------------------

    /** Answers a readerapi/ request when it is one of the store's; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("content/public/store")) {
            store(exchange, params);
        } else if (method.equals("GET") && path.matches("packages/[^/]+/(courses|books|videos)")) {
            packageItems(exchange, parts[1], parts[2]);
        } else if (method.equals("GET") && path.matches("(books|courses|packages|videos|assessments)/description/[^/]+")) {
            JsonObject item = items.get(parts[2]);
            if (item != null && parts[0].equals("courses")) item = withContents(item, server.sessionUserId(exchange, params));
            ApiServer.send(exchange, item == null ? 404 : 200, item == null ? "{\"message\":\"Not found\"}" : data(List.of(item)));
        } else if (method.equals("GET") && path.matches("(preview/)?courses/[^/]+/videos/[^/]+/get")) {
            courseItem(exchange, path.startsWith("preview/"), params, parts[parts.length - 4], parts[parts.length - 2]);
        } else if (method.equals("GET") && path.equals("v1/users/searchData/get")) {
            search(exchange, String.valueOf(params.get("searchQuery")).toLowerCase(Locale.ROOT));
        } else if (method.equals("POST") && path.matches("courses/[^/]+/review/add")) {
            addReview(exchange, parts[1], params);
        } else if (method.equals("GET") && path.equals("trendinghashtags")) {
            trendingHashtags(exchange, params);
        } else if (method.equals("GET") && path.matches("users/affiliate(links|codes)/get")) {
            affiliates(exchange, path.contains("links"), params);
        } else {
            return false;
        }
        return true;
    }

    /** Answers a t/api/ request when it is one of the store's; false otherwise. */
    boolean routeMicro(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        if (!method.equals("GET") || !path.equals("ai/avatar/by-visibility")) return false;
        String type = params.get("visibility_type");
        JsonObject avatar = type == null ? null : avatars.get(type);
        if (avatar == null) {
            ApiServer.send(exchange, 404, "{\"message\":\"No AI tutor for " + type + "\"}");
            return true;
        }
        JsonObject mapping = new JsonObject();
        mapping.add(type, avatar);
        JsonObject data = new JsonObject();
        data.add("visibility_mapping", mapping);
        JsonObject json = new JsonObject();
        json.add("data", data);
        ApiServer.send(exchange, 200, json.toString());
        return true;
    }

    private void store(HttpExchange exchange, Map<String, String> params) throws IOException {
        String type = params.getOrDefault("type", "courses");
        String wanted = params.getOrDefault("filter1", "");
        List<String> values = wanted.isEmpty() ? null : Arrays.asList(wanted.split(","));
        List<JsonObject> found = new ArrayList<>();
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject item : sorted(items.values())) {
            String itemType = item.get("type").getAsString();
            if (!itemType.equalsIgnoreCase(type) && !(type.equals("courses") && itemType.equals("packages"))) continue;
            JsonElement filter = item.getAsJsonObject("galridex:resource").get("galridex:filter1");
            if (filter != null) counts.merge(filter.getAsString(), 1, Integer::sum);
            if (values == null || (filter != null && values.contains(filter.getAsString()))) found.add(item);
        }
        JsonArray filters = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject id = new JsonObject();
            id.addProperty("galridex:resource.galridex:filter1", count.getKey());
            JsonObject filter = new JsonObject();
            filter.add("_id", id);
            filter.addProperty("count", count.getValue());
            filters.add(filter);
        }
        JsonObject json = JsonParser.parseString(data(found)).getAsJsonObject();
        json.add("filters", filters);
        ApiServer.send(exchange, 200, json.toString());
    }

    private void packageItems(HttpExchange exchange, String packageId, String kind) throws IOException {
        JsonObject pack = items.get(packageId);
        if (pack == null || !pack.get("type").getAsString().equals("packages")) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such package\"}");
            return;
        }
        String type = kind.equals("books") ? "eBooks" : kind;
        List<JsonObject> found = new ArrayList<>();
        for (String id : packageItems.getOrDefault(packageId, List.of())) {
            JsonObject item = items.get(id);
            if (item != null && item.get("type").getAsString().equals(type)) found.add(item);
        }
        ApiServer.send(exchange, 200, data(found));
    }

    private void courseItem(HttpExchange exchange, boolean preview, Map<String, String> params, String courseId, String itemId) throws IOException {
        if (!preview && server.sessionUserId(exchange, params) == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        JsonObject chapter = courseItem(courseId, itemId);
        if (chapter != null) {
            JsonObject resource = new JsonObject();
            resource.add("galridex:title", chapter.get("title"));
            resource.add("galridex:description", chapter.get("description"));
            JsonObject json = new JsonObject();
            json.addProperty("_id", itemId);
            json.add("galridex:resource", resource);
            ApiServer.send(exchange, 200, json.toString());
            return;
        }
        ApiServer.send(exchange, 404, "{\"message\":\"No such item\"}");
    }

    /** The course with its items, each with what its screen needs for [userId] (null: no session). */
    private JsonObject withContents(JsonObject course, String userId) {
        JsonArray contents = new JsonArray();
        for (JsonObject chapter : courseItems.getOrDefault(course.get("_id").getAsString(), List.of())) {
            String id = chapter.get("id").getAsString();
            JsonObject item = switch (chapter.get("type").getAsString()) {
                case "quiz", "livetest", "assessment" -> server.quizzes().contentsItem(id, userId);
                case "video" -> server.videos().contentsItem(course.get("_id").getAsString(), id, userId);
                case "liveclass" -> server.liveSessions().contentsItem(id, userId);
                default -> new JsonObject();
            };
            chapter.entrySet().forEach(field -> item.add(field.getKey(), field.getValue()));
            contents.add(item);
        }
        JsonObject copy = course.deepCopy();
        copy.getAsJsonObject("galridex:resource").add("galridex:items", contents);
        return copy;
    }

    private void search(HttpExchange exchange, String query) throws IOException {
        JsonArray courses = new JsonArray();
        JsonArray packages = new JsonArray();
        JsonArray chapters = new JsonArray();
        for (JsonObject item : sorted(items.values())) {
            String type = item.get("type").getAsString();
            String id = item.get("_id").getAsString();
            if (!title(item).toLowerCase(Locale.ROOT).contains(query) || !(type.equals("courses") || type.equals("packages"))) continue;
            JsonObject found = new JsonObject();
            found.addProperty("id", id);
            found.addProperty("title", title(item));
            JsonElement publisher = item.getAsJsonObject("galridex:resource").get("galridex:publisher");
            if (publisher != null) found.add("publisher", publisher);
            if (type.equals("courses")) {
                JsonArray holders = new JsonArray();
                for (Map.Entry<String, List<String>> pack : packageItems.entrySet()) {
                    if (pack.getValue().contains(id)) holders.add(detail(items.get(pack.getKey()), item));
                }
                found.add("packageDetails", holders);
                courses.add(found);
            } else {
                packages.add(found);
            }
        }
        for (Map.Entry<String, List<JsonObject>> course : courseItems.entrySet()) {
            for (JsonObject chapter : course.getValue()) {
                if (!chapter.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) continue;
                JsonObject found = new JsonObject();
                found.add("id", chapter.get("id"));
                found.add("type", chapter.get("type"));
                found.add("title", chapter.get("title"));
                JsonArray holders = new JsonArray();
                holders.add(detail(null, items.get(course.getKey())));
                found.add("coursesDetails", holders);
                chapters.add(found);
            }
        }
        JsonObject json = new JsonObject();
        json.add("courses", courses);
        json.add("packages", packages);
        json.add("chapters", chapters);
        ApiServer.send(exchange, 200, json.toString());
    }

    /** A course as a search result names it: its id and title, and the package [pack] holding it. */
    private static JsonObject detail(JsonObject pack, JsonObject course) {
        JsonObject detail = new JsonObject();
        if (pack != null) detail.addProperty("packageName", title(pack));
        detail.addProperty("courseId", course.get("_id").getAsString());
        detail.addProperty("courseName", title(course));
        return detail;
    }

    private void addReview(HttpExchange exchange, String courseId, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        int rating;
        try {
            rating = Integer.parseInt(String.valueOf(params.get("rating")));
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
        } else if (!items.containsKey(courseId)) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such course\"}");
        } else if (rating < 1 || rating > 5) {
            ApiServer.send(exchange, 400, "{\"message\":\"Please rate the course from 1 to 5\"}");
        } else {
            JsonObject review = new JsonObject();
            review.addProperty("courseId", courseId);
            review.addProperty("userId", userId);
            review.addProperty("rating", rating);
            review.addProperty("text", params.getOrDefault("text", ""));
            reviews.add(review);
            ApiServer.send(exchange, 200, "{\"response\":true}");
        }
    }

    private void trendingHashtags(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String post : posts) {
            Matcher tag = HASHTAG.matcher(post);
            while (tag.find()) counts.merge(tag.group(1).toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray trends = new JsonArray();
        for (Map.Entry<String, Integer> entry : page(ranked, params)) {
            JsonObject trend = new JsonObject();
            trend.addProperty("_id", entry.getKey());
            trend.addProperty("count", entry.getValue());
            trends.add(trend);
        }
        ApiServer.send(exchange, 200, trends.toString());
    }

    private void affiliates(HttpExchange exchange, boolean links, Map<String, String> params) throws IOException {
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        String query = "";
        if (params.containsKey("queries")) {
            JsonElement title = JsonParser.parseString(params.get("queries")).getAsJsonObject().get("galridex:resource.galridex:title");
            if (title != null) query = title.getAsString().toLowerCase(Locale.ROOT);
        }
        List<JsonObject> found = new ArrayList<>();
        if (links) {
            for (String id : affiliateCourses.getOrDefault(userId, List.of())) {
                JsonObject course = items.get(id);
                if (course != null && title(course).toLowerCase(Locale.ROOT).contains(query)) found.add(course);
            }
            found = sorted(found);
            for (int i = 0; i < found.size(); i++) {
                JsonObject link = found.get(i).deepCopy();
                link.getAsJsonObject("galridex:resource").addProperty("galridex:courseUrl",
                        title(link).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
                found.set(i, link);
            }
        } else {
            List<JsonObject> codes = new ArrayList<>(affiliateCodes.getOrDefault(userId, List.of()));
            java.util.Collections.reverse(codes);
            for (JsonObject code : codes) {
                JsonObject entry = new JsonObject();
                entry.add("_id", code.get("_id"));
                entry.add("code", code.get("code"));
                JsonArray courses = new JsonArray();
                List<String> courseIds = new ArrayList<>();
                boolean matches = query.isEmpty();
                for (JsonElement id : code.getAsJsonArray("courses")) {
                    JsonObject course = items.get(id.getAsString());
                    if (course == null) continue;
                    courses.add(course);
                    courseIds.add(id.getAsString());
                    matches |= title(course).toLowerCase(Locale.ROOT).contains(query);
                }
                if (!courseIds.isEmpty()) {
                    entry.addProperty("contentId", String.join(",", courseIds));
                    entry.add("course", courses);
                }
                if (matches) found.add(entry);
            }
        }
        ApiServer.send(exchange, 200, data(page(found, params)));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String title(JsonObject item) {
        return item.getAsJsonObject("galridex:resource").get("galridex:title").getAsString();
    }

    /** Newest first. */
    private static List<JsonObject> sorted(java.util.Collection<JsonObject> list) {
        List<JsonObject> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingLong((JsonObject o) -> o.get("createdDate").getAsLong()).reversed());
        return copy;
    }

    /** The part of [list] that the request's skip and limit select. */
    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int skip = Math.min(list.size(), Integer.parseInt(params.getOrDefault("skip", "0")));
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(list.size())));
        return list.subList(skip, Math.min(list.size(), skip + limit));
    }

    private static String data(List<JsonObject> list) {
        JsonArray data = new JsonArray();
        list.forEach(data::add);
        JsonObject json = new JsonObject();
        json.add("data", data);
        return json.toString();
    }
}
