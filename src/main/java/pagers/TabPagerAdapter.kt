/*
 * Feeds the library pager its pages. FragmentStatePagerAdapter calls getItem only for a page with
 * no saved instance, and only the visible page is resumed while the others stop at started.
 */
package pagers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galridex.reader.fragments.LibraryContentFragment
import com.galridex.reader.home.livesessions.MyLiveSessionsFragment

/**
 * The library's tabs, titled by [titles] in page order: the courses, then the live sessions.
 */
class TabPagerAdapter(
    manager: FragmentManager,
    private val titles: List<String>
) : FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = titles.size

    /**
     * Any position but 0 yields the live sessions page, so a titles list longer than two repeats
     * it.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) LibraryContentFragment() else MyLiveSessionsFragment()

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
