// Stands in for achartengine (not served by Maven Central): a small line chart, only what the app calls.
package org.achartengine.renderer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.achartengine.chart.PointStyle

/** How one series is drawn: its line, its points and the values written at them. */
class XYSeriesRenderer {
    var color = Color.BLUE
    var pointStyle = PointStyle.CIRCLE
    var pointStrokeWidth = 1f
    var fillPoints = true
    var lineWidth = 1f
    var displayChartValues = false
    var chartValuesTextSize = 10f
    var chartValuesSpacing = 5f
    var chartValuesTextAlign = Paint.Align.CENTER
}

/**
 * How the chart is drawn: axes, labels, legend, colours and margins (top, left, bottom, right). The
 * chart view takes no touches, so zoom, pan and click settings are only kept.
 */
class XYMultipleSeriesRenderer {
    enum class Orientation { HORIZONTAL }

    val seriesRenderers = mutableListOf<XYSeriesRenderer>()
    val xTextLabels = sortedMapOf<Double, String>()
    var orientation = Orientation.HORIZONTAL
    var chartTitle = ""
    var xTitle = ""
    var yTitle = ""
    var chartTitleTextSize = 15f
    var axisTitleTextSize = 12f
    var labelsTextSize = 10f
    var legendTextSize = 12f
    var legendHeight = 0
    var fitLegend = false
    var xLabels = 5
    var yLabels = 5
    var yLabelsPadding = 0f
    var xLabelsAlign = Paint.Align.CENTER
    var yLabelsAlign = Paint.Align.CENTER
    var typeface: Typeface = Typeface.DEFAULT
    var yAxisMax = Double.NaN
    var xAxisMin = Double.NaN
    var xAxisMax = Double.NaN
    var barSpacing = 0.0
    var showGrid = false
    var showGridX = false
    var showGridY = false
    var backgroundColor = Color.BLACK
    var marginsColor = Color.TRANSPARENT
    var applyBackgroundColor = false
    var antialiasing = true
    var margins = intArrayOf(20, 30, 10, 20)
    var zoomButtonsVisible = false
    var clickEnabled = false
    var externalZoomEnabled = false
    var inScroll = false
    var panEnabled = false
    var zoomEnabled = false

    fun addSeriesRenderer(renderer: XYSeriesRenderer) {
        seriesRenderers += renderer
    }

    fun addXTextLabel(x: Double, text: String) {
        xTextLabels[x] = text
    }

    /**
     * One flag covers both axes here, for pan as for zoom; the real renderer keeps the x and y
     * settings apart.
     */
    fun setPanEnabled(x: Boolean, y: Boolean) {
        panEnabled = x || y
    }

    fun setZoomEnabled(x: Boolean, y: Boolean) {
        zoomEnabled = x || y
    }

    fun setTextTypeface(familyName: String, style: Int) {
        typeface = Typeface.create(familyName.replace('_', '-'), style)
    }
}
