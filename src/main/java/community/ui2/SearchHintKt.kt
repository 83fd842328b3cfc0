/*
 * Draws a tappable hint card: a rounded box with a border and a fill, holding one text label at
 * 14sp medium weight. Colors arrive as Long and become Compose colors again by reading the same
 * bits as ULong, so a caller who passes Color.value.toLong() gets that exact color back.
 */
package community.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R

// Color parameters hold packed Compose color values
@Composable
fun searchHint(
    label: String = "Try 'from:@User' to find messages sent by them.",
    modifier: Modifier = Modifier,
    containerColor: Long = Color.White.value.toLong(),
    cornerRadius: Float = 24.0f,
    contentColor: Long = Color(4281941825).value.toLong(),
    borderColor: Long = Color.LightGray.value.toLong(),
    borderWidth: Float = 1.0f,
    padding: Int = 16,
    onClick: () -> Unit
) {
    // One shape is reused for clip, border and background, so all three follow the same corners
    // (24dp by default).
    val shape = RoundedCornerShape(cornerRadius.dp)
    // Modifier order matters here: padding comes before clickable, so only the padded inner area
    // responds to taps, not the 16dp band next to the border.
    Box(
        modifier = modifier
            .clip(shape)
            .border(
                width = borderWidth.dp,
                color = Color(borderColor.toULong()),
                shape = shape
            )
            .background(
                color = Color(containerColor.toULong()),
                shape = shape
            )
            .padding(padding.dp)
            .clickable { onClick() }
    ) {
        // The color argument and the style's color hold the same value, so the label color is the
        // same whichever one Text applies.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = Color(contentColor.toULong()),
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge.copy(
                color = Color(contentColor.toULong()),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily(Font(R.font.inter_medium_500))
            )
        )
    }
}
