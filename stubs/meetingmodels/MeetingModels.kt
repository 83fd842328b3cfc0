// Stand-in for the Dyte meeting SDK: meeting settings, participants, chat messages and polls.
package meetingmodels

import meeting.MeetingClient
import stage.StageStatus

/** What the meeting client joins with: the participant's auth token and the initial media state. */
data class MeetingInfo(val authToken: String, val enableAudio: Boolean, val enableVideo: Boolean)

open class Participant(val id: String, val name: String, val presetName: String)

/**
 * The local user. Turning the microphone or camera on or off is reported to the meeting's self
 * listeners.
 */
class SelfParticipant internal constructor(
    private val meeting: MeetingClient,
    id: String,
    name: String,
    presetName: String
) : Participant(id, name, presetName) {

    var stageStatus: StageStatus = StageStatus.OFF_STAGE
        internal set

    var audioEnabled: Boolean = false
        private set

    var videoEnabled: Boolean = false
        private set

    fun enableAudio() = setAudio(true)

    fun disableAudio() = setAudio(false)

    fun enableVideo() = setVideo(true)

    fun disableVideo() = setVideo(false)

    private fun setAudio(enabled: Boolean) {
        // Only the flag changes and listeners hear of it; no microphone or camera is touched,
        // unlike the real SDK.
        audioEnabled = enabled
        meeting.notifySelf { it.onLiveSessionUpdate(enabled) }
    }

    private fun setVideo(enabled: Boolean) {
        videoEnabled = enabled
        meeting.notifySelf { it.onFlagUpdate(enabled) }
    }
}

data class MeetingChatMessage(val userId: String, val displayName: String, val message: String, val time: Long)

data class MeetingPoll(val id: String, val question: String, val options: List<String>)
