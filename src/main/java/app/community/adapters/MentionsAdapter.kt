/*
 * Backs a mention picker list whose rows come from a shared list of members. Entries named
 * "@channel" and "@here" show as broadcast mentions with a notify hint, and every other entry
 * shows as a person with role label and avatar. Tapping a row passes its Member to the mentions
 * fragment reached through messageFragment. addAll and clear change the list and redraw all rows,
 * while getMembers exposes that same list object.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.MediaPicker
import app.community.media.ChannelStore
import databinding.ItemMentionBinding
import community.ui.MessageFragment
import com.galridex.reader.community.Member
import java.util.ArrayList

class MentionsAdapter(
    private val activity: AppCompatActivity,
    private val messageFragment: MessageFragment,
    private val membersList: ArrayList<Any>
) : RecyclerView.Adapter<MentionsAdapter.MentionViewHolder>() {

    class MentionViewHolder(private val binding: ItemMentionBinding) : RecyclerView.ViewHolder(binding.root){
        fun getBinding() = binding
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MentionViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        // No view type is told apart, so every row uses the mention layout.
        return when (viewType) {
            else ->{
                val mentionBinding = ItemMentionBinding.inflate(inflater, parent, false)
                MentionViewHolder(mentionBinding)
            }
        }
    }

    override fun getItemCount(): Int = membersList.size

    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        bindChangeLogMessage(holder, position)
    }

    private fun bindChangeLogMessage(holder: MentionViewHolder, position: Int){
        val item = membersList[position]
        // Every entry must be a Member, since any other type makes this cast throw.
        val member: Member = item as Member
        // Names are matched exactly and case-sensitively, so "@Channel" or "@channel " falls
        // through to the ordinary member branch.
        if(member.name.equals("@channel")){
            holder.getBinding().notifyText.text = "notify everyone on this channel"
            holder.getBinding().notifyIcon.visibility = View.VISIBLE
            holder.getBinding().notifyText.visibility = View.VISIBLE
            holder.getBinding().roleLabel.visibility = View.GONE
            holder.getBinding().nameText.text = member.name
        }else if(member.name.equals("@here")){
            holder.getBinding().notifyText.text = "notify everyone who is online"
            holder.getBinding().notifyIcon.visibility = View.VISIBLE
            holder.getBinding().notifyText.visibility = View.VISIBLE
            holder.getBinding().roleLabel.visibility = View.GONE
            holder.getBinding().nameText.text = member.name
        }else{
            // Hides the notify views and shows the role and avatar, undoing what a recycled
            // broadcast row left visible.
            holder.getBinding().notifyIcon.visibility = View.GONE
            holder.getBinding().notifyText.visibility = View.GONE
            holder.getBinding().avatarImage.visibility = View.VISIBLE
            holder.getBinding().roleLabel.visibility = View.VISIBLE
            holder.getBinding().nameText.text = ChannelStore.displayName(member)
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
        }

        // The listener is set again on each bind, so a recycled row reports the member it now
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener{
            // If mentionsFragment is null, the tap is ignored.
            messageFragment?.mentionsFragment?.onMentionSelected(member)
        }
    }

    fun addAll(newMembers: List<Any>) {
        membersList.addAll(newMembers)
        notifyDataSetChanged()
    }

    fun clear() {
        membersList.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, not a copy; changes made through it do not appear until the adapter
     * is notified.
     */
    fun getMembers(): ArrayList<Any> = membersList
}
