/*
 * Lets a ListAdapter match language rows by key across list versions; a matched row rebinds only
 * when the old and new objects differ by equals.
 */
package adapters

import androidx.recyclerview.widget.DiffUtil
import com.galridex.reader.models.LanguageOptionModel

/** Language rows are the same row when their key is; their contents when key and selection are. */
class LanguageOptionDiffCallback : DiffUtil.ItemCallback<LanguageOptionModel>() {
    override fun areItemsTheSame(oldItem: LanguageOptionModel, newItem: LanguageOptionModel): Boolean =
        oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: LanguageOptionModel, newItem: LanguageOptionModel): Boolean =
        oldItem == newItem
}
