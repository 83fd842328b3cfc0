/*
 * Extends the Dyte control-bar button with a text badge in its top-end corner. Callers push a
 * number through setNotificationCount, which rewrites the badge text and shows or hides it. The
 * badge starts hidden until the first positive count arrives.
 */
package com.galridex.reader.dyteViews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import dyte.io.uikit.view.controlbarbuttons.DyteControlBarButton

/** A control-bar button with a badge that counts new items; a count of zero or less hides it. */
class NotifyingControlBarButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DyteControlBarButton(context, attrs) {

    /**
     * White on red, and GONE at first so it takes no space until a positive count is set.
     */
    private val badge = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.RED)
        visibility = View.GONE
    }

    init {
        addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    /**
     * The text is written even when the badge will hide, so 0 or -3 still becomes "0" or "-3".
     * There is no upper cap, so 150 shows as "150".
     */
    fun setNotificationCount(count: Int) {
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
