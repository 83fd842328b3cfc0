package app.community.adapters

import databinding.ItemGroupBinding
import pokercc.android.expandablerecyclerview.ExpandableAdapter

/** The group row of the community list. */
class ExpandableGroupViewHolder(val binding: ItemGroupBinding) : ExpandableAdapter.ViewHolder(binding.root)

