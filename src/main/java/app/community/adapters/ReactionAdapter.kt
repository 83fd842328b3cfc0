/*
 * Lists who reacted, using one of two row styles. One is a combined row with member names and the
 * emoji decoded from emojiKey. The other is a single member's row with avatar and display name.
 * decodeReactionText turns the hex code after "^^^" into an emoji through EmojiParser and falls
 * back to the formatted text before it.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import databinding.ItemReactionBinding
import com.galridex.reader.community.Reaction
import com.vdurmont.emoji.EmojiParser

class ReactionAdapter(private val activity: AppCompatActivity, private val reactions: ArrayList<Reaction>) :
    RecyclerView.Adapter<ReactionAdapter.ReactionViewHolder>() {

    class ReactionViewHolder(val binding: ItemReactionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReactionViewHolder {
        val inflater = LayoutInflater.from(activity)
        val binding = ItemReactionBinding.inflate(inflater, parent, false)
        return ReactionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReactionViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = reactions.size

    private fun bindItem(holder: ReactionViewHolder, position: Int) {
        val data = reactions[position]
        // Rows with member names show the decoded emoji key instead of an avatar. emojiKey must then be non-null,
        // or !! throws NullPointerException.
        if (!data.memberNames.isNullOrEmpty()) {
            holder.binding.layoutAvatar.visibility = View.GONE
            holder.binding.txtEmoji.visibility = View.VISIBLE
            holder.binding.txtName.text = data.memberNames
            holder.binding.txtEmoji.text = decodeReactionText(data.emojiKey!!)

        } else {
            // A null member still reaches loadAvatar, with a null avatar and colour, and the name
            // text then becomes null.
            MediaPicker.loadAvatar(
                holder.binding.imgAvatar,
                data.member?.avatar,
                holder.binding.txtInitials,
                ChannelStore.displayName(data.member),
                data.member?.avatarColor
            )
            holder.binding.txtName.text = data.member?.let { ChannelStore.displayName(it) }
            // Visibility is set in both branches, so a recycled holder switches correctly between
            // the two row styles.
            holder.binding.layoutAvatar.visibility = View.VISIBLE
            holder.binding.txtEmoji.visibility = View.GONE
        }
    }

    /**
     * emojiCode must contain "^^^", or the [1] lookup throws IndexOutOfBoundsException. For
     * "a^^^b", the string passed to EmojiParser.parseToUnicode is "&#xb;". A result under 4 chars
     * is used as is; otherwise the part before "^^^" goes through formatMessage.
     */
    fun decodeReactionText(emojiCode: String): String {
        // split keeps every piece, so "a^^^b^^^c" gives three parts and only the second is
        // decoded.
        val codePointStr = emojiCode.split("^^^")
        val secondPart = "&#x" + codePointStr[1] + ";"
        val decodedSecondPart = EmojiParser.parseToUnicode(secondPart)
        // A decoded result shorter than 4 UTF-16 chars is kept. Any entity left undecoded is at
        // least 4 chars long ("&#x;" for an empty code), so it always takes the fallback.
        val result = if (decodedSecondPart.length < 4) {
            decodedSecondPart
        } else {
            "${ChannelStore.formatMessage(codePointStr[0])}"
        }
        return result
    }
}
