/*
 * Shows SectionQuota items in a RecyclerView, with ListAdapter diffing submitted lists through
 * ItemDiffCallback. onBindViewHolder forwards to bindItem, which passes the item, its position,
 * the click listener and the QuizViewModel to the row's data binding; the companion create
 * inflates each row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.utility.SectionQuota
import databinding.ItemListItemBinding
import app.chat2.QuizViewModel

class SectionListAdapter(private val clickListener: ItemActionListener,private val viewModel: QuizViewModel)
    : ListAdapter<SectionQuota, SectionListAdapter.ItemViewHolder>(ItemDiffCallback()) {

    fun bindItem(holder:ItemViewHolder,pos:Int)
    {
        val item = getItem(pos)!!
        holder.bind(item,pos,clickListener,viewModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder,position)
    }

    class ItemViewHolder private constructor(private val binding:ItemListItemBinding) : RecyclerView.ViewHolder(binding.root)
    {

        fun bind(item: SectionQuota, pos:Int,clickListener: ItemActionListener,viewModel: QuizViewModel)
        {
            binding.item = item
            binding.position = pos
            binding.viewModel = viewModel
            binding.clickListener = clickListener
            // Applies the bound variables immediately, so a recycled row shows its new item before
            // RecyclerView measures it rather than on the next frame.
            binding.executePendingBindings()
        }


        companion object
        {
            fun create(parent: ViewGroup):ItemViewHolder
            {
                val layoutInflater = LayoutInflater.from(parent.context)
                // Passing false leaves attaching to RecyclerView; parent is still used so the
                // row's layout params are resolved.
                val binding = ItemListItemBinding.inflate(layoutInflater,parent,false)

                return ItemViewHolder(binding)
            }
        }

    }
}
