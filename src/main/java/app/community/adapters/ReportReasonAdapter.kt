package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.community.fragments.ReportBlockBottomSheetFragment
import com.galridex.reader.community.Reasons
import resources.LayoutRes as LayoutIds
import resources.IdRes as ViewIds

/**
 * Adapter for displaying report reasons with checkboxes.
 */
class ReportReasonAdapter(
    private val fragment: ReportBlockBottomSheetFragment,
    private var items: List<Reasons>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var selectedReasons: ArrayList<String> = ArrayList()
        private set


    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val reasonHolder = holder as ReasonViewHolder

        reasonHolder
            .checkBox
            .text = item.text()

        reasonHolder.checkBox
            .setOnClickListener {
                onReasonClick(
                    item,
                    it
                )
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                LayoutIds.item_report_and_block,
                parent,
                false
            )
        return ReasonViewHolder(view)
    }

    private fun onReasonClick(item: Reasons, view: View) {
        if (!selectedReasons.contains(
                item.id()
            )
        ) {
            selectedReasons.add(
                item.id()
                    .toString()
            )
        } else {
            selectedReasons.remove(
                item.id()
            )
        }
        fragment.setReportEnabled(
            selectedReasons.isNotEmpty()
        )
    }

    private class ReasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: AppCompatCheckBox =
            itemView.findViewById(
                ViewIds.cbReportBlock
            )
    }
}
