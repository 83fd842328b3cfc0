/*
 * Despite its name, this draws only an image and no text. The modifier defaults to empty, so size
 * and placement come from the caller.
 */
package app.chat

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

/** An icon drawn from [imagePainter], described by [contentDescription] for accessibility. */
@Composable
fun IconAndText(imagePainter: Painter, contentDescription: String, modifier: Modifier = Modifier) {
    Image(painter = imagePainter, contentDescription = contentDescription, modifier = modifier)
}
