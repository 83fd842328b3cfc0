/*
 * Draws a full-width dark bar that shows how many pinned messages there are and an arrow for
 * whether they are expanded. The bar keeps no state of its own. A tap anywhere on it only calls
 * onTogglePinnedMessages. The caller must flip isExpanded and pass it back in before the arrow
 * changes.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import resources.DrawableRes as Drawables

/**
 * Only the size of pinMessages is read, so the element type does not matter; an empty list shows
 * "0 Pinned".
 */
@Composable
fun PinnedMessagesBar(
    modifier: Modifier = Modifier,
    pinMessages: List<*>,
    onTogglePinnedMessages: () -> Unit,
    isExpanded: Boolean = false
) {
    // SpaceBetween pushes the pin-and-count group to the start and the arrow to the end. Because
    // clickable comes before padding in the chain, the 16dp padded margin also takes taps.
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF18181A))
            .clickable(
                onClick = { onTogglePinnedMessages() }
            )
            .padding(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {

            Icon(
                painter = painterResource(id = Drawables.ic_pin),
                contentDescription = null,
                tint = Color(0xFFCEA511)
            )

            Spacer(Modifier.width(8.dp))

            Text(
                text = "${pinMessages.size} Pinned",
                color = Color(0xFFCEA511),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // The arrow points up while isExpanded is true and down otherwise, so it reflects only the
        // value the caller supplies.
        Icon(
            imageVector = if(isExpanded)
                Icons.Default.KeyboardArrowUp
            else
            Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = Color.White
        )
    }
}
