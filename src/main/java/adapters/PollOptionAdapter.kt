/*
 * Shows poll options through a ListAdapter, so a new list submitted by the fragment is diffed
 * instead of fully rebound, and routes taps back through OptionClickCallback.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.models.PollAnswerOption
import com.galridex.reader.utility.PollBindingAdapters

/** What PollFragment does with a tapped option: the option and its position. */
class OptionClickCallback(val onClick: (PollAnswerOption, Int) -> Unit)

/** The options of a live poll (A-F, or True and False); a tap goes to [callback], the selected ones are marked. */
class PollOptionAdapter(private val callback: OptionClickCallback) :
    ListAdapter<PollAnswerOption, PollOptionAdapter.OptionViewHolder>(object : DiffUtil.ItemCallback<PollAnswerOption>() {
        /**
         * The option text is a row's identity; a row whose object differs by equals, e.g. in
         * selection, is rebound.
         */
        override fun areItemsTheSame(oldItem: PollAnswerOption, newItem: PollAnswerOption) = oldItem.option == newItem.option
        override fun areContentsTheSame(oldItem: PollAnswerOption, newItem: PollAnswerOption) = oldItem == newItem
    }) {

    class OptionViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val text = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return OptionViewHolder(text)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = getItem(position)
        holder.text.text = item.option
        // A null selection counts as not selected.
        PollBindingAdapters.setPollOptionStyle(holder.text, item.selected == true)
        // The position is read at tap time, so a row moved by a later diff reports where it is
        // now, and a row being removed can report NO_POSITION.
        holder.text.setOnClickListener { callback.onClick(item, holder.bindingAdapterPosition) }
    }
}
