// Stands in for achartengine (not served by Maven Central): a small line chart, only what the app calls.
package org.achartengine.model

/** A named series of (x, y) points, in the order added. */
class XYSeries(val title: String) {
    val points = mutableListOf<Pair<Double, Double>>()

    fun add(x: Double, y: Double) {
        points += x to y
    }
}

/** The series a chart draws. */
class XYMultipleSeriesDataset {
    val series = mutableListOf<XYSeries>()

    fun addSeries(series: XYSeries) {
        this.series += series
    }
}
