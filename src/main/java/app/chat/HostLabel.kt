/*
 * Builds one composable header row: the caller's modifier is extended, not replaced, with full
 * width, a fixed dark fill and padding, then an avatar, a spacer and a bold label are placed left
 * to right.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galridex.reader.R

/**
 * Full-width dark row showing the channel avatar followed by the channel name
 * ([channelNameOrNick], "Host" when not given).
 */
@Composable
public fun HostLabel(
    channelAvatarUrl: String = "",
    modifier: Modifier = Modifier,
    channelNameOrNick: String = "Host",
) {
    // Background comes before padding in the chain, so the dark fill also covers the 12dp inset;
    // with the order swapped, the inset would stay transparent.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF18181A))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The avatar is requested at 24dp, and the first and last arguments are fixed, so every
        // host row passes them the same way.
        UserAvatar(null, channelAvatarUrl, 24.dp, true)
        // Gap between the avatar and the name
        Spacer(Modifier.width(8.dp))
        // No line limit is set, so a long name wraps and makes the row taller, while
        // CenterVertically keeps the avatar centred against it.
        Text(
            channelNameOrNick,
            style = TextStyle(
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight(700),
                fontFamily = FontFamily(Font(R.font.manrope_bold)),
            ),
        )
    }
}
