// Stands in for achartengine (not served by Maven Central): a small line chart, only what the app calls.
package org.achartengine

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.renderer.XYMultipleSeriesRenderer

object ChartFactory {
    /** A view drawing each series of [dataset] as a line through its points, as [renderer] says. */
    @JvmStatic
    fun getLineChartView(context: Context, dataset: XYMultipleSeriesDataset, renderer: XYMultipleSeriesRenderer): GraphicalView =
        GraphicalView(context, dataset, renderer)
}

/** A line chart: y from 0 to the axis maximum (or the largest value), x over the axis range, the legend below. */
class GraphicalView(context: Context, val dataset: XYMultipleSeriesDataset, val renderer: XYMultipleSeriesRenderer) : View(context) {
    private val paint = Paint()

    override fun onDraw(canvas: Canvas) {
        val r = renderer
        paint.isAntiAlias = r.antialiasing
        paint.typeface = r.typeface
        if (r.applyBackgroundColor) canvas.drawColor(r.marginsColor)
        // The margins array is read as top, left, bottom, right, the same order the real
        // achartengine renderer uses.
        val left = r.margins[1].toFloat()
        val top = r.margins[0].toFloat()
        val right = width - r.margins[3].toFloat()
        val bottom = height - r.margins[2].toFloat() - r.legendTextSize * 2
        if (r.applyBackgroundColor) {
            paint.color = r.backgroundColor
            paint.style = Paint.Style.FILL
            canvas.drawRect(left, top, right, bottom, paint)
        }
        val points = dataset.series.flatMap { it.points }
        val yMax = if (r.yAxisMax.isNaN()) (points.maxOfOrNull { it.second } ?: 1.0) else r.yAxisMax
        val xMin = if (r.xAxisMin.isNaN()) (points.minOfOrNull { it.first } ?: 0.0) else r.xAxisMin
        val xMax = if (r.xAxisMax.isNaN()) (points.maxOfOrNull { it.first } ?: 1.0) else r.xAxisMax
        fun x(value: Double) = (left + (value - xMin) / (xMax - xMin).coerceAtLeast(1e-9) * (right - left)).toFloat()
        fun y(value: Double) = (bottom - value / yMax.coerceAtLeast(1e-9) * (bottom - top)).toFloat()

        paint.color = android.graphics.Color.GRAY
        paint.strokeWidth = 1f
        canvas.drawLine(left, top, left, bottom, paint)
        canvas.drawLine(left, bottom, right, bottom, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = r.labelsTextSize
        paint.textAlign = r.yLabelsAlign
        // Draws yLabels + 1 labels evenly from 0 to yMax; the real library picks rounded label
        // values near the asked count instead.
        for (i in 0..r.yLabels) {
            val value = yMax * i / r.yLabels.coerceAtLeast(1)
            canvas.drawText(String.format("%.1f", value), left - r.yLabelsPadding, y(value), paint)
        }
        paint.textAlign = r.xLabelsAlign
        // On x only the text labels are drawn; numeric x labels, the grid and the chart and axis
        // titles are never drawn here, though the real library draws them when set.
        r.xTextLabels.forEach { (value, text) -> canvas.drawText(text, x(value), bottom + r.labelsTextSize, paint) }

        dataset.series.forEachIndexed { index, series ->
            val s = r.seriesRenderers.getOrNull(index) ?: return@forEachIndexed
            paint.color = s.color
            paint.strokeWidth = s.lineWidth
            series.points.zipWithNext { a, b -> canvas.drawLine(x(a.first), y(a.second), x(b.first), y(b.second), paint) }
            paint.style = if (s.fillPoints) Paint.Style.FILL else Paint.Style.STROKE
            paint.strokeWidth = s.pointStrokeWidth
            // Every point is a circle of radius pointStrokeWidth, whatever pointStyle says.
            series.points.forEach { canvas.drawCircle(x(it.first), y(it.second), s.pointStrokeWidth, paint) }
            paint.style = Paint.Style.FILL
            if (s.displayChartValues) {
                paint.textSize = s.chartValuesTextSize
                paint.textAlign = s.chartValuesTextAlign
                series.points.forEach { canvas.drawText(String.format("%.0f", it.second), x(it.first), y(it.second) - s.chartValuesSpacing, paint) }
            }
            paint.textSize = r.legendTextSize
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(series.title, left, height - r.margins[2] - r.legendTextSize * index.toFloat(), paint)
        }
    }
}
