/*
 * Both touch entry points pass through the paging flag. While the flag is off, each returns false
 * without calling ViewPager, so the pager neither takes nor handles a swipe. Setting the current
 * item from code still pages either way.
 */
package com.galridex.reader.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that pages only through code or its tabs: swipes are not taken (unless paging is
 * enabled), so a swipe reaches the page's own views instead.
 */
class UnScrollableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * Off until setPagingEnabled(true).
     */
    private var pagingEnabled = false

    /** Lets swipes page (a quiz's review), or, off as at first, only code. */
    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * The && short-circuits, so while paging is off ViewPager's handling is never reached.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)
}
