/*
 * Renders a chat message as Compose UI. A row shows either a gray "deleted" placeholder or the
 * sender's avatar, name, optional admin badge and optional send time, followed by the message
 * body. MessageContent picks one of three bodies from the text and its stored previews: plain text
 * when no URLs are found, URL-stripped text plus every preview card when previews exist, or text
 * whose URLs are tappable spans that open through an ACTION_VIEW intent. UserAvatar draws initials
 * or a default picture in a gray circle, and formatMessageTime turns a Firebase Timestamp into
 * clock text for compact rows.
 */
package app.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Patterns

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.google.firebase.Timestamp
import com.galridex.reader.fragments.compose.ChatMessage

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Matcher

import resources.DrawableRes
import resources.FontRes

/**
 * A deleted message shows only the placeholder icon and text, with no name, avatar or body.
 * Otherwise the layout depends on isCompactMode. Non-compact puts the avatar above the name and
 * shows no time. Compact drops the avatar and shows the send time after the name. instructorId is
 * only passed on to UserAvatar.
 */
@Composable
fun ChatMessageRow(
    message: ChatMessage,
    isCompactMode: Boolean = false,
    instructorId: String? = "",
) {
    // Read once per composition. It only decides whether the verified badge appears after the
    // name.
    val isAdmin = message.isAdmin()

    // The row adds 4dp above and below. The column inside adds 8dp on every side, so the body gets
    // another 8dp from MessageContent's own padding.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(8.dp)) {
            if (message.deleted) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The 22dp deleted icon is cropped into a gray circle, so it lines up with the
                    // 10sp placeholder text beside it.
                    Image(
                        painter = painterResource(id = DrawableRes.ic_deleted_message),
                        contentDescription = "Delete Avatar",
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color.Gray),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "This message was deleted.",
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = FontWeight(400),
                            fontFamily = FontFamily(Font(FontRes.manrope_regular))
                        )
                    )
                }
            } else {
                // Display profile picture and name
                if (!isCompactMode) {
                    // Since noImage is false, a sender with a non-empty name gets initials. A null
                    // or empty name gets the default picture.
                    UserAvatar(
                        name = message.uname,
                        uid = message.uid,
                        size = 24.dp,
                        isThreadMember = false,
                        noImage = false,
                        instructorId = instructorId
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = message.uname,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The 4dp spacer sits inside the condition, so a non-admin name has no
                    // trailing gap.
                    if (isAdmin) {
                        Spacer(modifier = Modifier.width(4.dp))
                        Icon(
                            painter = painterResource(id = DrawableRes.ic_chat_verified_user),
                            contentDescription = "Verified Admin",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF818AE8)
                        )
                    }
                    // formatMessageTime returns "" for a null date. A compact row for such a
                    // message still draws the spacer and an empty Text.
                    if (isCompactMode) {
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = formatMessageTime(message.date),
                            color = Color.LightGray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))

                // Show parsed message content
                MessageContent(message)
            }
        }
    }
}

