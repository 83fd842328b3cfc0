package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.fragments.StoreFilterFragment as FilterFragment
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.VerticalFilter
import databinding.FilterItemBinding

/**
 * The list is held by reference and shrunk in place when a filter is clicked. The fragment is
 * handed this same list.
 */
class VerticalFilterAdapter(val fragment: FilterFragment,
                            var list:ArrayList<VerticalFilter>
)   : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the item.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VerticalFilterViewHolder).bind(position)
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // requireActivity throws IllegalStateException if the fragment is not attached when a row
        // is created.
        val binding = FilterItemBinding.inflate(LayoutInflater.from(fragment.requireActivity()), parent, false)
        // The cast throws ClassCastException unless the fragment's host is a BaseActivity.
        return VerticalFilterViewHolder(fragment.requireActivity() as BaseActivity, this, binding)
    }

    /**
     * ViewHolder class that binds the filter item data.
     *
     * @param activity The BaseActivity that hosts this ViewHolder.
     * @param adapter The parent VerticalFilterAdapter containing this ViewHolder.
     * @param binding The binding instance for the filter item layout.
     */
    class VerticalFilterViewHolder(
        private val activity: BaseActivity,
        private val adapter: VerticalFilterAdapter,
        private val binding: FilterItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Binds the data from the VerticalFilter item to the views in the ViewHolder.
         *
         * @param position The position of the item within the adapter's data set.
         */
        fun bind(position: Int) {
            // The click handler captures t, not position, because removals shift the positions of
            // the remaining rows.
            val t = adapter.list[position]
            // The text is null when the filter has no id.
            binding.filterText.text = t.id?.galridexResourceGalridexFilter1
            binding.filterText.setOnClickListener { onFilterClicked(this, t, it) }
        }

        /**
         * Handles filter item click events.
         *
         * @param holder The ViewHolder that was clicked.
         * @param item The VerticalFilter item associated with the clicked view.
         * @param v The View that was clicked.
         */
        private fun onFilterClicked(holder: VerticalFilterViewHolder, item: VerticalFilter, v: View?) {
            // Matches by id. The first match wins, and an item with a null id never matches, so
            // clicking it does nothing.
            val index = holder.adapter.list.indexOfFirst { it.id?.equals(item.id) == true }
            if (index >= 0) {
                // The fragment is told before the removal, so the list it receives still contains
                // the item.
                holder.adapter.fragment.onFilterRemoved(holder.adapter.list[index], holder.adapter.list)
                holder.adapter.list.removeAt(index)
                // Only the removed row is notified. The remaining rows keep working because each
                // click looks up its item by id again.
                holder.adapter.notifyItemRemoved(index)
            }
        }
    }

}
