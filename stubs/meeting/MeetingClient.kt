// Stand-in for the Dyte meeting SDK: the meeting client. It joins locally; no media or server is involved.
package meeting

import android.os.Handler
import android.os.Looper
import listeners.ChatEventsListener
import listeners.PluginMessageListener
import listeners.PollEventsListener
import listeners.RoomEventsListener
import listeners.SelfEventsListener
import listeners.StageEventsListener
import meetingmodels.MeetingChatMessage
import meetingmodels.MeetingInfo
import meetingmodels.MeetingPoll
import meetingmodels.Participant
import meetingmodels.SelfParticipant
import meetingstate.MeetingPlugin
import stage.StageStatus
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A live-class webinar seen by one viewer (the local user). Joining and leaving happen locally;
 * every event reaches the listeners on the main thread, in the order the listeners were added.
 */
class MeetingClient internal constructor(val meetingInfo: MeetingInfo) {

    /**
     * The title, isLive and the local user's name and preset are fixed here; the real SDK takes
     * them from the meeting it joins.
     */
    val meetingTitle: String = "Live class"

    /** The webinar is being broadcast; the meeting screen is opened only for a live class. */
    val isLive: Boolean = true

    val localUser = SelfParticipant(this, UUID.randomUUID().toString(), "You", "webinar_viewer")

    val participants = Participants()

    val plugins = Plugins()

    val chat = Chat()

    val polls = Polls()

    var roomJoined: Boolean = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    private val roomListeners = CopyOnWriteArrayList<RoomEventsListener>()
    private val selfListeners = CopyOnWriteArrayList<SelfEventsListener>()
    private val pluginListeners = CopyOnWriteArrayList<PluginMessageListener>()
    private val stageListeners = CopyOnWriteArrayList<StageEventsListener>()
    private val chatListeners = CopyOnWriteArrayList<ChatEventsListener>()
    private val pollListeners = CopyOnWriteArrayList<PollEventsListener>()

    inner class Participants {
        val joined = CopyOnWriteArrayList<Participant>()
    }

    inner class Plugins {
        val active = CopyOnWriteArrayList<MeetingPlugin>()
    }

    inner class Chat {
        val messages = CopyOnWriteArrayList<MeetingChatMessage>()

        fun sendTextMessage(message: String) {
            messages.add(MeetingChatMessage(localUser.id, localUser.name, message, System.currentTimeMillis()))
            val snapshot = messages.toList()
            post { chatListeners.forEach { it.onChatUpdates(snapshot) } }
        }
    }

    inner class Polls {
        val items = CopyOnWriteArrayList<MeetingPoll>()

        fun create(question: String, options: List<String>) {
            items.add(MeetingPoll(UUID.randomUUID().toString(), question, options))
            val snapshot = items.toList()
            post { pollListeners.forEach { it.onPollUpdates(snapshot) } }
        }
    }

    /** Joins the room; a missing auth token fails the join. */
    fun joinRoom(onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // Only a blank token fails the join; no server is reached, whereas the real SDK joins
        // through the meeting's servers.
        post {
            if (meetingInfo.authToken.isBlank()) {
                onFailure(IllegalArgumentException("Invalid auth token"))
                return@post
            }
            roomJoined = true
            if (localUser !in participants.joined) participants.joined.add(localUser)
            onSuccess()
            roomListeners.forEach { it.onRoomJoined() }
        }
    }

    fun leave(onSuccess: () -> Unit, onFailure: () -> Unit) {
        post {
            if (!roomJoined) {
                onFailure()
                return@post
            }
            roomJoined = false
            participants.joined.remove(localUser)
            onSuccess()
            roomListeners.forEach { it.onRoomLeft() }
        }
    }

    /** The host ends the meeting for everyone. */
    fun endMeeting() {
        post {
            roomJoined = false
            participants.joined.clear()
            roomListeners.forEach { it.onMeetingEnded() }
        }
    }

    /** A participant (usually the host) broadcasts a message to the others. */
    fun broadcastMessage(type: String, payload: Map<String, Any?>) {
        // Reaches only this client's own self listeners, on the main thread; nothing goes to other
        // participants as in a real meeting.
        notifySelf { it.onBroadcastMessage(type, payload) }
    }

    /** The local user's place on the stage changes (a request, the host's answer, joining, leaving). */
    fun updateStageStatus(status: StageStatus) {
        localUser.stageStatus = status
        post { stageListeners.forEach { it.onStageStatusUpdated(status) } }
    }

    internal fun notifySelf(event: (SelfEventsListener) -> Unit) {
        post { selfListeners.forEach(event) }
    }

    private fun post(action: () -> Unit) {
        mainHandler.post(action)
    }

    fun addRoomEventsListener(listener: RoomEventsListener) = roomListeners.add(listener)

    fun removeRoomEventsListener(listener: RoomEventsListener) = roomListeners.remove(listener)

    fun addSelfEventsListener(listener: SelfEventsListener) = selfListeners.add(listener)

    fun addPluginMessageListener(listener: PluginMessageListener) = pluginListeners.add(listener)

    fun addStageEventsListener(listener: StageEventsListener) = stageListeners.add(listener)

    fun removeStageEventsListener(listener: StageEventsListener) = stageListeners.remove(listener)

    fun addChatEventsListener(listener: ChatEventsListener) = chatListeners.add(listener)

    fun removeChatEventsListener(listener: ChatEventsListener) = chatListeners.remove(listener)

    fun addPollEventsListener(listener: PollEventsListener) = pollListeners.add(listener)

    fun removePollEventsListener(listener: PollEventsListener) = pollListeners.remove(listener)
}
