/*
 * Renders a tappable dark-themed card for one link preview, and provides two helpers that find web
 * addresses in free text. The card shows a 48dp thumbnail, or a gray box when there is no image,
 * next to a title and a description, with a button at the far end. Tapping the card or the button
 * builds the same ACTION_VIEW intent for the preview's url and starts it with the Context taken
 * from the composition. extractUrls and stripUrls share no state; both scan text with Android's
 * Patterns.WEB_URL.
 */
package app.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Patterns

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import coil.compose.rememberAsyncImagePainter
import linkpreview.LinkPreviewData

import androidx.compose.material.Text
import androidx.compose.material.Button
import androidx.compose.foundation.shape.RoundedCornerShape

@Composable
fun renderLinkPreview(
    linkPreviewData: LinkPreviewData,
    modifier: Modifier = Modifier
) {
    // Both click handlers capture this Context to launch the viewing activity.
    val c = LocalContext.current
    // White at 8% alpha gives only a faint tint, so the card relies on a dark surface behind it,
    // which also suits the white title text.
    val backgroundChatColour = Color.White.copy(alpha = 0.08f)
    // Modifier order matters here: the rounded background is drawn before padding, so it covers
    // the full card. Clickable comes after the 6dp padding, so the tap area and its ripple cover
    // only the inset region.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                backgroundChatColour, shape = RoundedCornerShape(12.dp)
            )
            .padding(6.dp)
            .clickable {
                // An empty or unparsable URL still builds an intent. If no app handles ACTION_VIEW
                // for it, the tap does nothing.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(linkPreviewData.url))
                // Catching ActivityNotFoundException stops a tap from crashing the app when no
                // installed app can view the url.
                try { ContextCompat.startActivity(c, i, null) } catch (e: ActivityNotFoundException) {}
            }
    ) {

        // SpaceBetween puts the image and text group at the start and the button at the end, with
        // any spare width between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both a null and an empty image value take the placeholder branch, so the async
                // painter is only given a non-empty value.
                if (!linkPreviewData.image.isNullOrEmpty()) {
                    // The image loads asynchronously. A null contentDescription leaves the
                    // thumbnail out of accessibility. It uses the same 48dp size and 8dp corners
                    // as the placeholder, so the text column stays in the same place either way.
                    Image(
                        painter = rememberAsyncImagePainter(linkPreviewData.image),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                } else {
                    // Placeholder when the preview has no image
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Gray)
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The title and description each stop at two lines and end with an ellipsis.
                // orEmpty passes "" to Text when the field is null.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = linkPreviewData.title.orEmpty(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // The description uses a smaller gray style than the bold white title, so it
                    // reads as secondary text.
                    Text(
                        text = linkPreviewData.description.orEmpty(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = 12.sp,

                            )
                    )
                }
            }

            // The button sends the same intent as the card. Its own onClick receives taps on it,
            // and TextButtonLambda provides the label content.
            Button(
                onClick = {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(linkPreviewData.url))
                    try { ContextCompat.startActivity(c, i, null) } catch (e: ActivityNotFoundException) {}
                },
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(40.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                content = TextButtonLambda
            )
        }
    }
}

/**
 * Each call to find moves to the next non-overlapping match, so URLs are returned in text order
 * with duplicates kept. For example, "see example.com and example.com" gives two entries. Text
 * with no match gives an empty list.
 */
fun extractUrls(text: String): List<String> {
    val urlPattern = Patterns.WEB_URL

    val matcher = urlPattern.matcher(text)
    val matches = mutableListOf<String>()
    while (matcher.find()) {
        matcher.group()?.let { matches.add(it) }
    }
    return matches
}

/**
 * Every match is replaced with nothing and then only the ends are trimmed. "see example.com now"
 * becomes "see  now", keeping both inner spaces. Text that is only a URL becomes "".
 */
fun stripUrls(text: String): String =
    Patterns.WEB_URL.matcher(text).replaceAll("").trim()
