/*
 * Two listener interfaces: one receives a tapped pinned message's position, the other a
 * reaction-strip tap.
 */
package app.community.adapters

/** Told which pinned message was tapped. */
interface PinnedMessageListener {
    fun onItemClick(position: Int)
}

/** Told what the quick-reaction strip was tapped for. */
interface PrivateChatViewModel {
    fun onMoreClicked()
    fun onReactionClicked(reaction: String)
}
