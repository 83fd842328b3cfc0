package app.reader.people

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galridex.reader.models.Host

/**
 * One HostFragment page per host of a live session.
 */
class HostPagerAdapter(
    manager: FragmentManager,
    private val items: List<Host>?
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * A null list gives zero pages, so getItem is never asked for a position.
     */
    override fun getCount(): Int = items?.size ?: 0

    /**
     * A new HostFragment is built for each position when the adapter first needs it.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen.
     */
    override fun getItem(position: Int): Fragment = HostFragment.newInstance(items?.get(position))
}
