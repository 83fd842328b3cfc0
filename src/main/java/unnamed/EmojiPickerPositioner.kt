/*
 * Positions a Compose popup from icon geometry held in shared state, ignoring the anchor bounds
 * Compose passes, and publishes the chosen left edge.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the emoji picker above the emoji icon, centred on it and kept inside the window; the
 * picker's left edge (px) goes to [popupOffsetPx] so the bar can point its tail at the icon.
 */
class EmojiPickerPositioner(
    private val iconPositionInWindow: MutableState<Offset>,
    private val iconSize: MutableState<IntSize>,
    private val emojiPickerWidthPx: MutableState<Float>,
    private val popupOffsetPx: MutableState<Float>
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val iconCenter = iconPositionInWindow.value.x + iconSize.value.width / 2f
        // A positive width in state wins; until it is measured, the popup's own content width is
        // used.
        val width = if (emojiPickerWidthPx.value > 0f) emojiPickerWidthPx.value else popupContentSize.width.toFloat()
        // An icon centre of 100 with width 300 in a 1080 window gives -50, clamped to 0. A picker
        // wider than the window has an upper bound of 0, so it pins to the left edge.
        val x = (iconCenter - width / 2).coerceIn(0f, (windowSize.width - width).coerceAtLeast(0f))
        popupOffsetPx.value = x
        // The popup's bottom meets the icon's top, pinned to the window's top when there is not
        // enough room above.
        val y = (iconPositionInWindow.value.y - popupContentSize.height).coerceAtLeast(0f)
        return IntOffset(x.toInt(), y.toInt())
    }
}
