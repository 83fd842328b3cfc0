// The community chat's side of the API replacement: groups, channels, messages (replies, reactions, pins, files) in memory; its chat socket is the STOMP broker stand-in.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompBroker;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * REST under readerapi/community/ (routed here by ApiServer.route) and the chat socket: a client
 * sends to /app/community/message, /app/community/reaction or /app/community/reaction/remove as the
 * user its CONNECT "authorization" header names; the server stores the change and broadcasts it on
 * /topic/community/channel/{channelUuid} as {"event": ..., "data": ...}: "message", "reaction",
 * "delete", "pin", "unpin", "replies" (replies on or off for a message) and "block" (a message of a
 * member an admin blocked or unblocked). Members have roles (1: admin); what an admin does here
 * (pins, replies, blocks) is refused to others. A channel read by a member (GET of the channel) has
 * no unread messages for them until others post again; a message that names a member as
 * "<@userId>" mentions them.
 * Uploaded files (POST files, multipart "files") are kept and served back to anyone at the asset's
 * URL (GET files/{id}); an asset's type is "image", "video" or "audio", else its extension (pdf,
 * csv ...). The server serves web pages too (GET pages/{name}, added by a test), and a link
 * preview (POST links/preview) is built from the page's title and og: tags when it is one of them.
 * Suggestions are the texts posted most often in the channel. Members (every user of the school)
 * are searched by name and listed by name, 20 a page (GET channels/{id}/members?page=); a member
 * blocks others for themselves (GET blocks, DELETE blocks/{userId}).
 * Timestamps are ISO-8601 UTC with milliseconds, strictly increasing; pages hold 20 messages.
 */
public final class CommunityApi {

    private static final int PAGE = 20;

