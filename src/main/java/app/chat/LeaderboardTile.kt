/*
 * Renders one leaderboard row from a LeaderBoardTileData. The rank picks the background tint, the
 * border colour and a medal icon. The row then shows a rank marker, an avatar, and the user's name
 * with their test duration. The avatar is a remote image loaded through Coil, or an initial letter
 * on a coloured square when there is no icon URL. isMyRankCard switches the name and duration from
 * a stacked column to a single line with the duration pushed to the right.
 */
package app.chat

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import com.galridex.reader.fragments.LeaderBoardTileData

/**
 * Serves as the AsyncImage error callback and only writes the failed painter state to the Android
 * log under the CoilImage tag, so nothing about the failure reaches the UI.
 */
private fun logImageError(it: AsyncImagePainter.State.Error) {
    Log.e("CoilImage", "Error loading image: $it")
}

/**
 * Everything shown comes from leaderBoardTileData; isMyRankCard changes only how the name and
 * duration are laid out.
 */
@Composable
fun LeaderboardTile(
    modifier: Modifier = Modifier,
    leaderBoardTileData: LeaderBoardTileData,
    isMyRankCard: Boolean = false
) {
    // Sets the tint for the whole tile background, which is applied at 10% alpha, so any rank
    // above 3 gets a faint version of the else colour.
    val rankColor = when (leaderBoardTileData.rank) {
        1 -> Color(0xFFFEAA3A)
        2 -> Color(0xFFF0F4F7)
        3 -> Color(0xFFD3975F)
        else -> Color(0xFFFFFFFF)
    }

    // Differs from rankColor only in the fallback: ranks above 3 get the same border colour as
    // rank 2.
    val borderColor = when (leaderBoardTileData.rank) {
        1 -> Color(0xFFFEAA3A)
        2 -> Color(0xFFF0F4F7)
        3 -> Color(0xFFD3975F)
        else -> Color(0xFFF0F4F7)
    }

    // Only ranks 1 to 3 display this icon; ranks above 3 take the text branch below, so the else
    // value never shows for them.
    val rankIcon = when (leaderBoardTileData.rank) {
        1 -> resources.DrawableRes.leaderboard_1st_position_icon
        2 -> resources.DrawableRes.leaderboard_2nd_position_icon
        3 -> resources.DrawableRes.leaderboard_3rd_position_icon
        else -> resources.DrawableRes.leaderboard_2nd_position_icon
    }

    // Clipping comes before the border and background so both follow the 5 dp rounded shape, and
    // padding comes last so it insets the content, not the outline. The border is opaque for rank
    // 2 and for ranks above 3, but faded to 10% alpha for ranks 1 and 3. For example, rank 3 draws
    // its colour at alpha 0.1, while rank 7 draws the rank-2 colour at full strength.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clip(RoundedCornerShape(5.dp))
            .border(
                BorderStroke(
                    1.dp,
                    if (leaderBoardTileData.rank == 2 || leaderBoardTileData.rank > 3)
                        borderColor
                    else borderColor.copy(alpha = 0.1f)
                ),
                shape = RoundedCornerShape(5.dp)
            )
            .background(rankColor.copy(alpha = 0.1f))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ranks above 3 print the number as text, so rank 12 shows "12", followed by a 20 dp gap.
        // Ranks 1 to 3 instead show a 16 by 24 dp medal followed by a 16 dp gap.
        if (leaderBoardTileData.rank > 3) {
            Text(
                text = leaderBoardTileData.rank.toString(),
                style = TextStyle(
                    color = Color(0xFF9AAFBF),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(resources.FontRes.manrope_regular)),
                )
            )
            Spacer(modifier = Modifier.size(20.dp))
        } else {
            Image(
                painter = painterResource(rankIcon),
                contentDescription = "Rank icon",
                modifier = Modifier.size(width = 16.dp, height = 24.dp)
            )
            Spacer(modifier = Modifier.size(16.dp))
        }

        // A null or empty userIcon skips the image load and draws a 24 dp rounded square holding
        // the user's initial instead.
        if (leaderBoardTileData.userIcon.isNullOrEmpty()) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF2060FD))
                    .border(BorderStroke(1.dp, Color(0xFF2060FD)), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Takes the first character of the name and uppercases it, so "tester" gives "T";
                // a null or empty name leaves the square blank.
                val userName = leaderBoardTileData.userName?.let {
                    if (it.isNotEmpty()) it.first().toString().uppercase() else ""
                } ?: ""
                Text(
                    text = userName,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(resources.FontRes.inter_regular_400)),
                        color = Color(0xFFFFFFFF),
                    )
                )
            }
        } else {

            // Loads userIcon through Coil, showing the profile drawable as a placeholder while it
            // loads; failures are only logged. FillHeight scales the image to the 24 dp height,
            // and the rounded clip trims any width beyond the square.
            AsyncImage(
                model = leaderBoardTileData.userIcon,
                contentDescription = "User image",
                contentScale = ContentScale.FillHeight,
                onError = { logImageError(it) },
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(
                        BorderStroke(1.dp, Color(0xFFFFFFFF)),
                        shape = RoundedCornerShape(8.dp)
                    ),
                placeholder = painterResource(resources.DrawableRes.ic_profile_new)

            )

        }

        // Sets the same gap between the avatar and the text block in both layouts.
        Spacer(modifier = Modifier.size(16.dp))
        if (isMyRankCard) {
            // In the own-rank layout, name and duration share one line. This row fills the
            // remaining width so the weighted spacer has room to push the duration to the end.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .wrapContentHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = leaderBoardTileData.userName,
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(resources.FontRes.manrope_semibold)),
                        fontWeight = FontWeight(600),
                        color = Color(0xFF3C4852),
                        lineHeight = 20.sp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // Takes whatever width is left after the name and duration are measured, which
                // places the duration at the row's end.
                Spacer(Modifier.weight(1f))
                Text(
                    text = leaderBoardTileData.durationOfTest,
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(resources.FontRes.manrope_regular)),
                        fontWeight = FontWeight(600),
                        color = Color(0xFF878C90),
                        lineHeight = 20.sp,
                    ),
                    maxLines = 1,
                )
            }
        } else {
            // In the default layout, the name sits above the duration, left-aligned with a 2 dp
            // gap. The column wraps its height so the outer row centres it vertically against the
            // avatar.
            Column(
                modifier = Modifier.wrapContentHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = leaderBoardTileData.userName,
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(resources.FontRes.manrope_semibold)),
                        fontWeight = FontWeight(600),
                        color = Color(0xFF3C4852),
                        lineHeight = 20.sp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(Modifier.size(2.dp))
                // The duration uses the regular font with the same 600 weight and a lighter colour
                // than the name, and has no ellipsis overflow set.
                Text(
                    text = leaderBoardTileData.durationOfTest,
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(resources.FontRes.manrope_regular)),
                        fontWeight = FontWeight(600),
                        color = Color(0xFF878C90),
                        lineHeight = 20.sp,
                    ),
                    maxLines = 1,
                )
            }
        }

    }
}
