/*
 * Shows a leaderboard as a white rounded card: a header row with the title and a close icon,
 * followed by a pager of tiles drawn by PagerWithNavigation. The caller owns both currentPage and
 * the PagerState; whenever currentPage changes, the pager is animated to that page, while
 * navigation requests from the pager are passed back up through onNavigateToPage so the caller can
 * update currentPage and close the loop. Closing is likewise only reported upward through
 * onClosePress.
 */
package app.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R
import com.galridex.reader.fragments.LeaderBoardTileData
import com.galridex.reader.R as LeaderboardR

@Composable
fun LeaderBoardDialog(
    modifier: Modifier = Modifier,
    leaderBoardTileDataList: List<LeaderBoardTileData>,
    title: String,
    showTop50: Boolean,
    onClosePress:() -> Unit,
    currentPage: Int,
    pagerState:PagerState,
    onNavigateToPage: (Int) -> Unit
    ) {
    // Keyed on currentPage, so the scroll runs only when the page number changes; recomposing with
    // the same page does not re-run it, and a new value cancels any animation still in progress.
    LaunchedEffect(currentPage) {
        // animateScrollToPage is a suspend function, which is why it runs inside the effect's
        // coroutine rather than directly during composition.
        pagerState.animateScrollToPage(currentPage)
    }
    // Layout for the Leaderboard Dialog
    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .border(BorderStroke(1.dp, Color.White), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(color = Color.White) // Background color
            .padding(12.dp), // Padding for the content
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header Section
        Row(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Title Text
            Text(
                text = if (showTop50) {
                    "$title (Top 50)"
                } else {
                    // With showTop50 true the title gains a " (Top 50)" suffix, so "Weekly"
                    // becomes "Weekly (Top 50)"; the tile list itself is not trimmed here.
                    title
                },
                style = TextStyle(
                    color = Color(0xFF3C4852),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(
                        Font(R.font.poppins_semibold)
                    )
                )
            )

            // Pushes the close icon to the end of the row
            Spacer(modifier = Modifier.weight(1f))

            // Close Icon
            Image(
                painter = painterResource(LeaderboardR.drawable.leaderboard_close_icon),
                contentDescription = "Close icon",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // The dialog does not hide itself; the caller must react to onClosePress
                        // to remove it.
                        onClosePress.invoke()
                    }
            )
        }
        // Spacer between header and list
        Spacer(modifier = Modifier.size(12.dp))
        // Leaderboard Items
        PagerWithNavigation(modifier=Modifier.fillMaxWidth().wrapContentHeight(), leaderBoardTileDataList,currentPage,pagerState, onNavigateToPage)
    }
}
