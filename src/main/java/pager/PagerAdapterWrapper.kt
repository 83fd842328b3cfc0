/*
 * Maps each outer position to a wrapped one and forwards every page call, so the pager sees the
 * wrapped pages repeated.
 */
package pager

import android.database.DataSetObserver
import android.os.Parcelable
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/** Shows [adapter]'s pages [setMultiplier] times in a row (page i is the wrapped page i % count). */
class PagerAdapterWrapper(private val adapter: PagerAdapter) : PagerAdapter() {

    private var multiplier = 1

    fun setMultiplier(times: Int) {
        // Values below 1 become 1, so the count never falls under the wrapped count. ViewPager
        // requires refresh after any count change.
        multiplier = times.coerceAtLeast(1)
    }

    /** Takes in a change of the wrapped adapter's pages. */
    fun refresh() = notifyDataSetChanged()

    /**
     * With 4 pages and multiplier 3 there are 12 positions, and position 9 maps to 9 % 4 = 1. An
     * empty adapter skips the modulo, which avoids dividing by zero.
     */
    private fun inner(position: Int) = if (adapter.count == 0) position else position % adapter.count

    override fun getCount(): Int = adapter.count * multiplier
    override fun isViewFromObject(view: android.view.View, page: Any): Boolean = adapter.isViewFromObject(view, page)
    override fun instantiateItem(container: ViewGroup, position: Int): Any = adapter.instantiateItem(container, inner(position))
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) = adapter.destroyItem(container, inner(position), page)
    override fun setPrimaryItem(container: ViewGroup, position: Int, page: Any) = adapter.setPrimaryItem(container, inner(position), page)
    override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)
    override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)
    override fun saveState(): Parcelable? = adapter.saveState()
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) = adapter.restoreState(state, loader)
    override fun getPageTitle(position: Int): CharSequence? = adapter.getPageTitle(inner(position))
    /**
     * POSITION_NONE makes ViewPager rebuild every page on each data change.
     */
    override fun getItemPosition(page: Any): Int = POSITION_NONE
    override fun registerDataSetObserver(observer: DataSetObserver) {
        super.registerDataSetObserver(observer)
        // The pager also hears the wrapped adapter's own change notifications.
        adapter.registerDataSetObserver(observer)
    }
}
