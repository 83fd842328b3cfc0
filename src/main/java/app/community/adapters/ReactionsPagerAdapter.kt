/*
 * Turns a map of reaction groups into pager pages, each a MembersFragment2 built from the group's
 * key and reaction list. "All" always comes first, whatever the map's order.
 */
package app.community.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.community.media.ChannelStore
import com.galridex.reader.community.Reaction
import community.ui.MembersFragment2

/** A page per reaction group ("name^^^code", or "All") listing who reacted. */
class ReactionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val groups = ArrayList<Pair<String, ArrayList<Reaction>>>()

    /** "All" first, then one page per emoji. */
    fun setReactions(reactions: Map<String, ArrayList<Reaction>>) {
        groups.clear()
        reactions["All"]?.let { groups.add("All" to it) }
        // The other groups follow in the map's own iteration order. A map without "All" simply has
        // no All page.
        reactions.filterKeys { it != "All" }.forEach { (key, list) -> groups.add(key to list) }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = groups.size

    override fun getItem(position: Int): Fragment = MembersFragment2.newInstance(groups[position].first, groups[position].second)

    override fun getPageTitle(position: Int): CharSequence {
        val (key, list) = groups[position]
        // The label is the part of the key before "^^^" (the whole key when there is none) run
        // through formatMessage, followed by the count; an All group of 5 reads "All 5".
        val label = if (key == "All") key else ChannelStore.formatMessage(key.substringBefore("^^^"))
        return "$label ${list.size}"
    }
}
