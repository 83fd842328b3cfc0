package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.models.AnswerAttemptStat
import databinding.PollAnswerBinding
import app.chat2.LiveClassViewModel2

/**
 * Each poll answer row is bound through data binding to its stat, its position and the shared
 * LiveClassViewModel2. Rows are diffed by AnswerStatDiffCallback.
 */
class AnswerStatAdapter(private val viewModel: LiveClassViewModel2)
    : ListAdapter<AnswerAttemptStat, AnswerStatAdapter.AnswerStatViewHolder>(AnswerStatDiffCallback()) {

    /**
     * Binds the data at the specified position to the ViewHolder.
     */
    fun bindItem(holder: AnswerStatViewHolder, position: Int) {
        // The non-null cast throws if the list holds null at this position.
        val item = getItem(position) as AnswerAttemptStat
        holder.bind(item, position, viewModel)
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerStatViewHolder {
        return AnswerStatViewHolder.create(parent)
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     */
    override fun onBindViewHolder(holder: AnswerStatViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * ViewHolder for displaying individual answer statistics.
     */
    class AnswerStatViewHolder private constructor(private val binding: PollAnswerBinding)
        : RecyclerView.ViewHolder(binding.root) {

        /**
         * Binds the specified data to the UI elements in the ViewHolder.
         */
        fun bind(item: AnswerAttemptStat, pos: Int, viewModel: LiveClassViewModel2) {
            // Inside apply, `position` and `attemptStat` resolve to the binding, since no
            // parameter has those names. `viewModel` needs `this.` because the parameter shadows
            // it.
            binding.apply {
                attemptStat = item
                this.viewModel = viewModel
                position = pos
                // Applies the values now, so a recycled row never shows the previous answer's
                // stats for a frame.
                executePendingBindings()
            }
        }

        companion object {
            /**
             * Creates a new ViewHolder by inflating the necessary layout.
             */
            fun create(parent: ViewGroup): AnswerStatViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = PollAnswerBinding.inflate(layoutInflater, parent, false)
                return AnswerStatViewHolder(binding)
            }
        }
    }
}
