package community.ui

import android.util.Log
import androidx.core.widget.NestedScrollView
import common.LogTags

/**
 * Only logs scroll direction and reaching the bottom; it changes nothing.
 */
class ScrollDirectionLogger : NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        if (scrollY > oldScrollY) Log.i(LogTags.tag(this), "Scroll DOWN")
        if (scrollY < oldScrollY) Log.i(LogTags.tag(this), "Scroll UP")
        // Bottom test assumes a first child exists; getChildAt(0) returns null on an empty scroll
        // view and the call then throws.
        if (scrollY == v.measuredHeight - v.getChildAt(0).measuredHeight) {
            Log.i(LogTags.tag(this), "BOTTOM SCROLL")
        }
    }
}
