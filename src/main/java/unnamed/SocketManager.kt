/*
 * Keeps a single STOMP connection and the channel subscriptions on it in process-wide state.
 * connect() does nothing while a socket for the same session token is open or opening, and every
 * join and send calls it first, so the first use opens the socket. A lost connection clears the
 * pending flag, reports DISCONNECTED and schedules connect() again, which builds a new client and
 * resubscribes the channels the old one held. Incoming frames are decoded by their event name into
 * model objects.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.community.media.AppConfig
import com.galridex.reader.community.Assets
import com.galridex.reader.community.BlockUnBlockUser
import com.galridex.reader.community.Link
import com.galridex.reader.community.Member
import com.galridex.reader.community.MessageDeleted
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.PinMessageModel
import com.galridex.reader.community.Reaction
import com.galridex.reader.community.ReplyToggled
import com.galridex.reader.community.UnPinMessageModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import socket.SocketEvent
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import ua.naiksoftware.stomp.dto.LifecycleEvent
import ua.naiksoftware.stomp.dto.StompHeader
import ua.naiksoftware.stomp.dto.StompMessage

/**
 * The community chat socket (STOMP). Sends messages and reactions to the server's /app/community/...
 * destinations; what the server broadcasts on a joined channel's topic is posted on the EventBus
 * (MessageModel, Reaction, MessageDeleted, PinMessageModel, UnPinMessageModel, ReplyToggled,
 * BlockUnBlockUser) on the main thread, and so are the connection's changes (SocketEvent). A
 * connection the server ends is tried again every few seconds, with the joined channels.
 */
object SocketManager {

    private const val TAG = "SocketManager"
    private val gson = Gson()
    /**
     * The socket in use. A reconnect always builds a new one rather than reusing it.
     */
    private var client: StompClient? = null
    /**
     * The session token the current socket was opened with, compared on every connect().
     */
    private var token: String? = null
    /**
     * Maps a channel id to its topic subscription. The keys are also the list rejoined after a
     * reconnect with the same token.
     */
    private val topics = HashMap<String, Disposable>()
    private var lifecycle: Disposable? = null
    /**
     * True from starting a connection until it is lost; together with the token check, it stops
     * duplicate sockets while a handshake is running.
     */
    private var pending = false
    /**
     * Delay in milliseconds before reconnecting after a loss.
     */
    private const val RETRY_MS = 3000L

    /** Connects as the configured user (again, with the joined channels, after a lost connection); a changed session reconnects. */
    fun connect() {
        val sessionToken = AppConfig.getSessionToken()
        // Returns early when connected or connecting with the same token. A different token falls
        // through and rebuilds the connection.
        if ((client?.isConnected == true || pending) && sessionToken == token) return
        // A changed token drops the channel list, so another session's subscriptions are not
        // carried over.
        val channels = if (sessionToken == token) topics.keys.toList() else emptyList()
        disconnect()
        token = sessionToken
        // The address is plain concatenation, so the base's trailing slash decides the final path.
        val socket = Stomp.over(Stomp.ConnectionProvider.OKHTTP, com.galridex.reader.utility.AppConfig.getApiUrl("MICRO_URL") + "community/ws")
        client = socket
        // Set before connecting, so calls made during the handshake return early instead of
        // opening a second socket.
        pending = true
        // Each event is handled on the main thread together with the socket it came from, so
        // events from a replaced socket can be ignored.
        lifecycle = socket.lifecycle().observeOn(AndroidSchedulers.mainThread()).subscribe { onLifecycle(socket, it) }
        // The session token travels as a STOMP connect header.
        socket.connect(listOf(StompHeader("authorization", sessionToken)))
        // Each rejoin calls connect() again, which returns at once because pending is true and the
        // token is unchanged.
        channels.forEach { joinChannel(it) }
    }

    fun disconnect() {
        // Disposing the lifecycle first means the old socket's close is not observed, so no retry
        // is scheduled for it.
        lifecycle?.dispose()
        lifecycle = null
        pending = false
        // Subscriptions are disposed and forgotten; only connect() with an unchanged token rejoins
        // them.
        topics.values.forEach { it.dispose() }
        topics.clear()
        client?.disconnect()
        client = null
    }

