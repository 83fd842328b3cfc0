/*
 * Draws a quiz leaderboard as a table that scrolls sideways, with a page selector below it.
 * quizReport reads the leaderboard response, the rows to show, the combined leaderboard and the
 * current page from the view model. It hands the rows to leaderboard, which draws a header, the
 * current user's pinned row and one leaderboardRow per user, each built from fixed-width tableCell
 * boxes. pagination draws previous, numbered and next controls. Every tap goes through the private
 * goTo helpers into onPageChange, which quizReport wires to viewModel.setCurrentPage, so the page
 * number is held only in the view model.
 */
package app.quiz.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat2.QuizReportViewModel
import com.galridex.reader.activity.QuizReportActivity
import com.galridex.reader.activity.roundedBorder
import com.galridex.reader.models.QuizLeaderboardData
import com.galridex.reader.utility.TimeFormatter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Passes the tapped page number on unchanged. Unlike the two helpers below, it makes no range
 * check, because each number it receives comes from the 1..pageCount loop in pagination.
 */
private fun goToPage(
    onPageChange: (Int) -> Unit,
    page: Int,
) {
    onPageChange(page)
}

/**
 * Pages are 1-based, so the last page is pageCount itself: on page 3 of 3 nothing is sent, and on
 * page 2 of 3 the callback gets 3.
 */
private fun goToNextPage(
    page: Int,
    pageCount: Int,
    onPageChange: (Int) -> Unit,
) {
    if (page < pageCount) {
        onPageChange(page + 1)
    }
}

/**
 * Stops at page 1, the first page; from page 2 the callback gets 1.
 */
private fun goToPreviousPage(
    page: Int,
    onPageChange: (Int) -> Unit,
) {
    if (page > 1) {
        onPageChange(page - 1)
    }
}

/**
 * When activity is null, the safe call in leaderboardRow gives userAvatar a null picture URL
 * instead of failing.
 */
@Composable
fun leaderboard(
    users: List<QuizLeaderboardData>,
    currentUserData: QuizLeaderboardData,
    activity: QuizReportActivity?,
) {
    Column(
        // the table is wider than the screen and sits in the report's list: it scrolls sideways
        modifier = Modifier.horizontalScroll(rememberScrollState()),
    ) {
        // These header widths must match leaderboardRow column by column. The Name column there is
        // not a tableCell but an avatar, an 8.dp spacer and 100.dp of text.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tableCell(text = "Rank", width = 60.dp)
            tableCell(text = "Name", width = 126.dp, highlighted = true)
            tableCell(text = "Marks", width = 60.dp)
            tableCell(text = "Correct", width = 80.dp)
            tableCell(text = "Incorrect", width = 80.dp)
            tableCell(text = "Unanswered", width = 110.dp)
            tableCell(text = "Time Taken", width = 100.dp)
        }
        Divider(color = Color.LightGray, thickness = 1.dp)
        // The current user's row is drawn before the users list and kept apart from it, on the
        // same tint that leaderboardRow applies when isCurrentUserRow is true.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFF9ECFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            leaderboardRow(data = currentUserData, isCurrentUserRow = true, activity)
        }
        // Every user row is followed by a divider, the last one included.
        users.forEach { user ->
            leaderboardRow(data = user, isCurrentUserRow = false, activity)
            Divider(color = Color.LightGray, thickness = 1.dp)
        }
    }
}

/**
 * Each cell has a fixed width with 8.dp of padding on every side. The highlighted flag only
 * switches the text from centred to start-aligned, which the Name header uses.
 */
@Composable
fun tableCell(
    text: String,
    width: androidx.compose.ui.unit.Dp,
    highlighted: Boolean = false,
) {
    Box(
        modifier = Modifier.width(width).padding(8.dp),
        contentAlignment = if (highlighted) Alignment.TopStart else Alignment.Center,
    ) {
        Text(
            text = text,
            textAlign = if (highlighted) TextAlign.Start else TextAlign.Center,
        )
    }
}

