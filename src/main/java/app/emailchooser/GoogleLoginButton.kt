/*
 * Draws a 48dp-high, rounded, outlined, clickable box around a centred 24dp icon; the width comes
 * from the caller's modifier.
 */
package app.emailchooser

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A login option shown as its icon in an outlined box (Google, Facebook, email); onClick runs on
 * a tap anywhere in the box.
 */
@Composable
fun GoogleLoginButton(modifier: Modifier, iconRes: Int, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the rounded corners. The border
    // is drawn with the same 8dp shape.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is null, so accessibility services do not announce the icon itself.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}
