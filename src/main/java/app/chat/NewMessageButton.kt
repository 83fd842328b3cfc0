/*
 * Draws a purple rounded pill holding a white edit icon and the label "New message", and calls
 * onClick when tapped. It keeps no state, and the caller's modifier comes first in the chain,
 * ahead of the click handler, background and padding.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun NewMessageButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before background and padding, so the tap area covers the whole padded pill
    // and not just the icon and text. Padding comes last, so it is applied inside the 16dp rounded
    // background.
    Box(
        modifier = modifier
            .clickable(onClick = onClick)
            .background(
                color = Color(0xFF793AC9),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "New message",
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = "New message", color = Color.White)
        }
    }
}
