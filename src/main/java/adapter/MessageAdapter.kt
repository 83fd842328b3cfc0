/*
 * Holds the mutable message list that the fragment feeds with pages and live events. Each entry
 * becomes one of three row kinds, chosen from flags on the model itself, so loaders, date
 * separators and the nudge are ordinary MessageModel entries in the same list. Every change goes
 * through a method that edits the list and then sends the matching RecyclerView notification,
 * which keeps positions in step with the list. Live events address rows by index, so callers must
 * pass the index the message has in this list at that moment.
 */
package adapter

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.community.adapters.MediaGridAdapter
import app.community.adapters.LoadingViewHolder
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import com.galridex.reader.community.Assets
import com.galridex.reader.community.LinkPreview
import com.galridex.reader.community.Member
import com.galridex.reader.community.MessageDeleted
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.Metadata
import com.galridex.reader.community.PinMessageModel
import com.galridex.reader.community.PinnedMessageModel
import com.galridex.reader.community.Reaction
import com.galridex.reader.community.UnPinMessageModel
import com.galridex.reader.R
import community.blocked.BlockedUserList
import community.databinding.ItemMessageBinding
import community.ui.MessageFragment
import databinding.ItemLoadingBinding
import databinding.ItemTitleBinding

/**
 * A channel's (or a thread's) messages, newest first (index 0 is the newest; the list is shown
 * reversed). Rows: messages, date separators (a row with only a date), loaders and the notification
 * nudge.
 */
