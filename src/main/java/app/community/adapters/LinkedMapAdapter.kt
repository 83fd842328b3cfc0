/*
 * Lists titles from a LinkedHashMap whose Int keys also serve as drawable resource ids, and shows
 * each title with that drawable at its start.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemTitleBinding

class LinkedMapAdapter(
    private val activity: AppCompatActivity,
    private val linkedMap: LinkedHashMap<Int, String>
) : RecyclerView.Adapter<LinkedMapAdapter.TitleViewHolder>() {

    /**
     * Holds the map's keys in insertion order, copied once in init, so keys added to or removed
     * from the map later do not change the row count or the row order.
     */
    private val keys = ArrayList<Int>()

    init {
        keys.addAll(linkedMap.keys)
    }

    class TitleViewHolder(val binding: ItemTitleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val inflater = LayoutInflater.from(activity)
        val binding = ItemTitleBinding.inflate(inflater, parent, false)
        return TitleViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = keys.size

    private fun bindItem(holder: TitleViewHolder, position: Int) {
        val titleName = linkedMap[keys[position]]
        holder.binding.txtTitle.text = titleName
        // The key is passed as the left drawable resource, so each key must be a valid drawable
        // id. A key of 0 shows no icon.
        holder.binding.txtTitle.setCompoundDrawablesWithIntrinsicBounds(keys[position], 0, 0, 0)
    }
}
