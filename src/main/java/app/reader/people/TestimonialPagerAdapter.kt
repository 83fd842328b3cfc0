/*
 * Supplies one TestimonialFragment per list entry, passing the shared course flag to each. Only
 * the current page is resumed.
 */
package app.reader.people

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galridex.reader.models.Testimonial
import java.util.ArrayList

/**
 * manager must be non-null, because the !! throws otherwise.
 */
class TestimonialPagerAdapter(
    manager: FragmentManager?,
    private val items: ArrayList<Testimonial>?,
    private val isFromCourse: Boolean
) : FragmentPagerAdapter(manager!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        // A null list counts as zero pages, so no pages are requested from getItem.
        return if (null == items) 0 else items.size
    }

    override fun getItem(position: Int): Fragment {
        return TestimonialFragment.newInstance(items?.get(position), isFromCourse)
    }
}
