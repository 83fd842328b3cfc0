/*
 * A builder whose setters store settings in fields and return the same tooltip through apply, so
 * calls chain. show() builds a text bubble with a rounded coloured background inside a
 * PopupWindow, measures it to place it beside the anchor, and can schedule its own dismissal. Each
 * show() builds a new window from the current settings.
 */
package com.galridex.reader.customviews

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A short text in a rounded bubble next to a view, built step by step:
 * `ViewTooltip.on(activity, view).text("...").position(Position.BOTTOM).show()`.
 */
class ViewTooltip private constructor(private val activity: Activity, private val anchor: View) {

    enum class Position { LEFT, RIGHT, TOP, BOTTOM }

    /**
     * A null text becomes an empty string.
     */
    private var text: CharSequence = ""
    private var color = Color.DKGRAY
    /**
     * The default of 0 gives square corners.
     */
    private var cornerPx = 0
    private var position = Position.BOTTOM
    private var shadow = true
    private var clickToHide = false
    private var autoHide = false
    /**
     * Read only when autoHide is true.
     */
    private var autoHideMillis = 0L

    fun text(text: CharSequence?) = apply { this.text = text ?: "" }

    fun color(color: Int) = apply { this.color = color }

    /** Corner radius in pixels. */
    fun corner(corner: Int) = apply { this.cornerPx = corner }

    fun position(position: Position) = apply { this.position = position }

    fun withShadow(shadow: Boolean) = apply { this.shadow = shadow }

    fun clickToHide(clickToHide: Boolean) = apply { this.clickToHide = clickToHide }

    /** With [autoHide] set, the tooltip closes by itself [millis] after it shows. */
    fun autoHide(autoHide: Boolean, millis: Long) = apply {
        this.autoHide = autoHide
        this.autoHideMillis = millis
    }

    /** Shows the tooltip; the returned window is already open. */
    fun show(): PopupWindow {
        // 12 dp in pixels: at density 3 this is 36 px on the sides and 18 px at the top and
        // bottom.
        val padding = (activity.resources.displayMetrics.density * 12).toInt()
        val label = TextView(activity).apply {
            text = this@ViewTooltip.text
            setTextColor(Color.WHITE)
            setPadding(padding, padding / 2, padding, padding / 2)
            background = GradientDrawable().apply {
                setColor(this@ViewTooltip.color)
                cornerRadius = cornerPx.toFloat()
            }
        }
        val popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The shadow comes from an elevation of half the padding: 18 px at density 3.
        if (shadow) popup.elevation = padding / 2f
        // With clickToHide, tapping the bubble dismisses it, and the window is also marked as
        // touchable from outside.
        if (clickToHide) {
            popup.isOutsideTouchable = true
            label.setOnClickListener { popup.dismiss() }
        }
        // Measuring with no limit gives the bubble's natural size before it shows, which the
        // offsets below need.
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val width = label.measuredWidth
        val height = label.measuredHeight
        // showAsDropDown starts the bubble's top-left at the anchor's bottom-left, and the offsets
        // move it from there. For TOP with an anchor 100 px and a bubble 40 px high, y is -140, so
        // the bubble ends at the anchor's top. For LEFT and RIGHT, y is -70, which puts the
        // bubble's centre level with the anchor's.
        when (position) {
            Position.BOTTOM -> popup.showAsDropDown(anchor, 0, 0, Gravity.START)
            Position.TOP -> popup.showAsDropDown(anchor, 0, -(anchor.height + height), Gravity.START)
            Position.LEFT -> popup.showAsDropDown(anchor, -width, -(anchor.height + height) / 2, Gravity.START)
            Position.RIGHT -> popup.showAsDropDown(anchor, anchor.width, -(anchor.height + height) / 2, Gravity.START)
        }
        if (autoHide) {
            // Dismisses only if the tooltip is still showing, since a tap may already have closed
            // it.
            Handler(Looper.getMainLooper()).postDelayed({ if (popup.isShowing) popup.dismiss() }, autoHideMillis)
        }
        return popup
    }

    companion object {
        /**
         * The constructor is private, so on() is the only way to start a tooltip.
         */
        @JvmStatic
        fun on(activity: Activity, view: View) = ViewTooltip(activity, view)
    }
}
