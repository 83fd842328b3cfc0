package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.models.AnswerAttemptStat
import databinding.LlhlsPollAnswerBinding
import app.chat2.WebinarPollViewModel

class PollAnswerStatsAdapter(private val viewModel: WebinarPollViewModel)
    : ListAdapter<AnswerAttemptStat, PollAnswerStatsAdapter.AnswerAttemptViewHolder>(AnswerStatDiffCallback()) {

    /**
     * Binds the data at the specified position to the ViewHolder.
     */
    fun bindItem(holder: AnswerAttemptViewHolder, position: Int) {
        // The non-null cast throws if the list holds null at this position.
        val item = getItem(position) as AnswerAttemptStat
        holder.bind(item, position, viewModel)
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerAttemptViewHolder {
        return AnswerAttemptViewHolder.create(parent)
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     */
    override fun onBindViewHolder(holder: AnswerAttemptViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * ViewHolder for displaying individual answer attempt statistics.
     */
    class AnswerAttemptViewHolder private constructor(private val binding: LlhlsPollAnswerBinding)
        : RecyclerView.ViewHolder(binding.root) {

        /**
         * Binds the specified data to the UI elements in the ViewHolder.
         */
        fun bind(item: AnswerAttemptStat, pos: Int, viewModel: WebinarPollViewModel) {
            // Inside apply, `position` and `attemptStat` resolve to the binding, since no
            // parameter has those names. `viewModel` needs `this.` because the parameter of the
            // same name shadows it.
            binding.apply {
                attemptStat = item
                this.viewModel = viewModel
                position = pos
                // Runs the bindings at once, so a recycled row never briefly shows another
                // answer's stats.
                executePendingBindings()
            }
        }

        companion object {
            /**
             * Creates a new ViewHolder by inflating the necessary layout.
             */
            fun create(parent: ViewGroup): AnswerAttemptViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = LlhlsPollAnswerBinding.inflate(layoutInflater, parent, false)
                return AnswerAttemptViewHolder(binding)
            }
        }
    }
}
