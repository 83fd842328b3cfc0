/*
 * Logs the vertical scroll direction of a NestedScrollView on each change, plus a bottom marker
 * when scrollY equals the view's measured height minus its first child's.
 */
package community.ui

import android.util.Log
import androidx.core.widget.NestedScrollView
import base.tag

class ScrollDirectionLogger : NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        if (scrollY > oldScrollY) Log.i(tag(), "Scroll DOWN")
        if (scrollY < oldScrollY) Log.i(tag(), "Scroll UP")
        if (scrollY == v.measuredHeight - v.getChildAt(0).measuredHeight) {
            Log.i(tag(), "BOTTOM SCROLL")
        }
    }
}
