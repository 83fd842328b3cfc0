/*
 * Writes every community event as one info line to Logcat under the tag Analytics2; nothing is
 * stored or sent elsewhere. Each public method fixes an event name and its key names and hands the
 * values to log, which formats them. trackEvent alone uses its own form. Channels are identified
 * by their uuid through ref.
 */
package app.community.media

import android.util.Log
import com.galridex.reader.community.ChannelModel

/**
 * Community analytics: each event is written to the log under the tag "Analytics2".
 */
object Analytics2 {
    private const val TAG = "Analytics2"

    /** Records the event [name] of [category]. */
    fun trackEvent(category: String, name: String) {
        // Unlike the other methods, this skips log, so the line has no braces: trackEvent("quiz",
        // "open") logs "quiz: open".
        Log.i(TAG, "$category: $name")
    }

    private fun log(event: String, vararg params: Pair<String, Any?>) {
        // joinToString adds the braces even with no pairs, so trackAudioStop logs "audio_stopped
        // {}". trackAudioPlay(12) logs "audio_played {duration=12}", and a null value prints as
        // null.
        Log.i(TAG, event + params.joinToString(prefix = " {", postfix = "}") { "${it.first}=${it.second}" })
    }

    /**
     * A null channel logs as channel=null rather than failing.
     */
    private fun ChannelModel?.ref() = this?.uuid

    /** A media viewer (photo, video, audio) was closed. */
    fun logScreen(screen: String) = log("media_viewed", "type" to screen)

    fun logUpload(type: String?, size: Long) = log("attachment_selected", "type" to type, "size" to size)

    /**
     * The keys are logged in their own order, not the parameter order: the course id comes before
     * the title.
     */
    fun trackProfileViewed(channel: ChannelModel?, courseTitle: String?, courseId: String?, source: String?, messageUuid: String?) =
        log("profile_viewed", "channel" to channel.ref(), "course" to courseId, "courseTitle" to courseTitle, "source" to source, "message" to messageUuid)

    fun trackAudioPlay(duration: Int) = log("audio_played", "duration" to duration)

    fun trackAudioStop() = log("audio_stopped")

    /**
     * Every argument may be null and is logged as it is; only the event name and keys are fixed.
     */
    fun logChannelOpened(entity: String?, entityType: String?, channelId: String?, channelName: String?, channelType: String?) =
        log("channel_opened", "entity" to entity, "entityType" to entityType, "channel" to channelId, "name" to channelName, "type" to channelType)

    fun logGroupToggled(position: Int, entity: String?, entityType: String?, action: String) =
        log("group_toggled", "position" to position, "entity" to entity, "entityType" to entityType, "action" to action)

    fun logEvent(channel: ChannelModel?, courseId: String?, courseTitle: String?) =
        log("channel_details_viewed", "channel" to channel.ref(), "course" to courseId, "courseTitle" to courseTitle)

    fun trackMention(channel: ChannelModel?, referenceId: String?, mentionType: String?, memberId: String?) =
        log("mention_added", "channel" to channel.ref(), "reference" to referenceId, "type" to mentionType, "member" to memberId)

    fun logFileUpload(channel: ChannelModel?, replyTo: String?, size: Long, type: String?) =
        log("file_uploaded", "channel" to channel.ref(), "replyTo" to replyTo, "size" to size, "type" to type)

    fun logMessagesViewed(channel: ChannelModel?, fromDate: String?, toDate: String?) =
        log("messages_viewed", "channel" to channel.ref(), "from" to fromDate, "to" to toDate)

    fun logMessageSent(channel: ChannelModel?, type: String?, replyTo: String?, text: String?, mentions: Int) =
        log("message_sent", "channel" to channel.ref(), "type" to type, "replyTo" to replyTo, "text" to text, "mentions" to mentions)

    fun logRecording(action: String) = log("recording", "action" to action)

    fun logAttachmentClicked() = log("attachment_clicked")

    fun logRepliesClosed(channel: ChannelModel?, rootUuid: String?, replies: Int) =
        log("replies_closed", "channel" to channel.ref(), "root" to rootUuid, "replies" to replies)

    fun logReaction(channel: ChannelModel?, unicode: String?, replyTo: String?, messageId: String?, name: String, source: String, action: String) =
        log("reaction", "channel" to channel.ref(), "unicode" to unicode, "replyTo" to replyTo, "message" to messageId, "name" to name, "source" to source, "action" to action)

    fun logReplyOpened(channel: ChannelModel?, rootUuid: String?, origin: String?, inputType: String) =
        log("replies_opened", "channel" to channel.ref(), "root" to rootUuid, "origin" to origin, "input" to inputType)

    fun logMediaOpened(channel: ChannelModel?, contextId: String?, mediaType: String?, messageId: String?, entryPoint: String?) =
        log("media_opened", "channel" to channel.ref(), "context" to contextId, "type" to mediaType, "message" to messageId, "entryPoint" to entryPoint)
}
