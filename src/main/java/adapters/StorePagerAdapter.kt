/*
 * Builds the store's one or two pager tabs from a list of item types fixed at construction. Each
 * page gets its type as the "ITEM_TYPE" argument, and its title comes from string resources.
 */
package adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galridex.reader.fragments.StoreContentFragment
import com.galridex.reader.fragments.StoreFilterFragment
import com.galridex.reader.home.activities.HomeActivity
import resources.StringRes

/**
 * The store's tabs: the courses page (the filter view when the store theme is "filterview") and,
 * when the blog is shown in the store, the blog page second.
 */
class StorePagerAdapter(
    fm: FragmentManager,
    private val activity: HomeActivity,
    gateVersion: Boolean,
    private val isBlogEnabled: Boolean,
    private val storeTheme: String?
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val itemTypes = if (isBlogEnabled) listOf("courses", "blogs") else listOf("courses")

    override fun getCount(): Int = itemTypes.size

    override fun getItem(position: Int): Fragment {
        // The theme check ignores case, and a null storeTheme gives false. So only the courses tab
        // can become a StoreFilterFragment; the blog tab is always a StoreContentFragment.
        val fragment = if (itemTypes[position] == "courses" && storeTheme.equals("filterview", true)) {
            StoreFilterFragment()
        } else {
            StoreContentFragment()
        }
        fragment.arguments = Bundle().apply { putString("ITEM_TYPE", itemTypes[position]) }
        return fragment
    }

    /**
     * Any type other than "blogs" is titled as courses.
     */
    override fun getPageTitle(position: Int): CharSequence =
        activity.getString(if (itemTypes[position] == "blogs") StringRes.blogs else StringRes.courses)
}
