/*
 * Binds each outcome to a row inflated from item_outcome. The outcome's icon name is turned into a
 * font glyph through iconCodeMap, and the icon view is hidden when there is no glyph.
 */
package app.reader.people

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.models.Outcome
import resources.IdRes
import resources.LayoutRes

/**
 * The outcomes of a live session: each row shows its icon (a glyph of the icon font, looked up
 * by icon name in [iconCodeMap]) and its text.
 */
class OutcomeAdapter(
    private val context: Context,
    private val iconCodeMap: Map<String, String>,
    private val items: List<Outcome>
) : RecyclerView.Adapter<OutcomeAdapter.OutcomeViewHolder>() {

    class OutcomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconText: TextView = view.findViewById(IdRes.icon_text)
        val outcomeText: TextView = view.findViewById(IdRes.outcome_text)
    }

    /**
     * Inflates into parent without attaching (false), because RecyclerView attaches the row
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutcomeViewHolder =
        OutcomeViewHolder(LayoutInflater.from(context).inflate(LayoutRes.item_outcome, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: OutcomeViewHolder, position: Int) {
        val outcome = items[position]
        // A null icon name and a name missing from the map both give null. Either way the icon
        // view is hidden rather than shown empty.
        val glyph = outcome.icon?.let { iconCodeMap[it] }
        holder.iconText.text = glyph ?: ""
        // Visibility is set both ways on every bind, because a recycled holder still carries the
        // previous row's state.
        holder.iconText.visibility = if (glyph == null) View.GONE else View.VISIBLE
        // A null text is shown as empty, which also clears the text left over from a recycled row.
        holder.outcomeText.text = outcome.text ?: ""
    }
}
