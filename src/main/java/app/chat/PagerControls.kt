/*
 * Shows a leaderboard as pages of six tiles, with previous and next arrows and numbered page boxes
 * under the pages. PagerWithNavigation splits the items into chunks of six, and lays out each
 * chunk as two columns of up to three tiles. Swiping is turned off on the pager, so the page
 * changes only when the controls call onNavigateToPage with a target index. The arrows and page
 * boxes appear only when there is more than one page. PagerControls draws the two arrow icons from
 * one chevron drawable and is reached through one lazily created shared instance.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.fragments.LeaderBoardTileData
import com.galridex.reader.R

/**
 * The arrows read the currentPage parameter, but the numbered boxes read pagerState.currentPage
 * for both the highlight and the window, so both values need to show the same page for the
 * controls to agree.
 */
@Composable
fun PagerWithNavigation(
    modifier: Modifier = Modifier,
    items: List<LeaderBoardTileData>,
    currentPage: Int,
    pagerState: PagerState,
    onNavigateToPage: (Int) -> Unit
) {

    Column(
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Each page reads paginatedList[page], so the pager state's page count must not be more
        // than the number of six-item chunks. For example, 13 items give 3 chunks, so the valid
        // pages are 0 to 2. With userScrollEnabled false, only the navigation callbacks change the
        // page, and beyondViewportPageCount keeps up to three pages on each side composed ahead of
        // time.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .weight(0.85f),
            pageSize = PageSize.Fill, // Make pages fill the available space,
            beyondViewportPageCount = 3,
            verticalAlignment = Alignment.Top,
            userScrollEnabled = false

        ) { page ->
            val numColumns = 6

            // The first three items of a chunk go in the left column and the rest go in the right
            // column.
            val col1Size = 3

            // Split the items into pages of six
            val paginatedList = items.chunked(numColumns)

            // Leaderboard items for a specific page
            val data = paginatedList[page]

            // Leaderboard Grid for this page
            Row(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One index is shared across both columns. The first loop stops at min(3,
                // data.size), and the second loop carries on from there. With 5 items, the left
                // column gets items 0 to 2 and the right column gets items 3 and 4. With 2 items,
                // both go on the left.
                run {
                    var index = 0
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        while (index < col1Size && index < data.size) {
                            if (data.size <= 3)
                                LeaderboardTile(
                                    leaderBoardTileData = data[index]
                                )
                            else
                                LeaderboardTile(leaderBoardTileData = data[index])

                            index++
                        }
                    }

                    // The right column is emitted only when the chunk has more than three items.
                    // Without it, the single weighted left column takes the whole row width.
                    if (index < data.size) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            while (index < data.size) {
                                LeaderboardTile(
                                    leaderBoardTileData = data[index],
                                    modifier = Modifier
                                        .wrapContentWidth()
                                        .fillMaxHeight(),
                                )
                                index++
                            }
                        }
                    }
                }

            }
        }
        // More than six items means at least two pages. For example, 7 items split into chunks of
        // 6 and 1.
        if (items.size > 6) {
            Spacer(modifier = Modifier.size(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(.15f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

                IconButton(
                    onClick = remember(onNavigateToPage, currentPage) {
                        {
                            // This button is disabled on page 0, so it never requests page -1.
                            onNavigateToPage(currentPage - 1)
                        }
                    },
                    modifier = Modifier.size(16.dp),
                    enabled = currentPage > 0
                ) {
                    PagerControls.instance.previousPageIcon()
                }


                Spacer(modifier = Modifier.size(8.dp))

                // Page indicator
                val range = 2
                // The window covers the current page plus or minus two, so it shows at most five
                // boxes. Near the start, the end moves right by the overflow. With current page 0,
                // start is -2 and end becomes 4, so pages 0 to 4 are shown. Near the end there is
                // no shift: with ten pages and current page 9, only pages 7 to 9 are shown.
                val start = (pagerState.currentPage - range)
                var end = pagerState.currentPage + range
                if (start < 0) { // Ensure no negative page numbers
                    // If there are not enough pages to keep the current page centered, adjust the range
                    end += Math.abs(start)

                }
                for (page in start..end) {
                    // This check drops indices below zero and at or past the pager's page count.
                    // For example, with 3 pages and current page 0, only pages 0 to 2 survive out
                    // of -2 to 4.
                    if (page >= 0 && page < pagerState.pageCount) {
                        // The current page is drawn black with white text, and the others are
                        // drawn the other way round. Each box's click handler is remembered per
                        // page, so it sends that box's own index.
                        val boxModifier = Modifier
                            .size(28.dp)
                            .background(
                                if (page == pagerState.currentPage) Color.Black
                                else Color.White,
                                RoundedCornerShape(2.dp)
                            )
                            .clickable(onClick = remember(onNavigateToPage, page) {
                                { onNavigateToPage(page) }
                            })

                        Box(
                            modifier = boxModifier,
                            contentAlignment = Alignment.Center
                        ) {

                            // The pages are counted from zero, so the label adds one. For example,
                            // page 0 shows as "1".
                            Text(
                                text = (page + 1).toString(),
                                style = TextStyle(
                                    fontSize = 10.sp,
                                    color = if (page == pagerState.currentPage) Color.White
                                    else Color.Black,
                                    fontWeight = FontWeight(400),
                                    lineHeight = 16.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.manrope_regular)
                                    ),
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.size(8.dp))

                // The last page index is worked out the same way the pages are chunked. For
                // example, 13 items give 3 chunks, so this button is disabled on page 2.
                IconButton(
                    onClick = remember(onNavigateToPage, currentPage) {
                        {
                            onNavigateToPage(currentPage + 1)
                        }
                    },
                    modifier = Modifier.size(16.dp),
                    enabled = currentPage < items.chunked(6).size - 1
                ) {
                    PagerControls.instance.nextPageIcon()
                }
            }
        }
    }
}


/**
 * Both icons use the same chevron drawable at 28 dp with an empty content description. The next
 * icon is the same image turned 180 degrees.
 */
class PagerControls {

    @Composable
    fun previousPageIcon() {
        IconAndText(
            imagePainter = painterResource(id = R.drawable.round_chevron),
            contentDescription = "",
            modifier = Modifier
                .size(28.dp)
                .rotate(0f)
        )
    }

    @Composable
    fun nextPageIcon() {
        IconAndText(
            imagePainter = painterResource(id = R.drawable.round_chevron),
            contentDescription = "",
            modifier = Modifier
                .size(28.dp)
                .rotate(180f)
        )
    }

    companion object {
        private var pageNavigationIconScifi: PagerControls? = null

        val instance: PagerControls
            /**
             * The synchronized getter creates the instance on first access and returns that same
             * object every time after. PagerControls holds no state of its own.
             */
            @Synchronized get() {
                if (pageNavigationIconScifi == null) {
                    pageNavigationIconScifi = PagerControls()
                }
                return pageNavigationIconScifi as PagerControls
            }

    }
}
