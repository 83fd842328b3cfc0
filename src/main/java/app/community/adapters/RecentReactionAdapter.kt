package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.ChannelStore
import databinding.ItemRecentReactionBinding

class RecentReactionAdapter(
    private val activity: AppCompatActivity,
    private val reactions: ArrayList<String>,
    private val callback: PrivateChatViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "FreeSessionAdapter"

    fun bindItem(holder: RecentReactionViewHolder, position: Int) {
        // The last cell is the "more" button
        if (position == reactions.size) {
            holder.binding.tvReaction
                .setVisibility(View.GONE)
            holder.binding.ivMore
                .setVisibility(View.VISIBLE)
            holder.binding.ivMore
                .setOnClickListener {
                    onMoreClick(it)
                }
        } else {
            val reaction = reactions[position]
            holder.binding.tvReaction
                .setVisibility(View.VISIBLE)
            holder.binding.ivMore
                .setVisibility(View.GONE)
            holder.binding.tvReaction
                .text = ChannelStore.formatMessage(reaction)

            holder.binding.tvReaction
                .setOnClickListener {
                    onReactionClick(
                        reaction,
                        it
                    )
                }
        }
    }

    private fun onMoreClick(view: View) {
        callback.onMoreClicked()
    }

    private fun onReactionClick(reaction: String, view: View) {
        callback.onReactionClicked(reaction)
    }

    override fun getItemCount(): Int {

        return reactions.size + 1
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, flag: Int): RecentReactionViewHolder {
        val viewBinding =
            ItemRecentReactionBinding.inflate(
                LayoutInflater.from(activity),
                viewGroup,
                false
            )
        return RecentReactionViewHolder(viewBinding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as RecentReactionViewHolder, position)
    }

    class RecentReactionViewHolder(val binding: ItemRecentReactionBinding) :
        RecyclerView.ViewHolder(binding.root)
}
