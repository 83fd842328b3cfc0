/*
 * Renders a chat message field with a character counter, a length cap and a trailing button that
 * is either an emoji toggle or a send button. The caller owns the text: the field only reports
 * edits through onMessageTextChanged. Remembered states are shared between the icon's layout
 * callback, EmojiPickerPositioner and EmojiPickerContent, so sizes measured in one pass feed
 * placement and the picker's fraction in the next. The picker closes on a second tap, back press
 * or outside click.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.galridex.reader.R

/**
 * maxMessageLength both labels the counter and caps edits; enabled governs the send button's
 * clicks and tint, while sendButtonEnabled only helps pick which trailing button appears.
 */
@Composable
fun MessageInputBar(
    messageText: String,
    onMessageTextChanged: (String) -> Unit,
    onSendClicked: () -> Unit,
    onEmojiSelected: (String) -> Unit,
    maxMessageLength: Int = 240,
    enabled: Boolean,
    sendButtonEnabled: Boolean = false
) {
    // Held outside the trailing icon, so it keeps its value while the send button shows; clearing
    // the text then brings back an open picker.
    var isEmojiPickerVisible by remember { mutableStateOf(false) }

    val iconPositionInWindow = remember { mutableStateOf(Offset.Zero) }
    val iconSize = remember { mutableStateOf(IntSize.Zero) }
    // Picker width in pixels, zero until EmojiPickerContent reports a size; while zero, popupWidth
    // is not recomputed.
    val emojiPickerWidthPx = remember { mutableStateOf(0f) }
    // Fraction of the picker's width at which the icon's center sits, starting at one half before
    // any measurement.
    val popupWidth = remember { mutableStateOf(0.5f) }

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // String.length counts UTF-16 chars, so an emoji can count as two toward the limit.
            Text(
                text = "${messageText.length}/$maxMessageLength",
                modifier = Modifier.align(Alignment.Start).fillMaxWidth().padding(4.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.caption
            )

            TextField(
                value = messageText,
                onValueChange = { newText ->
                    if (newText.length <= maxMessageLength) onMessageTextChanged(newText)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(Color(0x081A1B0D), RoundedCornerShape(8.dp)),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily(Font(R.font.manrope_medium))
                ),
                placeholder = { Text("Message") },
                trailingIcon = {
                    if (messageText.isBlank() && !sendButtonEnabled) {
                        Box {
                            IconButton(
                                onClick = {
                                    if (isEmojiPickerVisible) {
                                        isEmojiPickerVisible = false
                                    } else {
                                        isEmojiPickerVisible = true
                                    }
                                },
                                modifier = Modifier.onGloballyPositioned { coordinates ->
                                    iconPositionInWindow.value = coordinates.positionInWindow()
                                    iconSize.value = coordinates.size
                                }
                            ) {
                                Icon(imageVector = Icons.Default.Face, contentDescription = "Emoji")
                            }
                        }
                        if (isEmojiPickerVisible) {
                            // Remembered inside this branch, so it restarts at zero each time the
                            // picker opens.
                            val popupOffsetPx = remember { mutableStateOf(0f) }
                            // Rebuilt when the icon's position or the picker width changes; the
                            // states themselves are passed, so the positioner reads their current
                            // values.
                            val positionProvider = remember(iconPositionInWindow.value, emojiPickerWidthPx.value) {
                                EmojiPickerPositioner(
                                    iconPositionInWindow,
                                    iconSize,
                                    emojiPickerWidthPx,
                                    popupOffsetPx
                                )
                            }
                            // Horizontal position of the icon's center relative to the picker's width
                            if (emojiPickerWidthPx.value > 0f) {
                                // Example: icon at x 900 with width 48 gives center 924; with
                                // offset 200 and picker width 800 the fraction is (924 - 200) /
                                // 800 = 0.905. The width is halved by integer division.
                                popupWidth.value = (iconPositionInWindow.value.x + iconSize.value.width / 2 -
                                        popupOffsetPx.value) / emojiPickerWidthPx.value
                            }
                            Popup(
                                popupPositionProvider = positionProvider,
                                onDismissRequest = {
                                    isEmojiPickerVisible = false
                                },
                                properties = PopupProperties(
                                    focusable = true,
                                    dismissOnBackPress = true,
                                    dismissOnClickOutside = true
                                )
                            ) {
                                EmojiPickerContent(onEmojiSelected, emojiPickerWidthPx, popupWidth)
                            }
                        }
                    } else {
                        // Clicks are blocked when enabled is false, and SendIconContent greys the
                        // icon to match.
                        IconButton(
                            onClick = { onSendClicked() },
                            enabled = enabled
                        ) {
                            SendIconContent(enabled)
                        }
                    }
                },
                maxLines = 4,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = Color.White,
                    cursorColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    placeholderColor = Color.Gray
                ),
            )
        }
    }
}
