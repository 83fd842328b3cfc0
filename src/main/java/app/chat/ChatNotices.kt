/*
 * Three composables that each draw one full-width Text banner with 16dp padding. They differ only
 * in background, text colour and style, and in whether the message can be passed in.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * The chat notices shown in place of the message input. AdminDisabledNotice.java,
 * ChatStatusNotice.java and RateLimitNotice.java hold their compiled form, which Java cannot build
 * (it cannot name Compose functions whose parameters are inline classes such as Color and Dp).
 */

@Composable
fun showStatusNotice(message: String = "Chat is disabled for you.") {
    // White text on grey; callers that pass nothing get the default message.
    Text(message, Modifier.fillMaxWidth().background(Color.Gray).padding(16.dp), color = Color.White)
}

@Composable
fun showRateLimitNotice(reason: String = "You're messaging too fast. Please wait.") {
    // Color(Int) reads the number as a packed ARGB value. The text is white at 70% opacity, bold,
    // 14sp.
    Text(
        reason,
        Modifier.fillMaxWidth().background(Color(1721111579)).padding(16.dp),
        color = Color.White.copy(alpha = 0.7f),
        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)
    )
}

@Composable
fun showAdminNotice() {
    // The message is fixed; this notice takes no parameters.
    Text("Chat is disabled by the admin.", Modifier.fillMaxWidth().background(Color.Black).padding(16.dp), color = Color.White)
}