@Composable
fun MessageContent(message: ChatMessage) {
    val context = LocalContext.current

    Column(modifier = Modifier.padding(8.dp)) {
        // Patterns.WEB_URL matches web addresses with or without a scheme, such as "example.com".
        // That is why the tap handler may need to add a scheme before opening a match.
        val urlRegex = Patterns.WEB_URL

        // When extractUrls finds nothing, the raw text is shown unchanged with no tap handling.
        if (extractUrls(message.txt).isEmpty()) {
            Text(
                text = message.txt,
                style = TextStyle(
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight(400),
                    fontFamily = FontFamily(Font(FontRes.manrope_regular))
                )
            )
        } else {
            // Check if there are link previews already in the list
            val hasLinkPreviews = message.linkPreviews?.isNotEmpty() == true
            // True only when linkPreviews is non-null and has at least one element. A null list
            // and an empty list both fall through to the clickable-text branch.
            if (hasLinkPreviews) {
                val linkPreview = message.linkPreviews?.firstOrNull()
                // For a message that is only a URL, the stripped text is blank. In that case just
                // the preview cards appear.
                val jsonMessage = stripUrls(message.txt)

                // Display the message text without its URLs, unless it is blank
                if (jsonMessage.isNotBlank()) {
                    Text(
                        text = jsonMessage,
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight(400),
                            fontFamily = FontFamily(Font(FontRes.manrope_regular))
                        )
                    )
                }

                // Every stored preview is rendered, not only the first. Each one is preceded by an
                // 8dp gap.
                message.linkPreviews?.forEach { preview ->
                    Spacer(modifier = Modifier.height(8.dp))
                    renderLinkPreview(preview)
                }
            } else {
                // Handle clickable URLs if no precomputed previews
                val linkedMessage = buildAnnotatedString {
                    // lastIndex marks where the previous URL ended, so each stretch of plain text
                    // between matches is appended exactly once. For "see a.com now", the match
                    // spans 4 to 9. The loop appends "see ", then the annotated "a.com", and sets
                    // lastIndex to 9. The tail " now" is added after the loop.
                    var lastIndex = 0
                    val matcher: Matcher = urlRegex.matcher(message.txt)

                    while (matcher.find()) {
                        val startIndex = matcher.start()
                        val endIndex = matcher.end()
                        val url = matcher.group()

                        // Add text before the URL
                        append(message.txt.substring(lastIndex, startIndex))

                        // Add an annotation for the clickable URL with color
                        pushStringAnnotation(tag = "URL", annotation = url)
                        withStyle(style = SpanStyle(color = Color.Blue)) { // Set link color
                            append(url)
                        }
                        // pop closes the URL annotation. withStyle already pops its own color
                        // span. Without this call, the annotation would stretch over the text that
                        // follows.
                        pop()

                        lastIndex = endIndex
                    }

                    // Append the remaining text
                    if (lastIndex < message.txt.length) {
                        append(message.txt.substring(lastIndex))
                    }
                }

                // Render clickable text
                ClickableText(
                    text = linkedMessage,
                    style = TextStyle(
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight(400),
                        fontFamily = FontFamily(Font(FontRes.manrope_regular))
                    ),
                    onClick = { offset ->
                        linkedMessage.getStringAnnotations(tag = "URL", start = offset, end = offset).firstOrNull()?.let { annotation ->
                            // A link that no app here can open does nothing.
                            try {
                                ContextCompat.startActivity(
                                    context,
                                    Intent(Intent.ACTION_VIEW, Uri.parse(if (annotation.item.contains("://")) annotation.item else "http://" + annotation.item)),
                                    null
                                )
                            } catch (e: ActivityNotFoundException) {}
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws a gray circle of the given size. When the name is non-empty and noImage is false, the
 * circle holds centered white initials. Every other case shows the default avatar picture cropped
 * to fill the circle.
 */
@Composable
fun UserAvatar(name: String?, uid: String?, size: Dp, isThreadMember: Boolean = false, noImage: Boolean = false, instructorId: String? = "") {
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.Gray)
    ) {
        // Show initials when a name is present and images are allowed
        if (!name.isNullOrEmpty() && !noImage) {
            Box(
                modifier = Modifier
                    .size(size) // Set a suitable size for the initials box
                    .clip(CircleShape) // Make it circular
                    .background(Color.Gray), // Set background color
                contentAlignment = Alignment.Center
            ) {
                // For "ada  lovelace", the double space yields an empty piece, which the filter
                // drops, so the result is "AL". For "Mary Ann Smith", take(2) keeps "MA".
                if (!name.isNullOrEmpty()) {
                    // First letter of each word, upper-cased, at most two
                    val initials = name.split(" ")
                        .filter { it.isNotEmpty() }
                        .map { it.firstOrNull()?.uppercaseChar() ?: "" }
                        .joinToString("")
                        .take(2)

                    androidx.compose.material3.Text(
                        text = initials,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Image(
                        painter = painterResource(id = DrawableRes.avatar),
                        contentDescription = "Default Avatar",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        } else if(!noImage) {
            Image(
                painter = painterResource(id = DrawableRes.avatar),
                contentDescription = "Default Avatar",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // With noImage set, the default picture is drawn whatever the name is.
            Image(
                painter = painterResource(id = DrawableRes.avatar),
                contentDescription = "Default Avatar",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}


/**
 * A null timestamp returns "" before any formatter is built.
 */
fun formatMessageTime(timestamp: Timestamp?): String {
    val date = timestamp?.toDate() ?: return ""
    // "hh:mm a" gives a 12-hour clock with a zero-padded hour and an AM/PM marker. For example,
    // 14:05 becomes "02:05 PM" in an English locale. The marker follows the default locale, and
    // the hour follows the device's default time zone. A new formatter is made on each call, so
    // calls share no formatter state.
    val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
    return sdf.format(date)
}
