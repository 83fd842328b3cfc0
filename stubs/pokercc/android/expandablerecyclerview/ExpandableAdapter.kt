// Stand-in for pokercc's ExpandableRecyclerView (not served): a RecyclerView adapter of groups that expand into their children on a tap.
package pokercc.android.expandablerecyclerview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows each group, followed by its children while it is expanded (all start collapsed). A tap on a
 * group row expands or collapses it.
 */
abstract class ExpandableAdapter<VH : ExpandableAdapter.ViewHolder> : RecyclerView.Adapter<VH>() {

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val expanded = HashSet<Int>()

    abstract fun getGroupCount(): Int
    abstract fun getChildCount(groupPosition: Int): Int
    abstract fun onCreateGroupViewHolder(viewGroup: ViewGroup, viewType: Int): VH
    abstract fun onCreateChildViewHolder(viewGroup: ViewGroup, viewType: Int): VH
    abstract fun onBindGroupViewHolder(holder: VH, groupPosition: Int, expand: Boolean, payloads: List<Any>)
    abstract fun onBindChildViewHolder(holder: VH, groupPosition: Int, childPosition: Int, payloads: List<Any>)
    abstract fun onGroupViewHolderExpandChange(holder: VH, groupPosition: Int, animDuration: Long, expand: Boolean)

    fun isExpand(groupPosition: Int): Boolean = groupPosition in expanded

    /** (group, child) of an adapter position; child is -1 on a group row. */
    private fun locate(position: Int): Pair<Int, Int> {
        var p = position
        for (group in 0 until getGroupCount()) {
            if (p == 0) return group to -1
            p--
            val children = if (isExpand(group)) getChildCount(group) else 0
            if (p < children) return group to p
            p -= children
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getItemCount(): Int =
        (0 until getGroupCount()).sumOf { 1 + if (isExpand(it)) getChildCount(it) else 0 }

    override fun getItemViewType(position: Int): Int = if (locate(position).second < 0) GROUP else CHILD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        if (viewType == GROUP) onCreateGroupViewHolder(parent, viewType) else onCreateChildViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        val (group, child) = locate(position)
        if (child >= 0) {
            onBindChildViewHolder(holder, group, child, payloads)
            return
        }
        onBindGroupViewHolder(holder, group, isExpand(group), payloads)
        holder.itemView.setOnClickListener {
            val expand = !isExpand(group)
            if (expand) expanded.add(group) else expanded.remove(group)
            onGroupViewHolderExpandChange(holder, group, 300L, expand)
            // Redrawing the whole list means no insert or remove animation plays for the children,
            // unlike the library, which animates them; 300 ms is only passed on as the duration.
            notifyDataSetChanged()
        }
    }

    private companion object {
        const val GROUP = 1
        const val CHILD = 2
    }
}
