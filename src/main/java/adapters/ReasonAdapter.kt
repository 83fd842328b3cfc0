/*
 * Shows each reason string as a RadioButton row and remembers the one tapped. A tap stores the
 * reason and rebinds every row, and that rebind is what unchecks the previous choice, since the
 * buttons share no RadioGroup.
 */
package adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView

/** The reasons a report can give, one radio button each; one reason is selected at a time. */
class ReasonAdapter(private val context: Context, private val reasons: Array<String>) :
    RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder>() {

    /** The reason the user picked, or null while none is. */
    var selectedReason: String? = null
        private set

    class ReasonViewHolder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ReasonViewHolder(RadioButton(context))

    override fun getItemCount() = reasons.size

    override fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
        val reason = reasons[position]
        holder.button.text = reason
        // Matching is by text, so two identical reason strings would be checked together.
        holder.button.isChecked = reason == selectedReason
        holder.button.setOnClickListener {
            selectedReason = reason
            notifyDataSetChanged()
        }
    }
}
