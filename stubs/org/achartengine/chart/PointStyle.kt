// Stands in for achartengine (not served by Maven Central): a small line chart, only what the app calls.
package org.achartengine.chart

/** How a series marks its points. */
enum class PointStyle { CIRCLE }
