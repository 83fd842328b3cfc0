/*
 * Draws one address inside a Box that takes the caller's modifier, so clicks and size come from
 * the caller. The text has 16dp padding, and only its weight marks the selection.
 */
package app.emailchooser

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One address of the email chooser; the selected one is shown bold. */
@Composable
fun EmailItem(modifier: Modifier, email: String, selected: Boolean) {
    Box(modifier = modifier) {
        Text(
            text = email,
            modifier = Modifier.padding(16.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