    private final ApiServer server;
    private final StompClient socket = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "community-server");
    private final List<JsonObject> entities = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> channels = new ConcurrentHashMap<>();
    /** Every message and reply, in the order they were posted. */
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, LinkedHashSet<String>> pinned = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Web pages this server serves, by name, and the members each member blocked. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> blocks = new ConcurrentHashMap<>();
    private final Map<String, Integer> roles = new ConcurrentHashMap<>();
    /** When each member last read each channel: "userId channelUuid" to a timestamp. */
    private final Map<String, String> lastRead = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private long lastTime;

    CommunityApi(ApiServer server) {
        this.server = server;
        socket.connect(null);
        socket.topic("/app/community/message").subscribe(this::onMessage);
        socket.topic("/app/community/reaction").subscribe(this::onReaction);
        socket.topic("/app/community/reaction/remove").subscribe(this::onReactionRemoved);
    }

    void stop() {
        socket.disconnect();
    }

    // ---- test-facing ------------------------------------------------------------------------

    /** A community group (e.g. a course's); returns its uuid. */
    public String addEntity(String name) {
        JsonObject entity = new JsonObject();
        String uuid = UUID.randomUUID().toString();
        entity.addProperty("uuid", uuid);
        entity.addProperty("id", uuid);
        entity.addProperty("entityId", uuid);
        entity.addProperty("name", name);
        entity.addProperty("title", name);
        entity.addProperty("type", "course");
        entity.add("channels", new JsonArray());
        entities.add(entity);
        return uuid;
    }

    /** A channel of the group; returns its uuid. */
    public String addChannel(String entityUuid, String name, String description) {
        JsonObject channel = new JsonObject();
        String uuid = UUID.randomUUID().toString();
        channel.addProperty("uuid", uuid);
        channel.addProperty("id", uuid);
        channel.addProperty("name", name);
        channel.addProperty("description", description);
        channel.addProperty("createdAt", now());
        channel.addProperty("type", "channel");
        channel.addProperty("allowMemberMessages", true);
        channel.addProperty("allowReplies", true);
        channels.put(uuid, channel);
        for (JsonObject entity : entities) {
            if (entity.get("uuid").getAsString().equals(entityUuid)) entity.getAsJsonArray("channels").add(channel);
        }
        return uuid;
    }

    /** Posts [text] in the channel as the member [userId] named [name] (broadcast like a socket message); returns its uuid. */
    public String postMessage(String channelUuid, String userId, String name, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("channelUuid", channelUuid);
        body.addProperty("text", text);
        return post(member(userId, name), body).get("uuid").getAsString();
    }

    /** [userId] replies to the message [rootUuid] (broadcast like a socket message); returns the reply's uuid. */
    public String reply(String rootUuid, String userId, String name, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("channelUuid", message(rootUuid).getAsJsonObject("channel").get("uuid").getAsString());
        body.addProperty("rootMessageUuid", rootUuid);
        body.addProperty("text", text);
        return post(member(userId, name), body).get("uuid").getAsString();
    }

    /** Like postMessage, with the time it was posted (an ISO-8601 UTC time before the others'). */
    public String postMessageAt(String channelUuid, String userId, String name, String text, String createdAt) {
        String uuid = postMessage(channelUuid, userId, name, text);
        message(uuid).addProperty("createdAt", createdAt);
        return uuid;
    }

    /** The member's role in the community (1: admin, 0: member). */
    public void setRole(String userId, int role) {
        roles.put(userId, role);
    }

    /** [userId] reacts to a message with an emoji ([name] ":thumbsup:", [unicode] "1f44d"). */
    public void react(String messageUuid, String userId, String name, String emojiName, String unicode) {
        JsonObject body = new JsonObject();
        body.addProperty("messageUuid", messageUuid);
        body.addProperty("name", emojiName);
        body.addProperty("unicode", unicode);
        addReaction(member(userId, name), body);
    }

    /** The admin [adminId] pins a message to its channel. */
    public void pin(String adminId, String messageUuid) {
        requireAdmin(adminId);
        JsonObject message = message(messageUuid);
        String channelUuid = message.getAsJsonObject("channel").get("uuid").getAsString();
        pinned.computeIfAbsent(channelUuid, k -> new LinkedHashSet<>()).add(messageUuid);
        JsonObject info = new JsonObject();
        info.addProperty("messageId", messageUuid);
        info.add("member", member(adminId, nameOf(adminId)));
        info.addProperty("timestamp", now());
        message.add("pinnedInfo", info);
        JsonObject event = new JsonObject();
        event.addProperty("messageUuid", messageUuid);
        event.add("pinnedInfo", info);
        broadcast(channelUuid, "pin", event);
    }

    public void unpin(String adminId, String messageUuid) {
        requireAdmin(adminId);
        JsonObject message = message(messageUuid);
        String channelUuid = message.getAsJsonObject("channel").get("uuid").getAsString();
        pinned.getOrDefault(channelUuid, new LinkedHashSet<>()).remove(messageUuid);
        message.remove("pinnedInfo");
        JsonObject event = new JsonObject();
        event.addProperty("messageUuid", messageUuid);
        broadcast(channelUuid, "unpin", event);
    }

    /** The admin turns replies on or off in a channel: for its messages so far and for new ones. */
    public void allowReplies(String adminId, String channelUuid, boolean allowed) {
        requireAdmin(adminId);
        channels.get(channelUuid).addProperty("allowReplies", allowed);
        for (JsonObject m : messages) {
            if (!inChannel(m, channelUuid) || text(m, "rootMessageUuid") != null) continue;
            m.addProperty("isReplyAllowed", allowed);
            JsonObject event = new JsonObject();
            event.addProperty("messageUuid", m.get("uuid").getAsString());
            event.addProperty("enabled", allowed);
            broadcast(channelUuid, "replies", event);
        }
    }

    /** The admin blocks (or unblocks) a member: each of the member's messages is told to its channel. */
    public void block(String adminId, String userId, boolean isBlocked) {
        requireAdmin(adminId);
        if (isBlocked) blocked.add(userId); else blocked.remove(userId);
        for (JsonObject m : messages) {
            if (!m.getAsJsonObject("member").get("userId").getAsString().equals(userId)) continue;
            m.addProperty("isBlocked", isBlocked);
            JsonObject event = new JsonObject();
            event.add("message", m);
            event.addProperty("isBlocked", isBlocked);
            broadcast(m.getAsJsonObject("channel").get("uuid").getAsString(), "block", event);
        }
    }

    /** The sender [userId] deletes their message: it is gone for everyone (a reply leaves its root one reply less). */
    public synchronized void deleteMessage(String userId, String messageUuid) {
        JsonObject message = message(messageUuid);
        if (!message.getAsJsonObject("member").get("userId").getAsString().equals(userId)) {
            throw new IllegalArgumentException("Only its sender may delete a message");
        }
        messages.remove(message);
        String channelUuid = message.getAsJsonObject("channel").get("uuid").getAsString();
        pinned.getOrDefault(channelUuid, new LinkedHashSet<>()).remove(messageUuid);
        String root = text(message, "rootMessageUuid");
        if (root != null && message(root) != null) {
            message(root).addProperty("replyCount", message(root).get("replyCount").getAsInt() - 1);
        }
        JsonObject event = new JsonObject();
        event.addProperty("uuid", messageUuid);
        event.addProperty("rootMessageUuid", root);
        event.addProperty("isHardDelete", true);
        broadcast(channelUuid, "delete", event);
    }

    /** The chat socket drops the connections of [userId]'s devices (as a server restart would); returns how many. */
    public int dropConnections(String userId) {
        return StompBroker.close(client -> {
            JsonObject user = server.userForToken(authorization(client.getConnectHeaders()));
            return user != null && user.get("userId").getAsString().equals(userId);
        });
    }

    /** [userId] posts [text] with files ([fileNames] to their bytes, kept as uploads are); returns its uuid. */
    public String postFiles(String channelUuid, String userId, String name, String text, Map<String, byte[]> fileNames) {
        JsonObject body = new JsonObject();
        body.addProperty("channelUuid", channelUuid);
        body.addProperty("text", text);
        JsonArray assets = new JsonArray();
        fileNames.forEach((fileName, bytes) -> assets.add(store(fileName, bytes)));
        body.add("assets", assets);
        return post(member(userId, name), body).get("uuid").getAsString();
    }

    /** A web page this server serves (with no session); returns its URL, at this machine's loopback address (a link as a chat finds links). */
    public String addPage(String name, String html) {
        pages.put(name, html);
        return "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/readerapi/community/pages/" + name;
    }

    /** [userId] blocks [blockedId] for themselves. */
    public void blockMember(String userId, String blockedId) {
        blocks.computeIfAbsent(userId, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(blockedId);
    }

    /** Whom [userId] blocked. */
    public Set<String> blockedBy(String userId) {
        return new LinkedHashSet<>(blocks.getOrDefault(userId, Collections.emptySet()));
    }

    /** The channel's messages and replies, oldest first. */
    public List<JsonObject> messages(String channelUuid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages) {
            if (inChannel(m, channelUuid)) list.add(m.deepCopy());
        }
        return list;
    }

    // ---- chat socket --------------------------------------------------------------------------

    private String nameOf(String userId) {
        for (JsonObject user : server.users()) {
            if (user.get("userId").getAsString().equals(userId)) return user.get("firstName").getAsString();
        }
        return null;
    }

    private void requireAdmin(String userId) {
        if (roles.getOrDefault(userId, 0) != 1) throw new IllegalArgumentException("Only an admin may do this");
    }

    private static String authorization(List<StompHeader> headers) {
        for (StompHeader header : headers) {
            if (header.getKey().equals("authorization")) return header.getValue();
        }
        return null;
    }

    private JsonObject sender(StompMessage frame) {
        JsonObject user = server.userForToken(frame.findHeader("authorization"));
        return user == null ? null : member(user.get("userId").getAsString(), user.get("firstName").getAsString());
    }

    private void onMessage(StompMessage frame) {
        JsonObject member = sender(frame);
        JsonObject body = JsonParser.parseString(frame.getPayload()).getAsJsonObject();
        if (member != null && channels.containsKey(text(body, "channelUuid"))) post(member, body);
    }

    private void onReaction(StompMessage frame) {
        JsonObject member = sender(frame);
        if (member != null) addReaction(member, JsonParser.parseString(frame.getPayload()).getAsJsonObject());
    }

    private void onReactionRemoved(StompMessage frame) {
        JsonObject member = sender(frame);
        JsonObject body = JsonParser.parseString(frame.getPayload()).getAsJsonObject();
        if (member == null) return;
        for (JsonObject m : messages) {
            JsonArray reactions = m.getAsJsonArray("reactions");
            for (int i = 0; i < reactions.size(); i++) {
                JsonObject r = reactions.get(i).getAsJsonObject();
                if (r.get("uuid").getAsString().equals(text(body, "uuid"))
                        && r.getAsJsonObject("member").get("userId").equals(member.get("userId"))) {
                    reactions.remove(i);
                    JsonObject removed = r.deepCopy();
                    removed.addProperty("isRemoved", true);
                    broadcast(r.get("channelUuid").getAsString(), "reaction", removed);
                    return;
                }
            }
        }
    }

    private synchronized JsonObject post(JsonObject member, JsonObject body) {
        String channelUuid = text(body, "channelUuid");
        String root = text(body, "rootMessageUuid");
        JsonObject message = new JsonObject();
        String uuid = UUID.randomUUID().toString();
        message.addProperty("uuid", uuid);
        message.addProperty("id", uuid);
        message.addProperty("createdAt", now());
        message.addProperty("text", text(body, "text"));
        message.add("member", member);
        message.add("sender", member);
        JsonObject channel = new JsonObject();
        channel.addProperty("uuid", channelUuid);
        message.add("channel", channel);
        if (root != null && message(root) != null) {
            message.addProperty("rootMessageUuid", root);
            JsonObject rootMessage = message(root);
            rootMessage.addProperty("replyCount", rootMessage.get("replyCount").getAsInt() + 1);
        }
        message.addProperty("replyCount", 0);
        message.addProperty("isReplyAllowed", !channels.containsKey(channelUuid) || channels.get(channelUuid).get("allowReplies").getAsBoolean());
        message.addProperty("isBlocked", blocked.contains(member.get("userId").getAsString()));
        message.add("reactions", new JsonArray());
        JsonObject metadata = new JsonObject();
        metadata.add("assets", body.has("assets") ? body.get("assets") : new JsonArray());
        metadata.add("links", body.has("links") ? body.get("links") : new JsonArray());
        message.add("metadata", metadata);
        messages.add(message);
        broadcast(channelUuid, "message", message);
        return message;
    }

    private synchronized void addReaction(JsonObject member, JsonObject body) {
        JsonObject message = message(text(body, "messageUuid"));
        if (message == null) return;
        String unicode = String.valueOf(text(body, "unicode")).replace("&#x", "").replace(";", "");
        String name = text(body, "name");
        for (JsonElement e : message.getAsJsonArray("reactions")) {
            JsonObject r = e.getAsJsonObject();
            // one reaction per member and emoji
            if (r.getAsJsonObject("member").get("userId").equals(member.get("userId")) && r.get("unicode").getAsString().equals(unicode)) return;
        }
        JsonObject reaction = new JsonObject();
        reaction.addProperty("uuid", UUID.randomUUID().toString());
        reaction.addProperty("messageUuid", message.get("uuid").getAsString());
        reaction.addProperty("channelUuid", message.getAsJsonObject("channel").get("uuid").getAsString());
        reaction.add("member", member);
        reaction.addProperty("name", name);
        reaction.addProperty("emoji", name);
        reaction.addProperty("emojiId", unicode);
        reaction.addProperty("unicode", unicode);
        reaction.addProperty("shortcode", name == null ? null : name.replace(":", ""));
        message.getAsJsonArray("reactions").add(reaction);
        broadcast(reaction.get("channelUuid").getAsString(), "reaction", reaction);
    }

    private void broadcast(String channelUuid, String event, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", data);
        StompBroker.publish("/topic/community/channel/" + channelUuid, frame.toString());
    }

    // ---- REST ---------------------------------------------------------------------------------

    void handle(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] p = path.split("/");
        boolean page = p.length == 3 && p[1].equals("pages") && pages.containsKey(p[2]);
        if (method.equals("GET") && (page || p.length == 3 && p[1].equals("files") && files.containsKey(p[2]))) {
            byte[] bytes = page ? pages.get(p[2]).getBytes(StandardCharsets.UTF_8) : files.get(p[2]);
            if (page) exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        if (server.userForToken(params.get("authToken")) == null) {
            ApiServer.send(exchange, 401, "Session time out");
            return;
        }
        JsonObject answer = new JsonObject();
        String userId = server.userForToken(params.get("authToken")).get("userId").getAsString();
        if (path.equals("community/entities")) {
            JsonArray list = new JsonArray();
            for (JsonObject entity : entities) {
                JsonObject copy = entity.deepCopy();
                JsonArray channelsOf = new JsonArray();
                entity.getAsJsonArray("channels").forEach(c -> channelsOf.add(unreadOf(c.getAsJsonObject(), userId)));
                copy.add("channels", channelsOf);
                list.add(copy);
            }
            answer.add("entities", list);
            answer.addProperty("role", roles.getOrDefault(userId, 0));
        } else if (p.length == 3 && p[1].equals("channels") && method.equals("GET") && channels.containsKey(p[2])) {
            answer = unreadOf(channels.get(p[2]), userId);
            lastRead.put(userId + " " + p[2], now());
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("messages")) {
            answer.add("messages", array(page(p[2], null, params.get("anchor"), "next".equals(params.get("direction")))));
        } else if (p.length == 3 && p[1].equals("messages") && message(p[2]) != null) {
            answer = message(p[2]);
        } else if (p.length == 4 && p[1].equals("messages") && p[3].equals("replies") && message(p[2]) != null) {
            answer.add("messages", array(page(null, p[2], params.get("anchor"), false)));
            answer.add("rootMessage", message(p[2]));
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("pinned")) {
            answer.add("messages", array(pinnedOf(Collections.singletonList(p[2]))));
        } else if (p.length == 4 && p[1].equals("entities") && p[3].equals("pinned")) {
            answer.add("items", pinnedItems(p[2]));
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("suggestions")) {
            answer.add("suggestions", suggestions(p[2]));
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("members")) {
            answer.add("members", membersPage(Integer.parseInt(params.getOrDefault("page", "0"))));
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("files")) {
            JsonArray list = new JsonArray();
            for (JsonObject m : messages) {
                if (inChannel(m, p[2])) m.getAsJsonObject("metadata").getAsJsonArray("assets").forEach(list::add);
            }
            answer.add("files", list);
        } else if (path.equals("community/members")) {
            answer.add("members", members(String.valueOf(params.get("q")).toLowerCase(Locale.ROOT)));
        } else if (path.equals("community/links/preview") && method.equals("POST")) {
            answer.add("links", previews(ApiServer.readAll(exchange.getRequestBody())));
        } else if (path.equals("community/files") && method.equals("POST")) {
            answer.add("assets", upload(exchange));
        } else if (path.equals("community/blocks") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (String blockedId : blockedBy(userId)) list.add(member(blockedId, nameOf(blockedId)));
            answer.add("members", list);
        } else if (p.length == 3 && p[1].equals("blocks") && method.equals("DELETE")) {
            blocks.getOrDefault(userId, new LinkedHashSet<>()).remove(p[2]);
        } else {
            ApiServer.send(exchange, 404, "{\"message\":\"Not found\",\"code\":404}");
            return;
        }
        ApiServer.send(exchange, 200, answer.toString());
    }

    /**
     * The channel as [userId] sees it: newMessageCount (top-level messages by others since they last
     * read it), unreadCount (those that mention them) and unreadMessage (the first of them).
     */
    private JsonObject unreadOf(JsonObject channel, String userId) {
        String uuid = channel.get("uuid").getAsString();
        String since = lastRead.getOrDefault(userId + " " + uuid, "");
        int unread = 0;
        int mentions = 0;
        String first = null;
        for (JsonObject m : messages) {
            if (!inChannel(m, uuid) || text(m, "rootMessageUuid") != null || m.get("createdAt").getAsString().compareTo(since) <= 0
                    || m.getAsJsonObject("member").get("userId").getAsString().equals(userId)) continue;
            if (first == null) first = m.get("uuid").getAsString();
            unread++;
            if (String.valueOf(text(m, "text")).contains("<@" + userId + ">")) mentions++;
        }
        JsonObject copy = channel.deepCopy();
        copy.addProperty("newMessageCount", unread);
        copy.addProperty("unreadCount", mentions);
        if (first != null) {
            JsonObject unreadMessage = new JsonObject();
            unreadMessage.addProperty("uuid", first);
            copy.add("unreadMessage", unreadMessage);
        }
        return copy;
    }

    /** Top-level messages of a channel (or replies of a root), newest first, before or after [anchor]. */
    private List<JsonObject> page(String channelUuid, String rootUuid, String anchor, boolean newer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages) {
            String root = text(m, "rootMessageUuid");
            boolean wanted = rootUuid != null ? rootUuid.equals(root) : root == null && inChannel(m, channelUuid);
            String at = m.get("createdAt").getAsString();
            if (wanted && (anchor == null || anchor.isEmpty() || (newer ? at.compareTo(anchor) > 0 : at.compareTo(anchor) < 0))) list.add(m);
        }
        if (newer) {
            list = new ArrayList<>(list.subList(0, Math.min(PAGE, list.size())));
            Collections.reverse(list);
            return list;
        }
        Collections.reverse(list);
        return list.subList(0, Math.min(PAGE, list.size()));
    }

    private List<JsonObject> pinnedOf(List<String> channelUuids) {
        List<JsonObject> list = new ArrayList<>();
        for (String channel : channelUuids) {
            for (String uuid : pinned.getOrDefault(channel, new LinkedHashSet<>())) list.add(message(uuid));
        }
        list.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
        return list;
    }

    private JsonArray pinnedItems(String entityUuid) {
        List<String> channelUuids = new ArrayList<>();
        for (JsonObject entity : entities) {
            if (entity.get("uuid").getAsString().equals(entityUuid)) {
                entity.getAsJsonArray("channels").forEach(c -> channelUuids.add(c.getAsJsonObject().get("uuid").getAsString()));
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject m : pinnedOf(channelUuids)) {
            JsonObject item = new JsonObject();
            item.addProperty("messageId", m.get("uuid").getAsString());
            item.add("message", m);
            item.add("member", m.get("member"));
            item.add("timestamp", m.get("createdAt"));
            items.add(item);
        }
        return items;
    }

    private JsonArray members(String query) {
        JsonArray list = new JsonArray();
        for (JsonObject user : server.users()) {
            String name = user.get("firstName").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains(query)) list.add(member(user.get("userId").getAsString(), name));
        }
        return list;
    }

    /** The school's users by name, page [page] (from 0) of 20. */
    private JsonArray membersPage(int page) {
        List<JsonObject> users = server.users();
        users.sort((a, b) -> a.get("firstName").getAsString().compareToIgnoreCase(b.get("firstName").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject user : users.subList(Math.min(page * PAGE, users.size()), Math.min((page + 1) * PAGE, users.size()))) {
            list.add(member(user.get("userId").getAsString(), user.get("firstName").getAsString()));
        }
        return list;
    }

    /** The channel's texts (without mentions) that were posted most often, newest first among equals; at most 5. */
    private JsonArray suggestions(String channelUuid) {
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        List<JsonObject> newestFirst = messages(channelUuid);
        Collections.reverse(newestFirst);
        for (JsonObject m : newestFirst) {
            String text = text(m, "text");
            if (text != null && !text.trim().isEmpty() && !text.contains("<@")) counts.merge(text.trim(), 1, Integer::sum);
        }
        List<String> texts = new ArrayList<>(counts.keySet());
        texts.sort((a, b) -> counts.get(b) - counts.get(a));
        JsonArray list = new JsonArray();
        texts.stream().limit(5).forEach(list::add);
        return list;
    }

    /** A preview of each URL that is one of this server's pages (title, description, site name, images, icons from its HTML); others are not valid. */
    private JsonArray previews(byte[] body) {
        JsonArray links = new JsonArray();
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement url : request.getAsJsonArray("urls")) {
            JsonObject link = new JsonObject();
            link.add("url", url);
            URI uri = URI.create(url.getAsString());
            boolean here = uri.getHost() != null && uri.getPort() == server.port() && (uri.getHost().equals("localhost")
                    || uri.getHost().equals(InetAddress.getLoopbackAddress().getHostAddress()));
            String html = here && uri.getPath().startsWith("/readerapi/community/pages/")
                    ? pages.get(uri.getPath().substring("/readerapi/community/pages/".length())) : null;
            link.addProperty("isValid", html != null);
            if (html != null) {
                link.addProperty("title", meta(html, "og:title", find(html, "<title>([^<]*)</title>")));
                link.addProperty("description", meta(html, "og:description", meta(html, "description", null)));
                link.addProperty("siteName", meta(html, "og:site_name", server.host()));
                link.add("images", listOf(meta(html, "og:image", null)));
                link.add("icons", listOf(find(html, "<link rel=\"(?:shortcut )?icon\" href=\"([^\"]*)\"")));
            }
            links.add(link);
        }
        return links;
    }

    private static String meta(String html, String name, String otherwise) {
        String found = find(html, "<meta (?:property|name)=\"" + Pattern.quote(name) + "\" content=\"([^\"]*)\"");
        return found != null ? found : otherwise;
    }

    private static String find(String html, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    private static JsonArray listOf(String value) {
        JsonArray list = new JsonArray();
        if (value != null) list.add(value);
        return list;
    }

    /** Keeps each multipart "files" part; answers its asset (id, url, name, type, size). */
    private JsonArray upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "").trim();
        String raw = new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        JsonArray assets = new JsonArray();
        for (String part : raw.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find()) continue;
            assets.add(store(name.group(1), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return assets;
    }

    /** Keeps a file; answers its asset (id, url, name, size, type and mimeType: the kind its name's extension tells). */
    private JsonObject store(String fileName, byte[] bytes) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = extension.matches("jpe?g|png|gif|webp") ? "image" : extension.equals("mp4") ? "video"
                : extension.matches("mp3|wav|m4a|aac") ? "audio" : extension;
        String id = UUID.randomUUID().toString();
        files.put(id, bytes);
        JsonObject asset = new JsonObject();
        asset.addProperty("id", id);
        asset.addProperty("url", "https://" + server.host() + "/readerapi/community/files/" + id);
        asset.addProperty("name", fileName);
        asset.addProperty("fileName", fileName);
        asset.addProperty("mimeType", type);
        asset.addProperty("type", type);
        asset.addProperty("size", bytes.length);
        return asset;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private JsonObject member(String userId, String name) {
        JsonObject member = new JsonObject();
        member.addProperty("uuid", userId);
        member.addProperty("id", userId);
        member.addProperty("userId", userId);
        member.addProperty("name", name);
        member.addProperty("firstName", name);
        member.addProperty("role", roles.getOrDefault(userId, 0));
        return member;
    }

    private JsonObject message(String uuid) {
        for (JsonObject m : messages) {
            if (m.get("uuid").getAsString().equals(uuid)) return m;
        }
        return null;
    }

    private static boolean inChannel(JsonObject message, String channelUuid) {
        return message.getAsJsonObject("channel").get("uuid").getAsString().equals(channelUuid);
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    /** Now, after the last timestamp handed out (so every message has its own). */
    private synchronized String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }
}
