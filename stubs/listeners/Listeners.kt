// Stand-in for the Dyte meeting SDK: the listener interfaces of the meeting client.
package listeners

import meetingmodels.MeetingChatMessage
import meetingmodels.MeetingPoll
import meetingstate.MeetingPlugin
import stage.StageStatus

/** Joining, leaving and the end of the meeting. */
interface RoomEventsListener {
    fun onRoomJoined() {}

    fun onRoomLeft() {}

    fun onMeetingEnded() {}
}

/**
 * Events about the local user: broadcast messages from other participants, and changes of the
 * local microphone (onLiveSessionUpdate) and camera (onFlagUpdate).
 */
interface SelfEventsListener {
    fun onBroadcastMessage(type: String, payload: Map<String, Any?>) {}

    fun onLiveSessionUpdate(enabled: Boolean) {}

    fun onFlagUpdate(enabled: Boolean) {}
}

interface PluginMessageListener {
    fun onPluginMessage(plugin: MeetingPlugin, eventName: String, data: Any?) {}
}

interface StageEventsListener {
    fun onStageStatusUpdated(stageStatus: StageStatus) {}
}

interface ChatEventsListener {
    fun onChatUpdates(messages: List<MeetingChatMessage>) {}
}

interface PollEventsListener {
    fun onPollUpdates(pollMessages: List<MeetingPoll>) {}
}
