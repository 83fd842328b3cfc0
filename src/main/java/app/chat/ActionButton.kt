/*
 * Draws a small 30 dp floating action button with 12 dp rounded corners and a fixed background
 * colour. The size is added to the caller's modifier, and the button has no content of its own.
 */
package app.chat

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ActionButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier
) {
        FloatingActionButton(
                onClick = onClick,
                modifier = modifier.size(30.dp),
                shape = RoundedCornerShape(12.dp),
                backgroundColor = Color(0xFF793AC9),
        ) {}
}
