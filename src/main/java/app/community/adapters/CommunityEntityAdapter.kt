package app.community.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.community.media.Analytics2
import app.community.media.ChannelStore
import com.community.activities.MessageActivity
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import databinding.ItemExpandableBinding
import databinding.ItemGroupBinding
import java.util.Locale
import pokercc.android.expandablerecyclerview.ExpandableAdapter
import resources.ColorRes as ResColor
import resources.DrawableRes as ResDrawable
import resources.FontRes as ResFont
import resources.StringRes as ResString

class CommunityEntityAdapter(
    private val activity: Activity,
    var items: ArrayList<Entity>
) : ExpandableAdapter<ExpandableAdapter.ViewHolder>() {
    var searchQuery = ""
    var selectedPosition = 0
    private val unreadCap = 9

    // ---------------- HELPERS ----------------

    private fun shouldHighlight(
        model: ChannelModel,
        childPosition: Int,
        groupPosition: Int
    ): Boolean {
        return model.unreadCount > 0 ||
                model.newMessageCount > 0 ||
                (model.id.equals(
                    searchQuery,
                    false
                ) && groupPosition == selectedPosition)
    }

    private fun hasUnread(entity: Entity?): Boolean {
        return entity?.channels?.any { (it.unreadCount > 0) || (it.newMessageCount > 0) } == true
    }

    private fun totalUnread(entity: Entity): Int {
        return entity.channels?.sumOf { it.unreadCount } ?: 0
    }

    private fun onItemClick(position: Int, model: ChannelModel, view: View) {
        ChannelStore.setSelectedEntity(items[position])
        ChannelStore.setSelectedChannel(model)
        searchQuery = model.id.toString()
        selectedPosition = position

        model.unreadCount = 0
        model.newMessageCount = 0
        model.mentionCount = 0

        (activity as MessageActivity).openChannel(items[position], model)
        val entity = ChannelStore.getSelectedEntity()
        Analytics2.logChannelOpened(
            entity?.name,
            ChannelStore.formatEntityType(ChannelStore.getSelectedEntity()?.type),
            ChannelStore.getSelectedChannel()?.id,
            ChannelStore.getSelectedChannel()?.name,
            ChannelStore.formatChannelType(ChannelStore.getSelectedChannel())
        )

        notifyDataSetChanged()
    }

    private fun bindBadge(
        position: Int,
        expanded: Boolean,
        holder: ExpandableGroupViewHolder
    ) {
        val highlight = hasUnread(items[position])
        val totalUnread = totalUnread(items[position])
        val inter600 = ResourcesCompat.getFont(
            activity,
            ResFont.inter_semibold_600
        )
        val interRegular = ResourcesCompat.getFont(
            activity,
            ResFont.inter_regular_400
        )
        val color20 = ContextCompat.getColor(
            activity,
            ResColor.colorNeutral20
        )
        val color40 = ContextCompat.getColor(
            activity,
            ResColor.colorNeutral40
        )

        // --- Bold style ---
        if (highlight && !expanded) {
            holder.binding.viewUnreadDot.visibility = View.VISIBLE
            holder.binding.tvEntityName.typeface = inter600
            holder.binding.tvEntityName.setTextColor(color20)
        } else {
            holder.binding.viewUnreadDot.visibility = View.GONE
            holder.binding.tvUnreadCount.visibility = View.GONE
            holder.binding.tvEntityName.typeface = interRegular
            holder.binding.tvEntityName.setTextColor(color40)
        }

        // --- Show total unread badge ---
        if (totalUnread > 0 && !expanded) {
            holder.binding.tvUnreadCount.visibility = View.VISIBLE
            holder.binding.viewUnreadDot.visibility = View.GONE
            if (totalUnread <= unreadCap)
                holder.binding.tvUnreadCount.text = "$totalUnread @"
            else
                holder.binding.tvUnreadCount.text = activity.getString(ResString.nine_plus_unread)
        } else {
            holder.binding.tvUnreadCount.visibility = View.GONE
        }
    }

    private fun sortChannels() {
        for (i in items.indices) {
            val entity = items[i]
            entity.channels?.let {
                it.sortWith { model1: ChannelModel,
                              model2: ChannelModel ->
                    compareChannels(model1, model2)
                }
            }
            items[i] = entity
        }
    }

    private fun compareChannels(
        model1: ChannelModel,
        model2: ChannelModel
    ): Int {
        if (model1.unreadCount != model2.unreadCount) {
            return model2.unreadCount.compareTo(model1.unreadCount)
        }
        if (
            model1.unreadCount == model2.unreadCount &&
            model1.unreadCount > 1
        ) {
            return model1.name?.compareTo(
                model2.name ?: ""
            ) ?: -1
        }
        if (model1.newMessageCount != model2.newMessageCount) {
            return model2.newMessageCount.compareTo(model1.newMessageCount)
        }
        if (
            model1.newMessageCount == model2.newMessageCount &&
            model1.newMessageCount > 0
        ) {
            return model1.name?.compareTo(
                model2.name ?: ""
            ) ?: -1
        }
        return model1.name?.compareTo(
            model2.name ?: ""
        ) ?: -1
    }

    // ---------------- OVERRIDES ----------------

    override fun onBindChildViewHolder(
        holder: ExpandableAdapter.ViewHolder,
        groupPosition: Int,
        childPosition: Int,
        payloads: List<Any>
    ) {
        sortChannels()
        val viewHolder = holder as ExpandableItemViewHolder
        val model = items[groupPosition].channels!![childPosition]
        val titleFont = ResourcesCompat.getFont(
            activity,
            ResFont.inter_semibold_600
        )
        val interRegular = ResourcesCompat.getFont(
            activity,
            ResFont.inter_regular_400
        )
        val color20 = ContextCompat.getColor(
            activity,
            ResColor.colorNeutral20
        )
        val color40 = ContextCompat.getColor(
            activity,
            ResColor.colorNeutral40
        )
        val selectedColor = ContextCompat.getColor(
            activity,
            ResColor.colorPrimary90
        )

        if (shouldHighlight(
                model,
                childPosition,
                groupPosition
            )
        ) {
            viewHolder.binding.tvChannelName.typeface = titleFont
            viewHolder.binding.tvChannelName.setTextColor(color20)
        } else {
            viewHolder.binding.tvChannelName.typeface = interRegular
            viewHolder.binding.tvChannelName.setTextColor(color40)
        }
        if (
            model.id.equals(
                searchQuery,
                false
            ) && groupPosition == selectedPosition
        ) {
            viewHolder.binding.channelContainer.setBackgroundColor(
                selectedColor
            )
            viewHolder.binding.channelContainer.setBackgroundResource(
                ResDrawable.shape_rounded_small
            )
        } else {
            viewHolder.binding.channelContainer.setBackgroundResource(
                0
            )
        }

        // ---------------- BADGE ----------------
        val unread = model.unreadCount
        if (model.newMessageCount > 0) viewHolder.binding.viewNewMessageDot.visibility =
            View.VISIBLE
        else viewHolder.binding.viewNewMessageDot.visibility = View.GONE
        if (unread > 0 && unread <= unreadCap) {
            viewHolder.binding.tvUnreadCount.text = "$unread @"
            viewHolder.binding.tvUnreadCount.visibility = View.VISIBLE
            viewHolder.binding.viewNewMessageDot.visibility = View.GONE
        } else if (unread > 0 && unread > unreadCap) {
            viewHolder.binding.tvUnreadCount.text = activity.getString(
                ResString.nine_plus_unread
            )
            viewHolder.binding.tvUnreadCount.visibility = View.VISIBLE
            viewHolder.binding.viewNewMessageDot.visibility = View.GONE
        } else {
            viewHolder.binding.tvUnreadCount.visibility = View.GONE
        }
        viewHolder.binding.tvChannelName.text = "#${
            model.name?.lowercase(Locale.ROOT)
        }"
        viewHolder.binding.root.setOnClickListener {
            onItemClick(
                groupPosition,
                model,
                it
            )
        }
    }

    override fun getGroupCount(): Int = items.size

    override fun onBindGroupViewHolder(
        holder: ExpandableAdapter.ViewHolder,
        groupPosition: Int,
        expandedFlag: Boolean,
        payloads: List<Any>
    ) {
        val viewHolder = holder as ExpandableGroupViewHolder
        if (payloads.isEmpty()) {
            viewHolder.binding.ivArrow.rotation =
                if (expandedFlag) -180f else 0f
            viewHolder.binding.tvEntityName.text = items[groupPosition].name
            bindBadge(
                groupPosition,
                expandedFlag,
                viewHolder
            )
        }
    }

    override fun onCreateChildViewHolder(
        viewGroup: ViewGroup,
        flag: Int
    ): ExpandableAdapter.ViewHolder {
        val viewBinding =
            ItemExpandableBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            )
        return ExpandableItemViewHolder(viewBinding)
    }

    override fun onCreateGroupViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): ExpandableAdapter.ViewHolder {
        val viewBinding =
            ItemGroupBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            )
        return ExpandableGroupViewHolder(viewBinding)
    }

    override fun onGroupViewHolderExpandChange(
        groupVH: ExpandableAdapter.ViewHolder,
        position: Int,
        duration: Long,
        isExpanding: Boolean
    ) {
        val groupHolder =
            groupVH as ExpandableGroupViewHolder
        groupHolder.binding.ivArrow.animate()
            .setDuration(duration)
            .rotation(
                if (isExpanding) -180f else 0f
            )
            .start()
        bindBadge(
            position,
            isExpanding,
            groupHolder
        )
        if (isExpanding) {
            ChannelStore.setSelectedEntity(items[position])
        }
        Analytics2.logGroupToggled(
            position,
            items[position].name,
            ChannelStore.formatEntityType(
                items[position].type
            ),
            if (isExpanding) "expanded"
            else "collapsed"
        )
    }

    override fun getChildCount(groupPosition: Int): Int =
        items[groupPosition].channels?.size ?: 0
}