class MessageAdapter(
    private val activity: AppCompatActivity,
    private val fragment: MessageFragment,
    val messages: ArrayList<MessageModel>,
    private val blockedUserList: BlockedUserList?,
    private var unreadMessageId: String? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class MessageViewHolder(val binding: ItemMessageBinding) : RecyclerView.ViewHolder(binding.root)
    private class LabelViewHolder(val binding: ItemTitleBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * A date row is recognised by having no sender, text or metadata and neither the loading nor
     * the nudge flag; any entry shaped like that is drawn as a date.
     */
    private fun isSeparator(m: MessageModel) =
        !m.isLoading && !m.isNotificationNudge && m.member == null && m.text == null && m.metadata == null

    /**
     * Loading is checked first, so an entry flagged both loading and nudge gets a loader.
     */
    override fun getItemViewType(position: Int): Int {
        val m = messages[position]
        return when {
            m.isLoading -> LOADING
            m.isNotificationNudge || isSeparator(m) -> LABEL
            else -> MESSAGE
        }
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return when (viewType) {
            LOADING -> LoadingViewHolder(activity, ItemLoadingBinding.inflate(inflater, parent, false))
            LABEL -> LabelViewHolder(ItemTitleBinding.inflate(inflater, parent, false))
            else -> MessageViewHolder(ItemMessageBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messages[position]
        when (holder) {
            is LoadingViewHolder -> holder.reset()
            is LabelViewHolder -> holder.binding.txtTitle.text =
                if (m.isNotificationNudge) {
                    if (m.isNotificationGranted) "Notifications are on" else "Turn on notifications to hear about new messages"
                } else ChannelStore.formatDate(m.createdAt)
            is MessageViewHolder -> bindMessage(holder.binding, applyBlockState(m))
        }
    }

    private fun bindMessage(binding: ItemMessageBinding, m: MessageModel) {
        binding.txtName.text = ChannelStore.displayName(m.member)
        // the message a notification opened the thread at stands out
        binding.root.setBackgroundColor(if (m.isScrollTarget) ContextCompat.getColor(activity, R.color.colorPrimary95) else 0)
        binding.txtTime.text = ChannelStore.formatTime(m.createdAt)
        renderMessageText(activity, m, binding.txtMessage)
        MediaPicker.loadAvatar(binding.imgAvatar, m.member?.avatarUrl, binding.txtAvatarInitials, ChannelStore.displayName(m.member), m.member?.avatarColor)
        val assets = m.metadata?.assets
        binding.rvAssets.visibility = if (assets.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The grid gets a copy of the asset list and a new adapter on each bind; with no assets
        // the old adapter stays, but the grid is hidden.
        if (!assets.isNullOrEmpty()) binding.rvAssets.adapter = MediaGridAdapter(activity, fragment, m, ArrayList<Assets>(assets))
        fragment.renderReactions(m, binding.flowReactions)
        // The status line shows for a pinned message or for the one marked unread; when both hold,
        // the text is Pinned.
        binding.txtExtraStatus.visibility = if (m.pinnedInfo != null || m.uuid == unreadMessageId) View.VISIBLE else View.GONE
        binding.txtExtraStatus.text = if (m.pinnedInfo != null) "Pinned" else "New"
        // A null count is treated as zero, so the count label hides, though its text is still set.
        val replies = m.replyCount ?: 0
        binding.txtExtraInfo.visibility = if (replies > 0) View.VISIBLE else View.GONE
        binding.txtExtraInfo.text = ChannelStore.formatReplyCount(replies)
        binding.txtExtraAction.text = "Reply"
        // Reply shows when replies are allowed on the message or when the sender's role is 1.
        binding.txtExtraAction.visibility = if (m.isReplyAllowed || m.member?.role == 1) View.VISIBLE else View.GONE
        binding.txtExtraAction.setOnClickListener { fragment.openReplies(m, "message") }
        binding.txtExtraInfo.setOnClickListener { fragment.openReplies(m, "message") }
        binding.root.setOnLongClickListener {
            fragment.openMessageActions(m)
            true
        }
    }

    /** The message as this user sees it: a blocked member's message is marked blocked. */
    fun applyBlockState(m: MessageModel): MessageModel {
        // A member matches only on a non-null userId, so list entries without one never block
        // anyone. The flag is only set here, never cleared; updateBlockedState is what turns it
        // off. The model is changed in place and returned.
        val blocked = blockedUserList?.any { it.userId != null && it.userId == m.member?.userId } == true
        if (blocked) m.isBlocked = true
        return m
    }

    fun renderMessageText(activity: AppCompatActivity, m: MessageModel?, view: TextView) {
        // Deleted is checked before blocked, and only a message that is neither shows its
        // formatted text; a null result becomes empty.
        view.text = when {
            m == null -> ""
            m.isDeleted -> "This message was deleted"
            m.isBlocked -> "Message from a blocked member"
            else -> ChannelStore.formatMessage(m.text) ?: ""
        }
        // a link in the text opens on a tap
        Linkify.addLinks(view, Linkify.WEB_URLS)
    }

    fun addMessage(m: MessageModel) {
        // Index 0 is the newest, so a live message goes to the front and is drawn at the bottom of
        // the reversed list.
        messages.add(0, m)
        notifyItemInserted(0)
    }

    /** A page of older messages goes after the loaded ones ([older] true), a newer page before them. */
    fun addMessages(list: List<MessageModel>, older: Boolean = true) {
        // Older pages are appended, so their first row lands at the old size; e.g. with 20 loaded
        // and 10 older, rows 20 to 29 are inserted.
        if (older) {
            val start = messages.size
            messages.addAll(list)
            notifyItemRangeInserted(start, list.size)
        } else {
            messages.addAll(0, list)
            notifyItemRangeInserted(0, list.size)
        }
    }

    fun removeLoaders() {
        // Loaders may sit at both ends, so the removed positions aren't contiguous and the whole
        // list is rebound.
        if (messages.removeAll { it.isLoading }) notifyDataSetChanged()
    }

    fun showTopLoader() {
        // The end of the list is the oldest message, which is drawn at the top.
        messages.add(MessageModel(isLoading = true))
        notifyItemInserted(messages.size - 1)
    }

    fun showBottomLoader() {
        messages.add(0, MessageModel(isLoading = true))
        notifyItemInserted(0)
    }

    fun removeMessage(index: Int) {
        messages.removeAt(index)
        notifyItemRemoved(index)
    }

    fun markDeleted(index: Int, deleted: MessageDeleted) {
        messages[index].isDeleted = true
        notifyItemChanged(index)
    }

    /** A new reply to the message at [index], by [member]. */
    fun updateReplyInfo(index: Int, member: Member?) {
        // A null count starts from zero, so the first reply makes it 1.
        messages[index].replyCount = (messages[index].replyCount ?: 0) + 1
        notifyItemChanged(index)
    }

    fun toggleReplies(index: Int, enabled: Boolean) {
        // Unlike the other updates, this swaps in a copy instead of changing the model in place,
        // so code holding the old object won't see the flag.
        messages[index] = messages[index].copy(isReplyAllowed = enabled)
        notifyItemChanged(index)
    }

    fun updateLinkPreview(index: Int, preview: LinkPreview) {
        val m = messages[index]
        // A message with no metadata gets a fresh Metadata to carry the links; the rest of any
        // existing metadata is kept.
        messages[index] = m.copy(metadata = (m.metadata ?: Metadata()).copy(links = preview.links))
        notifyItemChanged(index)
    }

    fun pinMessage(index: Int, pin: PinMessageModel) {
        // When the event has no pin details, a bare record holding only the message id is stored;
        // binding only checks pinnedInfo for null, so the Pinned label still shows.
        messages[index].pinnedInfo = pin.pinnedInfo ?: PinnedMessageModel(messageId = pin.messageUuid)
        notifyItemChanged(index)
    }

    fun unpinMessage(index: Int, unpin: UnPinMessageModel) {
        messages[index].pinnedInfo = null
        notifyItemChanged(index)
    }

    /** A reaction added to, or (isRemoved) taken from, the message at [index]. */
    fun updateReaction(index: Int, reaction: Reaction) {
        val m = messages[index]
        if (reaction.isRemoved) fragment.removeReaction(m, reaction) else fragment.addReaction(m, reaction)
        notifyItemChanged(index)
    }

    fun updateBlockedState(index: Int, blocked: Boolean) {
        messages[index].isBlocked = blocked
        notifyItemChanged(index)
    }

    fun setUnreadMessage(messageId: String?, index: Int = -1) {
        unreadMessageId = messageId
        // Without an index, the row showing New isn't known, so every row is rebound.
        if (index >= 0) notifyItemChanged(index) else notifyDataSetChanged()
    }

    private companion object {
        const val MESSAGE = 0
        const val LABEL = 1
        const val LOADING = 2
    }
}
