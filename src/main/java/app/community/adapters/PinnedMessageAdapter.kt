/*
 * Binds pinned messages into rows that show the author, time, markdown text, attachments, the
 * first link preview, a hidden-message notice and an admin badge. onBindViewHolder goes through
 * bindPinnedMessage to the holder's bind, which reads the model and sets every section's
 * visibility, so recycled rows keep no stale state. Attachments go to nested MediaGridAdapter and
 * FileAdapter instances. Clicks reach the PinnedMessageListener with the holder's current
 * position. replaceMessages swaps the whole list in place and redraws every row.
 */
package app.community.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.community.media.AttachmentHelper
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import databinding.ItemPinnedMessageBinding
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.PinnedMessageModel
import io.noties.markwon.Markwon

class PinnedMessageAdapter(
    val items: MutableList<PinnedMessageModel>,
    private val activity: AppCompatActivity,
    private val listener: PinnedMessageListener
) : RecyclerView.Adapter<PinnedMessageAdapter.PinnedMessageViewHolder>() {

    /**
     * An inner class, so bind can reach the adapter's listener and renderMessageText.
     */
    inner class PinnedMessageViewHolder(
        private val binding: ItemPinnedMessageBinding,
        private val activity: AppCompatActivity
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(pinnedMessage: PinnedMessageModel, position: Int) {
            // Set click listeners
            binding.layoutPinnedMessage.setOnClickListener { listener.onItemClick(adapterPosition) }
            // Both listeners read adapterPosition when tapped rather than the position at bind
            // time, so the index stays current if rows shift. It can be RecyclerView.NO_POSITION
            // while the row is being removed.
            binding.txtMessage.setOnClickListener { listener.onItemClick(adapterPosition) }

            // Handle hidden state
            if (pinnedMessage.isHidden) {
                binding.layoutHidden.visibility = View.VISIBLE
                binding.txtHiddenMessage.visibility = View.VISIBLE

                // Builds the notice in two parts: the whole hidden-message string in a fixed grey,
                // then an appended leading space plus the unblock string in the primary colour and
                // bold.
                val mhiddenMessage = activity.getString(com.galridex.reader.R.string.post_hidden_msg)
                val mhiddenText = SpannableString(mhiddenMessage)
                val mhiddenColor = Color.parseColor("#49454F")
                mhiddenText.setSpan(ForegroundColorSpan(mhiddenColor), 0, mhiddenText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.txtHiddenMessage.text = mhiddenText

// Append unblockText
                val hiddenMessage = activity.getString(com.galridex.reader.R.string.unblock_them)
                val boldSpan = StyleSpan(Typeface.BOLD)
                val text = " ${activity.getString(com.galridex.reader.R.string.unblock_them)}"
                val unblockText = SpannableString(text)
                val blueColor = ContextCompat.getColor(activity, com.galridex.reader.R.color.colorPrimary)
                unblockText.setSpan(ForegroundColorSpan(blueColor), 0, unblockText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // hiddenMessage and text come from the same string resource, so
                // hiddenMessage.length + 1 equals unblockText.length and the bold span also covers
                // the leading space. For example, a 10-char string gives a span from 0 to 11.
                unblockText.setSpan(boldSpan, 0, hiddenMessage.length + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                // append adds the styled part after the grey text set above, and each part keeps
                // its own spans.
                binding.txtHiddenMessage.append(unblockText)
            } else {
                binding.layoutHidden.visibility = View.GONE
                binding.txtHiddenMessage.visibility = View.GONE
            }

            val typedValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

            // Set pinned message text
            if (!pinnedMessage.message?.text.isNullOrEmpty()) {

                renderMessageText(activity, pinnedMessage.message, binding.txtMessage)
                binding.txtMessage.visibility = View.VISIBLE
            } else {
                binding.txtMessage.visibility = View.GONE
            }

            // Set member type and name
            if (pinnedMessage.member?.type == 1) {
                binding.txtMemberName.text = " ${pinnedMessage.member?.let { ChannelStore.displayName(it) }} "
                binding.txtMemberName.setBackgroundResource(com.galridex.reader.R.drawable.shape_rounded_small)
            } else {
                binding.txtMemberName.text = pinnedMessage.member?.let { ChannelStore.displayName(it) }
                binding.txtMemberName.setBackgroundResource(0)
            }

            binding.imgAvatar.visibility = View.VISIBLE
            binding.txtAvatarInitials.visibility = View.GONE
            MediaPicker.loadAvatar(
                binding.imgAvatar,
                pinnedMessage.member?.avatar,
                binding.txtAvatarInitials,
                ChannelStore.displayName(pinnedMessage.member),
                pinnedMessage.member?.avatarColor
            )

            // Set timestamp
            binding.txtTime.text = pinnedMessage.timestamp?.let { ChannelStore.formatDate(it) }

            // Handle assets
            val assets = pinnedMessage.message?.metadata?.assets
            if (!assets.isNullOrEmpty()) {

                // rvAssets becomes visible whenever any asset exists, even when every asset is an
                // image shown in the grid and the file list is empty.
                binding.rvAssets.visibility = View.VISIBLE
                val imageAssets = assets.filter { AttachmentHelper.isImageFile(it.mimeType) }

                // With four or more images, the images go to the grid and only non-images go to
                // the file list. With fewer, every asset, images included, goes to the file list.
                // For example, 4 images and 1 PDF give a grid of 4 and a list of 1, while 3 images
                // and 1 PDF give a list of 4 and no grid.
                if (imageAssets.size >= 4) {
                    binding.layoutMediaGrid.visibility = View.VISIBLE
                    binding.rvMediaGrid.adapter = pinnedMessage.message?.let {
                        MediaGridAdapter(activity, null, it, imageAssets as ArrayList<Assets>)
                    }
                    val otherAssets = assets.filterNot { AttachmentHelper.isImageFile(it.mimeType) }
                    binding.rvAssets.adapter = pinnedMessage.message?.let {
                        FileAdapter(activity, otherAssets as ArrayList<Assets>)
                    }
                } else {
                    binding.layoutMediaGrid.visibility = View.GONE
                    binding.rvAssets.adapter = pinnedMessage.message?.let {
                        FileAdapter(activity, assets as ArrayList<Assets>)
                    }
                }
            } else {
                binding.rvAssets.visibility = View.GONE
                binding.layoutMediaGrid.visibility = View.GONE
            }

            // Handle links
            val links = pinnedMessage.message?.metadata?.links
            // Only the first link is considered. An isEnabled of null counts as enabled, and only
            // false hides the preview.
            if (!links.isNullOrEmpty() && links[0].isEnabled != false) {
                val link = links[0]
                // The preview needs both a description and at least one avatar. Otherwise it stays
                // hidden, even when a title or thumbnail exists.
                if (!link.description.isNullOrEmpty() && !link.avatars.isNullOrEmpty()) {
                    binding.layoutLinkPreview.visibility = View.VISIBLE

                    if(link.avatars?.isNotEmpty() == true) {
                        MediaPicker.loadAvatar(binding.imgLinkAvatar, link.avatars?.get(0))
                    } else {
                        binding.imgLinkAvatar.setImageResource(com.galridex.reader.R.drawable.default_avatar)
                    }

                    // When there are no thumbnails, the default avatar drawable is shown instead.
                    if(link.thumbnails?.isNotEmpty() == true) {
                        MediaPicker.loadAvatar(binding.imgLinkThumbnail, link.thumbnails?.get(0))
                    } else {
                        binding.imgLinkThumbnail.setImageResource(com.galridex.reader.R.drawable.default_avatar)
                    }

                    binding.txtLinkTitle.text = link.title
                    binding.txtLinkDescription.text = link.description
                    binding.txtLinkSubtitle.text = link.subtitle
                } else {
                    binding.layoutLinkPreview.visibility = View.GONE
                }
            } else {
                binding.layoutLinkPreview.visibility = View.GONE
            }

            // Set admin indicator
            if (pinnedMessage.member?.role == 1) {
                binding.adminBadge.visibility = View.VISIBLE
            } else {
                binding.adminBadge.visibility = View.GONE
            }
        }
    }

    override fun onBindViewHolder(holder: PinnedMessageViewHolder, position: Int) {
        bindPinnedMessage(holder, position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinnedMessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemPinnedMessageBinding.inflate(inflater, parent, false)
        return PinnedMessageViewHolder(binding, activity)
    }

    /**
     * Passes the raw text through ChannelStore.formatMessage and renders the result as Markdown
     * into the view with Markwon. When the formatted result is null, the view's text is left
     * unchanged.
     */
    private fun renderMessageText(activity: AppCompatActivity, model: MessageModel?, view: AppCompatTextView) {
        val formattedText = ChannelStore.formatMessage(model?.text)
        val popup = Markwon.create(activity)
        formattedText?.let {
            popup.setMarkdown(view, formattedText)
        }
    }

    private fun bindPinnedMessage(holder: PinnedMessageViewHolder, position: Int) {
        val data = items[position] as PinnedMessageModel
        holder.bind(data, position)
    }

    /**
     * items is the same list passed to the constructor, so clearing it also empties the caller's
     * list. newMessages must not be that same list, or clear would empty it before addAll.
     * notifyDataSetChanged then rebinds every row.
     */
    fun replaceMessages(newMessages: List<PinnedMessageModel>) {
        items.clear()
        items.addAll(newMessages)
        notifyDataSetChanged()
    }

}
