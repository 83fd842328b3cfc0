/*
 * Draws a full-width white header row with a 24dp back-arrow image on the left and a bold title
 * beside it; tapping the arrow calls the caller's onArrowClick lambda, and no state is held here,
 * so what happens on back is left entirely to the caller.
 */
package app.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R

@Composable
fun HeaderWithBackArrow(modifier: Modifier, headerName: String, onArrowClick:() -> Unit) {
    // The caller's modifier is applied first, so any size or padding it carries wraps outside the
    // white background and the 16dp inner padding added here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = Color.White) // Background color
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,  // Center items vertically
        horizontalArrangement = Arrangement.Start
    ) {
        Image(
            painter = painterResource(R.drawable.ic_arrow_left_new),
            contentDescription = "Arrow back press",
            modifier = Modifier
                .size(24.dp)
                .clickable {
                    // Only the 24dp arrow image is clickable; the title text does not react to
                    // taps.
                    onArrowClick.invoke()
                }
        )

        // The fixed 8dp gap keeps the title off the arrow, so the title starts 16 + 24 + 8 = 48dp
        // from the row's start edge.
        Spacer(modifier = Modifier.size(8.dp))
        // Header Text
        Text(
            text = headerName,
            style = TextStyle(
                color = Color(0xFF1D1B1E),
                fontSize = 18.sp,
                fontWeight = FontWeight(700),
                fontFamily = FontFamily(
                    Font(R.font.manrope_medium)
                )
            )
        )
    }
}
