package app.community.adapters

import databinding.ItemExpandableBinding
import pokercc.android.expandablerecyclerview.ExpandableAdapter

/**
 * Keeps the item binding reachable from the holder, and passes its root to the
 * ExpandableAdapter.ViewHolder base.
 */
class ExpandableItemViewHolder(val binding: ItemExpandableBinding) : ExpandableAdapter.ViewHolder(binding.root)
