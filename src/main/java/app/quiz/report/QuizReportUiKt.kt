/*
 * Renders the quiz report's performance comparison with Jetpack Compose. QuizReportScreen reads
 * the combined leaderboard and template type from the view model and builds a card from the first
 * two entries, plus a third when one exists. Each card shows a title, an avatar and three labelled
 * values (score, percentile or percentage, time), followed by four equal-width progress bars. The
 * avatar loads a profile picture with Coil and falls back to the first letter of the name or a
 * drawable placeholder. The small OrZero helpers turn negative or NaN bar fractions into 0 before
 * the bars draw them.
 */
package app.quiz.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chat2.QuizReportViewModel

import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest

import com.galridex.reader.activity.QuizReportActivity
import com.galridex.reader.activity.roundedBorder
import com.galridex.reader.models.QuizLeaderboardData
import com.galridex.reader.utility.TimeFormatter

import resources.DrawableRes

/**
 * Shows a fixed 50dp cropped drawable, the same size userAvatar uses when isAverage is false, so
 * switching between the two branches keeps the layout the same.
 */
@Composable
fun avatarPlaceholder() {
    Image(
        painter = painterResource(id = DrawableRes.avatar),
        contentDescription = "Placeholder Image",
        modifier = Modifier
            .size(50.dp),
        contentScale = ContentScale.Crop
    )
}

private fun accuracyOrZero(value: Float): Float {
    // Negative values and NaN fail the `> 0f` test and become 0. Values above 1 pass through
    // unchanged.
    val v = value.takeIf { it > 0f } ?: 0f
    return v
}

/**
 * Works the same way as accuracyOrZero: 0 divided by 0 gives NaN, which returns 0, and 3 divided
 * by 4 returns 0.75.
 */
private fun correctOrZero(value: Float): Float {
    val v = value.takeIf { it > 0f } ?: 0f
    return v
}

private fun incorrectOrZero(value: Float): Float {
    val v = value.takeIf { it > 0f } ?: 0f
    return v
}

private fun skippedOrZero(value: Float): Float {
    val v = value.takeIf { it > 0f } ?: 0f
    return v
}

fun successColor() = Color(0xFFA9EACB)
fun warningColor() = Color(0xFFFFA693)
fun alertColor() = Color(0xFFAEA4ED)
fun neutralColor() = Color(0xFFEDEEA6)
/**
 * Fills the unfilled part of all four bars in questionStats.
 */
fun trackColor() = Color(0xFFF7F9FA)

@Composable
fun labeledValue(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            fontSize = 12.sp,
            color = Color.Gray
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = value,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun questionStats(
    correct: Float,
    incorrect: Float,
    skipped: Float,
    accuracy: Float
) {
    Column {
        // Labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The label row and the bar row both give each child weight 1f, so every label sits
            // above its own quarter-width bar.
            Text("Correct", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.weight(1f))
            Text("Incorrect", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.weight(1f))
            Text("Skipped", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.weight(1f))
            Text("Accuracy", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(4.dp))

        // Progress bars
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
        ) {
            // Each count is shown as its share of all questions; an empty quiz gives NaN, which
            // the helpers turn into 0.
            val total = correct + incorrect + skipped
            // For example, correct 6, incorrect 3 and skipped 1 give a total of 10, so the bars
            // fill to 0.6, 0.3 and 0.1; the bars share no scale beyond that total.
            LinearProgressIndicator(
                progress = { correctOrZero(correct / total) },
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp)
                    .padding(end = 4.dp),
                color = Color(0xFFA3E4D7),
                trackColor = trackColor()
            )
            LinearProgressIndicator(
                progress = { incorrectOrZero(incorrect / total) },
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp)
                    .padding(end = 4.dp),
                color = Color(0xFFF5B7B1),
                trackColor = trackColor()
            )
            LinearProgressIndicator(
                progress = { skippedOrZero(skipped / total) },
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp)
                    .padding(end = 4.dp),
                color = Color(0xFFF9E79F),
                trackColor = trackColor()
            )
            // Accuracy arrives on a 0–100 scale, so 75 becomes 0.75; a value above 100 passes the
            // helper unchanged and gives a fraction above 1.
            LinearProgressIndicator(
                progress = { accuracyOrZero(accuracy / 100) },
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp),
                color = Color(0xFFD2B4DE),
                trackColor = trackColor()
            )
        }
    }
}

