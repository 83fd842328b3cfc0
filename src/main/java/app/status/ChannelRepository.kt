package app.status

import android.app.Application

/**
 * The community channels this user has joined, and who listens for their unread state.
 */
object ChannelRepository {

    /** Told whether the joined channels have unread messages. */
    interface UnreadMessageStatusListener {
        fun onUnreadChanged(hasUnread: Boolean)
    }

    private val joinedChannels = LinkedHashSet<String>()
    private val unreadListeners = ArrayList<UnreadMessageStatusListener>()

    fun joinChannel(application: Application, slug: String) {
        joinedChannels.add(slug)
    }

    fun leaveChannel(application: Application, slug: String) {
        joinedChannels.remove(slug)
    }

    fun addUnreadMessageStatusListener(listener: UnreadMessageStatusListener) {
        if (!unreadListeners.contains(listener)) unreadListeners.add(listener)
    }
}
