/*
 * Draws the send icon, white when enabled and gray otherwise; clicks are handled by the enclosing
 * IconButton.
 */
package unnamed

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SendIconContent(
    enabled: Boolean
) {
    Icon(
        imageVector = Icons.Default.Send,
        contentDescription = "Send",
        tint = if (enabled) Color.White else Color.Gray
    )
}