@Composable
fun performanceCard(
    performanceData: QuizLeaderboardData,
    profilePic: String? = null,
    isAverage: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .roundedBorder(1.dp, Color(0xFFF5EFF3))
            .background(Color.White, RoundedCornerShape(8.dp))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = performanceData.type.toString(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // performanceCard always passes false here, whatever its own isAverage is, so the
                // avatar takes the 50dp square form.
                userAvatar(
                    profilePic = profilePic,
                    fname = performanceData.fname,
                    isAverage = false,
                    templateType = performanceData.type.toString()
                )
                Spacer(Modifier.width(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    labeledValue("Score", performanceData.marksObtained.toString())
                    Divider(
                        modifier = Modifier
                            .height(20.dp)
                            .width(1.dp),
                        color = Color.Gray
                    )
                    // The label depends only on the screen's template type, while the value rule
                    // below depends on the entry's own type.
                    labeledValue(
                        if (isAverage) "Percentage" else "Percentile",
                        // An average row without a percentile shows N/A
                        if (performanceData.percentile == 0.0) {
                            // This branch runs only when the percentile is exactly 0.0, and the
                            // `!!` needs a non-null type there. A non-Avg entry with 0.0 shows
                            // "0.0".
                            if (performanceData.type!!.equals("Avg", ignoreCase = true)) {
                                "N/A"
                            } else {
                                performanceData.percentile.toString()
                            }
                        } else {
                            performanceData.percentile.toString()
                        }
                    )
                    Divider(
                        modifier = Modifier
                            .height(20.dp)
                            .width(1.dp),
                        color = Color.Gray
                    )
                    // A total time of 0 is shown as "-", and any other value goes through
                    // TimeFormatter.formatDuration.
                    labeledValue(
                        "Time",
                        if (performanceData.totalTime != 0L) TimeFormatter.formatDuration(performanceData.totalTime) else "-"
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Missing counts become 0. When all three counts are missing, the total is 0, every
            // share is NaN, and the three count bars draw empty.
            questionStats(
                correct = performanceData.correctQuestions?.toFloat() ?: 0f,
                incorrect = performanceData.incorrectQuestions?.toFloat() ?: 0f,
                skipped = performanceData.skippedQuestions?.toFloat() ?: 0f,
                accuracy = performanceData.accuracy?.toFloat() ?: 0f
            )
        }
    }
}

@Composable
fun QuizReportScreen(
    viewModel: QuizReportViewModel,
    activity: QuizReportActivity?
) {
    // This runs during composition; the view model adds the topper row only once.
    viewModel.addTopperRow()
    // collectAsState recomposes this screen whenever the view model emits a new leaderboard or
    // template type.
    val leaderboardFlow by viewModel.combinedLeaderboardFlow.collectAsState()
    val templateTypeFlow = viewModel.templateTypeFlow.collectAsState().value
    // A null or empty template type labels the middle value of every card "Percentage" rather than
    // "Percentile".
    val isAverage = templateTypeFlow.isNullOrEmpty()
    val currentLeaderboardList = leaderboardFlow
    // Sorting is requested on every composition, after the list above has already been read from
    // the collected state.
    viewModel.sortCombinedLeaderboard()
    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Text(
            text = "Performance comparison",
            style = TextStyle(
                color = Color(0xFF49464A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The first two cards index the list directly, so the list needs at least two entries.
        performanceCard(
            performanceData = currentLeaderboardList[0],
            isAverage = isAverage,
            profilePic =  activity?.getProfilePicUrl(currentLeaderboardList[0].userId)
        )
        Spacer(modifier = Modifier.height(4.dp))

        performanceCard(
            performanceData = currentLeaderboardList[1],
            isAverage = isAverage,
            profilePic =  activity?.getProfilePicUrl(currentLeaderboardList[1].userId)

        )
        Spacer(modifier = Modifier.height(4.dp))

        // A third card appears only when a third entry exists.
        if (currentLeaderboardList.size > 2) {
            performanceCard(
                performanceData = currentLeaderboardList[2],
                isAverage = isAverage,
            profilePic =  activity?.getProfilePicUrl(currentLeaderboardList[2].userId)
            )
        }
    }
}

@Composable
fun userAvatar(
    profilePic: String?,
    fname: String?,
    isAverage: Boolean = false,
    templateType: String? = "avg"
) {
    // The average row gets the generic placeholder instead of a user picture
    if (templateType.equals("Avg", ignoreCase = false) && !isAverage) {
        // The match is case-sensitive, so only "Avg" takes this branch; the default "avg" goes on
        // to the Coil path.
        avatarPlaceholder()
    } else {
        val context = LocalContext.current
        // The request shows the avatar drawable while loading and crossfades to the loaded
        // picture; a null or blank profilePic still builds a request.
        val painter = rememberAsyncImagePainter(
            ImageRequest.Builder(context)
                .data(profilePic)
                .placeholder(DrawableRes.avatar)
                .crossfade(true)
                .build()
        )
        // Reading the painter state during composition lets the branch below move to the initial
        // fallback once loading ends in Error.
        val state = painter.state

            // Without a usable picture, show the first letter of the name
            if (profilePic.isNullOrBlank() || state is AsyncImagePainter.State.Error) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(if (isAverage) 18.dp else 50.dp)
                        .clip(if (isAverage) CircleShape else RectangleShape)
                        .background(Color.Gray)
                ) {
                    // For example, a name starting with "e" shows "E". The non-empty check means
                    // firstOrNull cannot return null here.
                    if (!fname.isNullOrEmpty()) {
                        val firstChar = fname.firstOrNull()!!.uppercaseChar()
                        Text(
                            text = firstChar.toString(),
                            fontSize = (if (isAverage) 10 else 20).sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // With no name to use, the box shows the painter itself, which shows the
                        // avatar placeholder drawable or nothing, depending on the load state.
                        Image(
                            painter = painter,
                            contentDescription = "User Avatar",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(if (isAverage) 18.dp else 50.dp)
                                .clip(if (isAverage) CircleShape else RectangleShape)
                                .background(Color.Gray)
                        )
                    }
                }
            } else {
                // Reached when there is a non-blank URL and loading has not failed, including
                // while it is still loading. This branch uses a white background rather than gray.
                Image(
                    painter = painter,
                    contentDescription = "User Avatar",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(if (isAverage) 18.dp else 50.dp)
                        .clip(if (isAverage) CircleShape else RectangleShape)
                        .background(Color.White)
                )
            }
    }
}
