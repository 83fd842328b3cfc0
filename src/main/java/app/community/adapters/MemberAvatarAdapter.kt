/*
 * Binds a list of members into avatar rows for a RecyclerView. Every row is inflated from one
 * layout. On bind, the item at that position is cast to Member, and its avatar URL, ChannelStore
 * display name and initials are handed to MediaPicker.loadAvatar. The list is held by reference,
 * so the caller owns it and must notify the adapter after changing it.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.MediaPicker
import app.community.media.ChannelStore
import databinding.ItemMemberAvatarBinding
import community.ui.MessageFragment
import com.galridex.reader.community.Member
import java.util.ArrayList

class MemberAvatarAdapter(
    private val activity: AppCompatActivity,
    private val items: ArrayList<Any>,
    private val messageFragment: MessageFragment
) : RecyclerView.Adapter<MemberAvatarAdapter.MemberViewHolder>() {

    class MemberViewHolder(private val binding: ItemMemberAvatarBinding) : RecyclerView.ViewHolder(binding.root){
        fun getBinding() = binding
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        // Every view type falls to the else branch, so all rows share one layout.
        return when (viewType) {
            else ->{
                val mentionBinding = ItemMemberAvatarBinding.inflate(inflater, parent, false)
                MemberViewHolder(mentionBinding)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        bindChangeLogMessage(holder, position)
    }

    private fun bindChangeLogMessage(holder: MemberViewHolder, position: Int){
        // Any exception here, such as a ClassCastException from an item that is not a Member, is
        // printed, and the row keeps whatever it showed before.
        try {
            val item = items[position]
            val member: Member = item as Member

            // Restores the starting state of image shown and initials hidden before the loader
            // runs, because a recycled holder may carry the state of another member.
            holder.getBinding().avatarImage.visibility = View.VISIBLE
            holder.getBinding().initialsText.visibility = View.GONE

            val avatarUrl: String? = member.avatarUrl

            MediaPicker.loadAvatar(
                holder.getBinding().avatarImage,
                avatarUrl,
                holder.getBinding().initialsText,
                ChannelStore.displayName(member),
                member.initials
            )
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
