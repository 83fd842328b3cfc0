/*
 * Draws a quiz result ring from two sweeps in degrees, set through setDonutChartIndexes. Each draw
 * paints a full amber circle first, then green from the top for the correct sweep, then red from
 * where the green ends. Amber shows only where neither covers it, so skipped questions need no
 * sweep of their own.
 */
package com.galridex.reader.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring of a quiz attempt's questions: the correct ones' share in green and the incorrect ones' in
 * red (each in degrees of the circle, from the top, clockwise), the rest (skipped) in amber.
 */
class DonutChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Sweeps are in degrees, so the caller converts counts: 3 correct of 10 is 108.
     */
    private var correctSweep = 0
    private var incorrectSweep = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ring = RectF()

    fun setDonutChartIndexes(correctSweep: Int, incorrectSweep: Int) {
        this.correctSweep = correctSweep
        this.incorrectSweep = incorrectSweep
        // Requests a redraw so the new sweeps appear.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The ring fits a square of the shorter side, centred in the view, and the stroke is a
        // sixth of that side.
        val side = minOf(width, height).toFloat()
        paint.strokeWidth = side / 6
        // The stroke is centred on the ring's edge, so insetting by half its width keeps it inside
        // the view: a side of 300 gives a stroke of 50 and an inset of 25.
        val inset = paint.strokeWidth / 2
        ring.set((width - side) / 2 + inset, (height - side) / 2 + inset, (width + side) / 2 - inset, (height + side) / 2 - inset)
        arc(canvas, -90f, 360f, Color.rgb(0xF5, 0xA5, 0x24))
        arc(canvas, -90f, correctSweep.toFloat(), Color.rgb(0x45, 0xB4, 0x77))
        // Red begins where green ends: a correct sweep of 108 starts red at 18 degrees.
        arc(canvas, -90f + correctSweep, incorrectSweep.toFloat(), Color.rgb(0xE5, 0x48, 0x4D))
    }

    private fun arc(canvas: Canvas, start: Float, sweep: Float, color: Int) {
        paint.color = color
        canvas.drawArc(ring, start, sweep, false, paint)
    }
}
