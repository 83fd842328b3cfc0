/*
 * A ViewGroup that places visible children in rows, left to right, and wraps when the next child
 * would overflow the width left after padding. onMeasure and onLayout repeat the same walk over
 * the children, so the sizes measured in onMeasure match the positions set in onLayout. Children
 * marked GONE take no space. Any layout params passed in are copied into FlowLayout.LayoutParams,
 * keeping their margins. WrapContentLinearLayoutManager stops a layout pass from ending in an
 * IndexOutOfBoundsException.
 */
package com.community.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Lays its children out left to right, wrapping to a new row when one does not fit. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    class LayoutParams(width: Int, height: Int) : MarginLayoutParams(width, height) {
        var gravity: Int = Gravity.NO_GRAVITY
    }

    /**
     * Children added without params default to wrap_content in both directions.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Reading XML attributes as MarginLayoutParams keeps layout_margin values, which are then
     * copied into this class's params.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = copyParams(MarginLayoutParams(context, attrs))

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = copyParams(p)

    /**
     * A null source gives wrap_content with no margins. Start and end margins are copied only when
     * the source set them, so plain left and right margins are not overwritten.
     */
    private fun copyParams(src: ViewGroup.LayoutParams?): LayoutParams {
        if (src == null) return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lp = LayoutParams(src.width, src.height)
        if (src is MarginLayoutParams) {
            lp.setMargins(src.leftMargin, src.topMargin, src.rightMargin, src.bottomMargin)
            if (src.isMarginRelative) {
                lp.marginStart = src.marginStart
                lp.marginEnd = src.marginEnd
            }
        }
        if (src is LayoutParams) lp.gravity = src.gravity
        return lp
    }

    /**
     * Returning false for any other params makes ViewGroup call generateLayoutParams(p) on
     * addView, so every child ends up with FlowLayout.LayoutParams.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is LayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Under an UNSPECIFIED spec the size can be 0, which makes maxWidth 0 or less. The wrap
        // test below then never fires, and all children stay on one row.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Each child is measured against the full parent spec with no width or height used, so
            // a single child may be as wide as the parent.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // x > 0 keeps the first child of a row on that row even if it alone is too wide.
            // Example: with maxWidth 100 and widths 60 and 50, the second child gives 60 + 50 =
            // 110 > 100, so it starts a new row at y = the first row's height.
            if (x > 0 && maxWidth > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            x += w
            // widest is the longest row, including margins, and becomes the wrap_content width.
            widest = maxOf(widest, x)
            rowHeight = maxOf(rowHeight, h)
        }
        // resolveSize clamps the wanted size to an AT_MOST limit and uses the given size under
        // EXACTLY.
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the width actually given to the view, which can differ from the measure spec's
        // size.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            // The child's top-left corner sits inside the padding and its own left and top
            // margins. Its right and bottom margins only advance x and grow the row height.
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}

/** A LinearLayoutManager that survives the list changing under a layout pass (rows inserted from socket events). */
class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * An IndexOutOfBoundsException from the superclass is printed and not rethrown, so that layout
     * pass ends without placing every row.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }
}
