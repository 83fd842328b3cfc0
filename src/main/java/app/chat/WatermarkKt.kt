/*
 * Fills the available area with many copies of a rotated bold text in a staggered grid. Watermark
 * creates a full-size Canvas and hands its settings to drawWatermark. That function builds one
 * Paint and measures the text once, then steps across the width and height to draw each copy,
 * rotated about its own anchor point.
 */
package app.chat

import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.core.graphics.withRotation

@Composable
fun Watermark(
    text: String,
    textSize: TextUnit = 12.sp,
    color: Color = Color(0x85858566),
    rotation: Float = -20f,
    horizontalSpacing: Float = 300f,
    verticalSpacing: Float = 300f
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawWatermark(text, horizontalSpacing, verticalSpacing, color, textSize, rotation)
    }
}

private fun  DrawScope.drawWatermark(
    text: String,
    horizontalSpacing: Float,
    verticalSpacing: Float,
    color: Color,
    textSize: TextUnit,
    rotation: Float,

) {
    // Create an AndroidPaint for proper text rendering
    val paint = Paint().apply {
        this.color = color.toArgb()
        this.textSize = textSize.toPx()
        isAntiAlias = true
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    // Measure text dimensions
    val textWidth = paint.measureText(text)
    val textHeight = paint.fontMetrics.bottom - paint.fontMetrics.top

    // Calculate spacing
    val horizontalStep = (textWidth + horizontalSpacing).toInt()
    // This step stays a Float so that half of it can shift alternate columns down. It is cut to an
    // Int only for the row loop.
    val verticalStep = textHeight + verticalSpacing

    // Draw watermark text
    for (x in 10 until size.width.toInt() step horizontalStep) {
        // Every other column is shifted down by half a step for a staggered pattern
        val xOffset = if (x / horizontalStep % 2 == 0) 0f else verticalStep / 2

        for (y in 10 until size.height.toInt() step verticalStep.toInt()) {
            // Draw rotated text using canvas
            drawIntoCanvas { drawCanvas ->
                val xPos = x.toFloat()
                // With a 400px horizontal step and a 320px vertical step, the column at x=410
                // (index 1) is odd. Its rows are drawn at 170, 490 and so on, each 10 + 160
                // further down.
                val yPos = y.toFloat() + xOffset

                // Each copy tilts around its own baseline start rather than the whole grid
                // turning. withRotation restores the canvas afterwards, so rotations do not add
                // up.
                drawCanvas.nativeCanvas.withRotation(rotation, xPos, yPos) {
                    drawText(text, xPos, yPos, paint)
                }
            }
        }
    }
}
