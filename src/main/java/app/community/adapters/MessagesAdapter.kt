/*
 * Shows a paged list of channel members with an optional loading row at the bottom. showLoading
 * appends an empty MemberDetails as a placeholder and sets the loading flag, which makes
 * getItemViewType report the last position as the progress type. hideLoading clears the flag and
 * removes the entry at the end, so the placeholder must still be last when it runs. Member rows
 * bind a rounded avatar and a joined first and last name. When AppConfig.isTeacher() is true, a
 * tap opens MemberBottomSheet for that member and the channel of the hosting
 * ChannelDetailsActivity.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.AppConfig
import app.community.media.MediaPicker
import databinding.ItemLoadingBinding
import databinding.ItemMemberBinding
import com.community.activities.ChannelDetailsActivity
import com.galridex.reader.community.Member
import com.galridex.reader.community.MemberDetails
import community.ui.MemberBottomSheet
import java.util.ArrayList

class MessagesAdapter(private val activity: AppCompatActivity, private val membersList: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val tag: String = "PastSessionAdapter"
    private var memberViewType = 0
    private val progressViewType = 1
    private var loading: Boolean = false

    /**
     * The flag is set before the placeholder is inserted, so the newly notified position already
     * reports the progress view type.
     */
    fun showLoading(){
        loading = true
        addMember(MemberDetails())
    }

    fun getMemberAt(position: Int): MemberDetails?{
        // A negative position gives null. For an empty list, hideLoading asks for position -1 and
        // so removes nothing. Other entries must be MemberDetails, or the cast throws.
        return if(position < 0){
            null
        }else{
            membersList[position] as MemberDetails
        }

    }

    fun hideLoading(){
        loading = false
        val position: Int = membersList.size - 1
        val item = getMemberAt(position)
        if (item != null) {
            membersList.remove(item)
            notifyItemRemoved(position)
        }
    }

    fun addMember(member: MemberDetails){
        membersList.add(member)
        notifyItemInserted(membersList.size-1)
    }

    override fun getItemCount(): Int = membersList.count()

    override fun getItemViewType(position: Int): Int {
        // Example: with five entries and loading on, position 4 is the progress row and positions
        // 0 to 3 are members.
        return if(position == membersList.size - 1 && loading){
            progressViewType
        }else{
            memberViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            progressViewType->{
                val item=holder as LoadingViewHolder
                item.reset()
            }
            memberViewType->{
                val item=holder as PastSessionViewHolder
                item.bind(membersList[position] as MemberDetails, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        return when(viewType){
            progressViewType->{
                val itemUserBinding = ItemLoadingBinding.inflate(inflater, parent, false)
                LoadingViewHolder(activity, itemUserBinding)
            }
            else ->{
                val binding = ItemMemberBinding.inflate(inflater, parent, false)
                PastSessionViewHolder(activity, this, binding)
            }
        }
    }

    class PastSessionViewHolder(private val activity: AppCompatActivity, private val adapter: MessagesAdapter , private val binding: ItemMemberBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(memberDetails: MemberDetails, i:Int){
            val member = memberDetails.member

            // When memberDetails has no member, this block is skipped, so the avatar, name and
            // click listener keep whatever the holder last showed.
            member?.let { mem->
                MediaPicker.loadRoundedImage(
                    binding.avatarImage,
                    mem.avatarUrl
                )
                // Missing or empty name parts are dropped. First "X" with last "Y" gives "X Y",
                // only "X" gives "X", and neither gives an empty string.
                val name = if (!mem.firstName.isNullOrEmpty() && !mem.lastName.isNullOrEmpty()) {
                    "${mem.firstName} ${mem.lastName}"
                } else if (!mem.firstName.isNullOrEmpty()) {
                    mem.firstName
                } else if (!mem.lastName.isNullOrEmpty()) {
                    mem.lastName
                } else {
                    ""
                }
                binding.nameText.text = name
                itemView.setOnClickListener { view -> showTransactionSheet(mem, this, view) }
            }

        }

        private fun showTransactionSheet(member: Member, holder: PastSessionViewHolder, view: View) {
            // Users for whom isTeacher is false get no response to the tap. The hosting activity
            // must be a ChannelDetailsActivity, since both its channel and its fragment manager
            // are read through that cast.
            if(AppConfig.isTeacher()){
                MemberBottomSheet
                    .newInstance(member, (holder.activity as ChannelDetailsActivity).channel)
                    .show(
                        (holder.activity as ChannelDetailsActivity).supportFragmentManager,
                        "tag_sheet_transaction_fragment"
                    )
            }
        }
    }
}
