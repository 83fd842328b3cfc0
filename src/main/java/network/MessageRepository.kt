/*
 * Hands channel joins to the socket manager and keeps one recording listener, a new registration
 * replacing the last.
 */
package network

import community.ui.AudioPermissionListener
import unnamed.SocketManager

/** The open channel's live side: its socket subscription, and who waits to record a voice note. */
object MessageRepository {

    private var recordingListener: AudioPermissionListener? = null

    /** Joins the channel's live updates (new messages, reactions) on the chat socket. */
    fun syncChannel(entityUuid: String?, channelUuid: String?) {
        // Connects first when needed; joining an already joined channel adds no second
        // subscription.
        SocketManager.joinChannel(channelUuid)
    }

    /** Keeps the screen that may record now that the microphone is allowed. */
    fun registerRecordingListener(listener: AudioPermissionListener) {
        recordingListener = listener
    }
}
