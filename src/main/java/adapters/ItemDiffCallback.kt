/*
 * Tells DiffUtil how to compare SectionQuota entries; both checks use plain equality, so any
 * changed value counts as a different item.
 */
package adapters

import androidx.recyclerview.widget.DiffUtil
import com.galridex.reader.utility.SectionQuota

class ItemDiffCallback : DiffUtil.ItemCallback<SectionQuota>() {
    override fun areContentsTheSame(oldItem: SectionQuota, newItem: SectionQuota): Boolean =
        oldItem == newItem

    override fun areItemsTheSame(oldItem: SectionQuota, newItem: SectionQuota): Boolean =
        oldItem == newItem
}
