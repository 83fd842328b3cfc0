/*
 * Builds the emoji-reaction UI: a bubble-shaped bar of five tappable emojis, and a stack of
 * reactions that float up and fade out. EmojiReactionBar paints its background and border with
 * createBubbleShape and reports taps and its size through callbacks. EmojiReactionRow renders each
 * listed EmojiReaction through AnimatedEmojiReaction, which calls onAnimationEnd when its
 * animation finishes, so the caller can drop that entry.
 */
package app.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.animation.core.LinearEasing

/**
 * Floats one emoji upward while fading it out over 2000 ms; startX is taken as pixels and
 * converted to dp.
 */
@Composable
fun AnimatedEmojiReaction(
    emojiReaction: EmojiReaction,
    onAnimationEnd: (EmojiReaction) -> Unit
) {
    val animationDuration = 2000

    // One spec shared by the float-up and fade-out animations
    val animationSpec = tween<Float>(durationMillis = animationDuration, easing = LinearEasing)

    // Animation state
    val offsetY = remember { Animatable(0f) }
    // Remembered so values survive the recomposition each frame triggers; with linear easing, at
    // 1000 ms the emoji is 150 dp up at alpha 0.5.
    val alpha = remember { Animatable(1f) }

    // Keyed on Unit, so it runs once when the reaction enters composition; if it leaves early the
    // coroutine is cancelled and onAnimationEnd never fires.
    LaunchedEffect(Unit) {
        val t1 = launch {
            offsetY.animateTo(
                targetValue = -300f,
                animationSpec = animationSpec
            )
        }
        val t2 = launch {
            alpha.animateTo(
                targetValue = 0f,
                animationSpec = animationSpec
            )
        }
        // Joining both jobs fires the callback only after both animations end.
        t1.join()
        t2.join()
        onAnimationEnd(emojiReaction)
    }

    // offsetY is read as dp, so -300 lifts the emoji 300 dp.
    Text(
        text = emojiReaction.emoji,
        modifier = Modifier
            .offset(
                x = with(LocalDensity.current) { emojiReaction.startX.toDp() },
                y = offsetY.value.dp
            )
            .alpha(alpha.value),
        fontSize = 30.sp
    )
}

/**
 * Draws a dark bubble 48 dp tall plus a 6 dp tail; bubbleTailOffset places the tail as a fraction
 * of the width.
 */
@Composable
fun EmojiReactionBar(
    onEmojiSelected: (String) -> Unit,
    onSizeChanged: (IntSize) -> Unit,
    bubbleTailOffset: Float
) {
    val emojis = listOf("👍", "💯", "🎉", "👏", "❤️")

    // Chat bubble tail dimensions
    val tailWidth: Dp = 10.dp
    val tailHeight: Dp = 6.dp
    val cornerRadius: Dp = 12.dp

    val density = LocalDensity.current
    // Shape paths work in pixels, so dp sizes are converted with the current density.
    val tailWidthPx = with(density) {
        tailWidth.toPx()
    }
    val tailHeightPx = with(density) {
        tailHeight.toPx()
    }
    val cornerRadiusPx = with(density) {
        cornerRadius.toPx()
    }

    // The reported size includes the tail strip, 54 dp high.
    Box(
        modifier = Modifier
            .onSizeChanged {
                // Report the size of the emoji bar (including the tail)
                onSizeChanged(it)
            }
            .wrapContentSize()
            .height(48.dp + tailHeight),
        contentAlignment = Alignment.TopCenter
    ) {
        // Background and 1 dp border share one shape, so the outline follows the tail.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Color(0xFF292929),
                    createBubbleShape(tailWidthPx, tailHeightPx, cornerRadiusPx, bubbleTailOffset)
                )
                .border(
                    1.dp,
                    Color(0x1FFFFFFF),
                    createBubbleShape(tailWidthPx, tailHeightPx, cornerRadiusPx, bubbleTailOffset)
                )
        )
        // Only 48 dp tall and top-aligned, keeping emojis inside the body, clear of the tail.
        Row(
            modifier = Modifier
                .wrapContentWidth()
                .height(48.dp)
                .padding(start = 12.dp, end = 12.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            emojis.forEach { emoji ->
                Text(
                    text = emoji,
                    modifier = Modifier
                        .clickable {
                            onEmojiSelected(emoji)
                        },
                    color = Color.White,
                    fontSize = 24.sp
                )
            }
        }
    }
}

/**
 * Stacks the animated reaction emojis in a single box
 */
@Composable
fun EmojiReactionRow(
    emojis: List<EmojiReaction>,
    onAnimationEnd: (EmojiReaction) -> Unit,
    modifier: Modifier = Modifier
) {
    // Bottom-centered, so each emoji starts at the bottom edge before its x offset and float
    // apply.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomCenter
    ) {
        // key uses data-class equality on id, emoji and startX, so removing a finished reaction
        // keeps the others' animation state.
        emojis.forEach { emoji ->
            key(emoji) {
                AnimatedEmojiReaction(
                    emojiReaction = emoji,
                    onAnimationEnd = onAnimationEnd
                )
            }
        }
    }
}

/**
 * Outlines a rounded rectangle whose body ends tailHeight above the bottom of size, with the tail
 * tip reaching it.
 */
fun createBubbleShape(tailWidth: Float, tailHeight: Float, cornerRadius: Float, tailPosition: Float): Shape {
    return GenericShape { size, _ ->
        val width = size.width
        val height = size.height - tailHeight
        // Example: width 200 and tailPosition 0.5 put the tip at x 100; a tail width of 10 spans
        // 95 to 105.
        val tailStart = width * tailPosition

        // Start at top-left
        moveTo(cornerRadius, 0f)

        // Top-left corner
        arcTo(
            rect = Rect(0f, 0f, cornerRadius * 2, cornerRadius * 2),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Top edge and top-right corner
        lineTo(width - cornerRadius, 0f)
        // Each corner arc sits in a square of side 2×cornerRadius; angles run clockwise from the
        // positive x axis.
        arcTo(
            rect = Rect(width - cornerRadius * 2, 0f, width, cornerRadius * 2),
            startAngleDegrees = -90f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Right edge and bottom-right corner
        lineTo(width, height - cornerRadius)
        arcTo(
            rect = Rect(width - cornerRadius * 2, height - cornerRadius * 2, width, height),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Bottom edge
        lineTo(tailStart + tailWidth / 2, height)

        // Draw the tail
        lineTo(tailStart, height + tailHeight)
        // The bottom edge runs right to left, so the tail goes right base, tip, then left base.
        lineTo(tailStart - tailWidth / 2, height)

        // Continue bottom edge
        lineTo(cornerRadius, height)

        // Bottom-left corner and left edge
        arcTo(
            rect = Rect(0f, height - cornerRadius * 2, cornerRadius * 2, height),
            startAngleDegrees = 90f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )
        lineTo(0f, cornerRadius)

        close()
    }
}
