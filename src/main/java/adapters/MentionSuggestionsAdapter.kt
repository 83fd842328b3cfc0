/*
 * Lists message suggestions; a tap writes the chosen one into the fragment's chat input and
 * dismisses the sheet the list sits in.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import community.ui.MessageFragment
import community.ui.MessageSuggestionsSheet
import databinding.ItemTitleBinding

/** Suggested messages; a tap puts the suggestion in the message input and closes the sheet. */
class MentionSuggestionsAdapter(
    private val activity: AppCompatActivity,
    private val fragment: MessageFragment,
    private val sheet: MessageSuggestionsSheet,
    private val suggestions: ArrayList<String>
) : RecyclerView.Adapter<MentionSuggestionsAdapter.SuggestionViewHolder>() {

    class SuggestionViewHolder(val binding: ItemTitleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SuggestionViewHolder(ItemTitleBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun getItemCount(): Int = suggestions.size

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.binding.txtTitle.text = suggestion
        // The listener captures this position's suggestion and is set again on each bind, so a
        // recycled row uses its current one.
        holder.itemView.setOnClickListener {
            // setText replaces whatever was typed instead of inserting, and the fragment's binding
            // must still exist when the tap arrives.
            fragment.binding.edtChat.setText(suggestion)
            sheet.dismiss()
        }
    }
}