    private fun onLifecycle(socket: StompClient, event: LifecycleEvent) {
        // Events from a socket that has since been replaced are dropped.
        if (socket != client) return
        when (event.type) {
            // pending stays true while open, so connect() keeps returning early.
            LifecycleEvent.Type.OPENED -> EventBus.getDefault().post(SocketEvent.CONNECTED)
            else -> {
                // Every type other than OPENED counts as a loss.
                pending = false
                EventBus.getDefault().post(SocketEvent.DISCONNECTED)
                // After 3000 ms the retry runs only if this socket is still current. Any later
                // retry for the same socket finds a newer client and does nothing.
                Handler(Looper.getMainLooper()).postDelayed({ if (socket == client) connect() }, RETRY_MS)
            }
        }
    }

    /** Receives the channel's broadcasts from now on. */
    fun joinChannel(channelUuid: String?) {
        // Connecting first guarantees client is non-null below. A null or already joined channel
        // then returns without a second subscription.
        connect()
        if (channelUuid == null || topics.containsKey(channelUuid)) return
        // Stored by channel id, so disconnect can dispose the subscription and connect can rejoin
        // it.
        topics[channelUuid] = client!!.topic("/topic/community/channel/$channelUuid")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onFrame(it) }) { Log.e(TAG, "topic error", it) }
    }

    fun sendMessage(text: String?, channelUuid: String?, rootMessageUuid: String?, assets: List<Assets>?, mentions: List<Member>?, links: List<Link>?) {
        val body = JsonObject()
        // A null argument is added as JSON null.
        body.addProperty("channelUuid", channelUuid)
        body.addProperty("text", text)
        body.addProperty("rootMessageUuid", rootMessageUuid)
        // Null lists go out as empty arrays.
        body.add("assets", gson.toJsonTree(assets.orEmpty()))
        // Mentions are sent as their uuids only, and members without one are left out.
        body.add("mentions", gson.toJsonTree(mentions.orEmpty().mapNotNull { it.uuid }))
        body.add("links", gson.toJsonTree(links.orEmpty()))
        send("/app/community/message", body)
    }

    fun addReaction(emoji: String?, channelUuid: String?, messageUuid: String?, unicode: String?) {
        val body = JsonObject()
        body.addProperty("channelUuid", channelUuid)
        body.addProperty("messageUuid", messageUuid)
        body.addProperty("name", emoji)
        body.addProperty("unicode", unicode)
        send("/app/community/reaction", body)
    }

    fun removeReaction(reactionUuid: String?, channelUuid: String?) {
        val body = JsonObject()
        body.addProperty("channelUuid", channelUuid)
        body.addProperty("uuid", reactionUuid)
        send("/app/community/reaction/remove", body)
    }

    private fun send(destination: String, body: JsonObject) {
        // connect() guarantees a client object exists, but not that it is open yet.
        connect()
        client!!.send(destination, body.toString()).subscribe({}) {
            Log.e(TAG, "send failed", it)
            // A failed send is logged and reported as DISCONNECTED; the body is not kept for
            // another attempt.
            EventBus.getDefault().post(SocketEvent.DISCONNECTED)
        }
    }

    /** A broadcast: {"event": "message" | "reaction" | "delete" | "pin" | "unpin" | "replies" | "block", "data": {...}}. */
    private fun onFrame(frame: StompMessage) {
        // The payload must be a JSON object; its data element is decoded as the type its event
        // name selects.
        val json = JsonParser.parseString(frame.payload).asJsonObject
        val data = json.get("data")
        val event: Any? = when (json.get("event")?.asString) {
            "message" -> gson.fromJson(data, MessageModel::class.java)
            "reaction" -> gson.fromJson(data, Reaction::class.java)
            "delete" -> gson.fromJson(data, MessageDeleted::class.java)
            "pin" -> gson.fromJson(data, PinMessageModel::class.java)
            "unpin" -> gson.fromJson(data, UnPinMessageModel::class.java)
            "replies" -> gson.fromJson(data, ReplyToggled::class.java)
            "block" -> gson.fromJson(data, BlockUnBlockUser::class.java)
            else -> null
        }
        // An unknown or missing event name gives null, and nothing is posted; subscribers receive
        // events by the posted class.
        event?.let { EventBus.getDefault().post(it) }
    }
}
