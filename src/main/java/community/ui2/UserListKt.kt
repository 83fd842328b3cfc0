/*
 * Renders a height-capped, scrolling list of suggestions, each reading "from:", an avatar and
 * "@name". UserList turns every Member into a UserItem and replaces a null username or image URL
 * with an empty string. It also hands the tapped member's username to its own onClick. UserItem
 * only lays out one row and calls the callback it was given, so UserList's lambda decides which
 * value is reported.
 */
package community.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.galridex.reader.R
import com.galridex.reader.community.Member

/**
 * Lays out a 48dp row from left to right: the fixed label, a 10dp gap, a 28dp avatar cropped to a
 * square with 4dp rounded corners, another 10dp gap, then the name.
 */
@Composable
fun UserItem(
    name: String,
    imageUrl: String,
    onClick: () -> Unit
) {

    val label = "from:"
    // The name gets an "@" prefix, so "alice" shows as "@alice" and an empty name shows just "@".
    val iconText = "@${name}"
    // Black is packed to Long and unpacked with toULong, which keeps the bits unchanged, so both
    // texts draw in plain black.
    val color = Color.Black.value.toLong()
    // Here clickable comes before padding, so the full row width, including the 16dp side insets,
    // responds to taps.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable { onClick() }
            .padding(horizontal = 16.dp)

    ) {

        Text(
            text = label,
            style = TextStyle(
                color = Color(color.toULong()),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.inter_medium_500))
            )
        )

        Spacer(modifier = Modifier.size(10.dp))
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(imageUrl)
                .crossfade(true)
                .build(),
            contentDescription = "User image",
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.size(10.dp))

        // maxLines = 1 keeps a long name on one line so the row stays within its 48dp height.
        Text(
            text = iconText,
            maxLines = 1,
            style = TextStyle(
                color = Color(color.toULong()),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.inter_medium_500))
            )
        )

    }
}

@Composable
fun UserList(
    usersList: List<Member>,
    onClick: (item: String) -> Unit) {

    // The box is capped at 216dp. Taking off 8dp of padding on each side and 8dp of vertical
    // content padding inside the list leaves 184dp for rows, so about 3.8 rows of 48dp fit before
    // the list scrolls.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(0.dp, 216.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(
                width = 1.dp,
                color = Color(Color.Gray.value.toLong().toULong()),
                shape = RoundedCornerShape(16.dp)
            )
            .background(Color(Color.White.value.toLong().toULong()))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Each item's callback reports that member's username, or an empty string when it is
            // null, so the caller cannot tell a null name from an empty one.
            items(usersList) { user ->
                UserItem(
                    name = user.username ?: "",
                    imageUrl = user.imageUrl ?: "",
                    onClick = {
                        onClick(user.username ?: "")
                    }
                )
            }
        }
    }
}
