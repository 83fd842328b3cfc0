/*
 * Adapts EmojiReactionBar's callbacks for MessageInputBar, forwarding chosen emoji unchanged and
 * passing in the current popupWidth fraction.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import app.chat.EmojiReactionBar

@Composable
internal fun EmojiPickerContent(
    onEmojiSelected: (String) -> Unit,
    emojiPickerWidthPx: MutableState<Float>,
    popupWidth: MutableState<Float>
) {
    EmojiReactionBar(
        { emoji -> handleEmojiSelected(onEmojiSelected, emoji) },
        { updateEmojiPickerWidth(emojiPickerWidthPx, it) },
        popupWidth.value
    )
}

private fun handleEmojiSelected(onEmojiSelected: (String) -> Unit, emoji: String) {
    onEmojiSelected(emoji)
}

/**
 * Stores the reported width in pixels into the state MessageInputBar uses to place and align the
 * picker.
 */
private fun updateEmojiPickerWidth(emojiPickerWidthPx: MutableState<Float>, it: IntSize) {
    emojiPickerWidthPx.value = it.width.toFloat()
}
