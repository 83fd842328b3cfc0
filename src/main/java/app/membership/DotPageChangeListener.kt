/*
 * Keeps a row of indicator dots in step with a ViewPager. Each time a page is selected, every dot
 * is redrawn: the dot at the new position gets the selected drawable and all the others get the
 * unselected one.
 */
package app.membership

import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import resources.DrawableRes

/**
 * Marks the dot of the shown banner page as selected and the others as not, under StoreFragment's
 * banner pager.
 */
class DotPageChangeListener(
    private val count: Int,
    private val dots: Array<ImageView?>,
    private val fragment: StoreFragment
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        // A detached fragment has no context, so reading its resources would throw; the update is
        // skipped instead.
        if (!fragment.isAdded) return
        for (i in 0 until count) {
            val dot = if (i == position) DrawableRes.selecteditem_dot else DrawableRes.nonselecteditem_dot
            // A null slot in dots is skipped. count must not exceed dots.size, or indexing throws.
            dots[i]?.setImageDrawable(fragment.resources.getDrawable(dot, null))
        }
    }
}
