/*
 * Lets a ListAdapter of poll results diff two lists: a row keeps its identity by option, and it
 * rebinds only when the stat objects differ by equals.
 */
package adapters

import androidx.recyclerview.widget.DiffUtil
import com.galridex.reader.models.AnswerAttemptStat

/** Poll result rows are the same row when they name the same option. */
class AnswerStatDiffCallback : DiffUtil.ItemCallback<AnswerAttemptStat>() {
    override fun areItemsTheSame(oldItem: AnswerAttemptStat, newItem: AnswerAttemptStat) = oldItem.option == newItem.option

    override fun areContentsTheSame(oldItem: AnswerAttemptStat, newItem: AnswerAttemptStat) = oldItem == newItem
}