@Composable
fun leaderboardRow(
    data: QuizLeaderboardData,
    isCurrentUserRow: Boolean = false,
    activity: QuizReportActivity?,
) {
    // The background comes before the padding, so the tint and rounded corners reach the row's
    // edge and the 16.dp sits inside them.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    color = if (isCurrentUserRow) Color(0xFFF9ECFF) else Color.Transparent,
                    RoundedCornerShape(8.dp),
                ).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        tableCell(
            text = data.rank.toString(),
            width = 60.dp,
        )
        Row {
            userAvatar(
                profilePic = activity?.getProfilePicUrl(data.userId),
                fname = data.fname,
                isAverage = true,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The fixed 100.dp width keeps the following columns aligned whatever the length of
            // the name.
            androidx.compose.material.Text(
                "${data.fname}",
                modifier = Modifier.width(100.dp),
            )
        }
        tableCell(
            text = data.marksObtained.toString(),
            width = 60.dp,
        )
        tableCell(
            text = data.correctQuestions.toString(),
            width = 80.dp,
        )
        tableCell(
            text = "${data.incorrectQuestions}",
            width = 80.dp,
        )
        tableCell(
            text = "${data.skippedQuestions}",
            width = 110.dp,
        )
        // Time is the only column shown through TimeFormatter.formatDuration rather than as a raw
        // number.
        tableCell(
            text = TimeFormatter.formatDuration(data.totalTime),
            width = 100.dp,
        )
    }
}

@Composable
fun quizReport(
    viewModel: QuizReportViewModel,
    activity: QuizReportActivity?,
) {
    // Each collectAsState makes this composable recompose when its flow emits. leaderboardFlow
    // supplies only the total and the null check below, while the rows come from topperFlow and
    // the pinned row from combinedLeaderboardFlow.
    val leaderboardResponse by viewModel.leaderboardFlow.collectAsState()
    val topperRow by viewModel.topperFlow.collectAsState()
    val combinedLeaderboard by viewModel.combinedLeaderboardFlow.collectAsState()

    // A missing total counts as 0, which gives 0 pages and hides the pagination bar.
    val total = leaderboardResponse.total ?: 0
    val pageSize = 5
    // A last page that is not full counts too: a total of 12 with a page size of 5 gives 3 pages.
    val pageCount = (total + pageSize - 1) / pageSize
    // currentPage is read through a State delegate, so a change to it in the view model recomposes
    // this screen with the new page.
    val page by viewModel.currentPage
    // Nothing is drawn until the response carries data. The flows above are still collected, so a
    // later emission that has data recomposes and draws the screen.
    leaderboardResponse.data ?: return
    Column(
        modifier =
            Modifier
                .fillMaxHeight(),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Leaderboard",
                style =
                    TextStyle(
                        color = Color(0xFF49464A),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Box(
            modifier =
                Modifier
                    .roundedBorder(1.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
        ) {
            // Index 0 of combinedLeaderboard is taken as the current user's row, so that list must
            // hold at least one entry whenever data is present.
            leaderboard(
                topperRow,
                combinedLeaderboard[0],
                activity,
            )
        }
        // The literal 5 equals pageSize, so the bar shows only when there is more than one page: a
        // total of 5 gives 1 page and no bar, while a total of 6 gives 2 pages and the bar.
        if (total > 5) {
            pagination(page = page, pageCount = pageCount, onPageChange = { newPage -> viewModel.setCurrentPage(newPage) })
        }
    }
}

@Composable
fun pagination(
    page: Int,
    pageCount: Int,
    onPageChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // On page 1 the arrow turns grey and its click is disabled, matching the guard in
        // goToPreviousPage.
        Text(
            text = "<",
            color = if (page > 1) Color(0xFF6200EE) else Color.Gray,
            modifier =
                Modifier.clickable(enabled = page > 1) {
                    goToPreviousPage(page, onPageChange)
                }.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
            style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )

        Spacer(modifier = Modifier.width(8.dp))

        // Every page number from 1 to pageCount is drawn in a single row with no truncation; when
        // pageCount is 0 the loop draws none.
        for (i in 1..pageCount) {
            // Modifier order matters here. The 4.dp padding comes before clickable, so it is a gap
            // outside the tap area, while the background and the 8.dp by 12.dp padding after it
            // lie inside the tap area.
            Text(
                text = i.toString(),
                color = if (i == page) Color(0xFF6200EE) else Color.Black,
                modifier =
                    Modifier.padding(horizontal = 4.dp).clickable {
                        goToPage(onPageChange, i)
                    }.background(
                        if (i == page) Color(0xFFF5F5FF) else Color.Transparent,
                        RoundedCornerShape(4.dp),
                    ).padding(horizontal = 8.dp, vertical = 12.dp),
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // Mirrors the previous arrow: it is coloured and clickable only while page is below
        // pageCount.
        Text(
            text = ">",
            color = if (page < pageCount) Color(0xFF6200EE) else Color.Gray,
            modifier =
                Modifier.clickable(enabled = page < pageCount) {
                    goToNextPage(page, pageCount, onPageChange)
                }.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
            style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
    }
}
