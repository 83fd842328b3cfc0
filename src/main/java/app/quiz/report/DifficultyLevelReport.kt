/*
 * Renders a per-difficulty breakdown of one quiz attempt as a Compose card. DifficultyLevelReport
 * looks up the attempt's data in either the live or the practice report held by the view model. It
 * asks availableLevels which of Easy, Medium and Hard have data, and keeps an index into that list
 * that the arrow buttons move. The level name at that index goes to formatMarks, formatTimeTaken
 * and getLevelStatRatio, which each switch on the same literal names to pick the matching attempt
 * data, and ReportStatRow draws each ratio as a labelled bar. The names must match exactly across
 * these functions, or the values fall back to "N/A", "-" or 0.
 */
package app.quiz.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.activity.roundedBorder
import com.galridex.reader.models.DifficultyLevelReportData
import com.galridex.reader.utility.TimeFormatter
import app.chat2.QuizReportViewModel
import resources.DrawableRes

/**
 * Shows one difficulty level at a time for the attempt whose id is selectedAttemptId, with arrows
 * to step through the levels that have data. It shows a score and time summary, then four ratio
 * bars, and renders an empty Column when the attempt has no level data.
 */
@Composable
fun DifficultyLevelReport(viewModel: QuizReportViewModel, selectedAttemptId: String) {

    // Keyed on selectedAttemptId, so picking another attempt resets the index to 0. Without the
    // key, an index of 2 left over from a three-level attempt would be out of range for an attempt
    // with one level.
    val currentLevelIndex = remember(selectedAttemptId) { mutableStateOf(0) }

    // collectAsState makes this composable recompose whenever the report flow emits a new value.
    val assessmentReportResponse by viewModel.assessmentReportFlow.collectAsState()

    // Read through .value rather than collected, so this function does not subscribe to mode
    // changes. The branch below uses whatever value the flow holds when recomposition happens for
    // other reasons.
    val isLiveMode = viewModel.liveModeFlow.value

    // Null when the chosen report section or its list is missing, or when no entry has a matching
    // attemptId; firstOrNull takes the first match if ids repeat.
    val difficultyLevelData = if (isLiveMode) {
        assessmentReportResponse.liveReport?.difficultyLevelReports?.firstOrNull { it.attemptId == selectedAttemptId }
    } else {
        assessmentReportResponse.practiceReport?.difficultyLevelReports?.firstOrNull { it.attemptId == selectedAttemptId }
    }

    // Null when there is no data. With only easy and hard data present this is ["Easy", "Hard"],
    // so index 1 shows Hard.
    val difficultyLevels = difficultyLevelData?.availableLevels()

    Column {

        // Nothing to show when the attempt has no difficulty level data
        if (difficultyLevels.isNullOrEmpty()) {
            // Past this point difficultyLevels is smart-cast to a non-empty list, so index 0 is
            // valid. difficultyLevelData is also known to be non-null, because the levels are
            // derived from it, which is why the !! uses below hold.
            return
        }

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Difficulty level report",
                style = TextStyle(
                    color = Color(0xFF49464A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Decrements only while above 0, which keeps the index at or above zero. The tint
            // turns grey at the first level to show the button has no effect there.
            IconButton(
                onClick = {
                    if (currentLevelIndex.value > 0) currentLevelIndex.value--
                }
            ) {
                Icon(
                    painter = painterResource(id = DrawableRes.ic_quiz_left_arrow),
                    contentDescription = "Previous",
                    tint = if (currentLevelIndex.value > 0) Color(0xFF793AC9) else Color(
                        0xFFDFDFDF
                    )
                )
            }

            // The level name at the current index is both the visible heading and the key passed
            // to every lookup below.
            Text(
                text = difficultyLevels[currentLevelIndex.value],
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(
                    start = 4.dp,
                    top = 0.dp,
                    end = 4.dp,
                    bottom = 0.dp
                )
            )

            // Increments only while below the last index. For three levels, pressing at index 2
            // does nothing, so indexing difficultyLevels never goes past its end.
            IconButton(
                onClick = {
                    if (currentLevelIndex.value < difficultyLevels.size - 1) currentLevelIndex.value++
                }
            ) {
                Icon(
                    painter = painterResource(id = DrawableRes.ic_quiz_right_arrow),
                    contentDescription = "Next",
                    tint = if (currentLevelIndex.value < difficultyLevels.size - 1) Color(
                        0xFF793AC9
                    ) else Color(0xFFDFDFDF)
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Card holding the score and time summary plus the four stat bars, with a 1 dp border and
        // an 8 dp rounded white background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .roundedBorder(1.dp, Color(0xFFF5EFF3))
                .background(Color.White, RoundedCornerShape(8.dp))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Score and time sit side by side with a thin vertical divider between them,
                // spaced evenly across the card width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "Score",
                            style = TextStyle(
                                color = Color(0xFF1D1B1E),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows marksObtained/totalMarks for the current level, or "N/A" when that
                        // level has no data.
                        Text(
                            text = formatMarks(
                                difficultyLevelData!!,
                                difficultyLevels[currentLevelIndex.value]
                            ),
                            style = TextStyle(
                                color = Color(0xFF393F41),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                    HorizontalDivider(
                        modifier = Modifier
                            .height(50.dp)
                            .width(1.dp),
                        color = Color.Gray
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "Time",
                            style = TextStyle(
                                color = Color(0xFF1D1B1E),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows the level's time through TimeFormatter, or "-" when that level has
                        // no data.
                        Text(
                            text = formatTimeTaken(
                                difficultyLevelData!!,
                                difficultyLevels[currentLevelIndex.value]
                            ),
                            style = TextStyle(
                                color = Color(0xFF393F41),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
                // The type strings "Correct", "Incorrect", "Skipped" and "Accuracy" must match the
                // branches in getLevelStatRatio exactly; any other string yields an empty bar.
                ReportStatRow(
                    label = "Correct answers",
                    ratio = getLevelStatRatio(
                        difficultyLevelData!!,
                        "Correct",
                        difficultyLevels[currentLevelIndex.value]
                    ),
                    color = CorrectColor
                )
                ReportStatRow(
                    label = "Incorrect answers",
                    ratio = getLevelStatRatio(
                        difficultyLevelData!!,
                        "Incorrect",
                        difficultyLevels[currentLevelIndex.value]
                    ),
                    color = IncorrectColor
                )
                ReportStatRow(
                    label = "Unanswered questions",
                    ratio = getLevelStatRatio(
                        difficultyLevelData!!,
                        "Skipped",
                        difficultyLevels[currentLevelIndex.value]
                    ),
                    color = UnansweredColor
                )
                // Accuracy is scaled from a percentage rather than divided by the question count,
                // so an accuracy of 75 fills the bar to 0.75.
                ReportStatRow(
                    label = "Accuracy",
                    ratio = getLevelStatRatio(
                        difficultyLevelData!!,
                        "Accuracy",
                        difficultyLevels[currentLevelIndex.value]
                    ),
                    color = AccuracyColor
                )
            }
        }
    }
}

// Composable for report stat rows: a label above a progress bar
@Composable
fun ReportStatRow(label: String, ratio: Float, color: Color) {
    Column {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = Color.Gray,
            fontSize = 14.sp
        )
        // The bar fills in proportion to ratio, where 0 is empty and 1 is full.
        // RoundedCornerShape(50) on both the clip and the background gives the bar pill-shaped
        // ends.
        LinearProgressIndicator(
            progress = ratio,
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.LightGray, RoundedCornerShape(50)),
            color = color,
            trackColor = ProgressTrackColor
        )
    }
}

// Difficulty levels that have attempt data
fun DifficultyLevelReportData.availableLevels(): List<String> {
    // listOfNotNull drops the null entries while keeping the fixed Easy, Medium, Hard order, so
    // index 0 is always the easiest level that has data.
    return listOfNotNull(
        if (easyQuestionAttemptData != null) "Easy" else null,
        if (mediumQuestionAttemptData != null) "Medium" else null,
        if (hardQuestionAttemptData != null) "Hard" else null
    )
}

/**
 * Returns a 0 to 1 fraction for one stat of one level by picking that level's attempt data and
 * dividing the count by totalQuestions. For example, 7 correct out of 10 gives 0.7. Missing level
 * data, an unknown level or type, or a totalQuestions of 0 all give 0f, which avoids the NaN or
 * Infinity that float division by zero would produce.
 */
fun getLevelStatRatio(
    quizDifficultyLevelData: DifficultyLevelReportData,
    type: String,
    selectedLevel: String
): Float {
    return when (selectedLevel) {
        "Easy" -> {
            quizDifficultyLevelData.easyQuestionAttemptData?.let {
                // The three level branches repeat the same type switch on different attempt data.
                // A change to one stat's formula has to be made in all three.
                when (type) {
                    "Correct" -> if (it.totalQuestions > 0) it.correctQuestions.toFloat() / it.totalQuestions else 0f
                    "Incorrect" -> if (it.totalQuestions > 0) it.inCorrectQuestions.toFloat() / it.totalQuestions else 0f
                    "Skipped" -> if (it.totalQuestions > 0) it.skippedQuestions.toFloat() / it.totalQuestions else 0f
                    "Accuracy" -> if (it.totalQuestions > 0) it.accuracy.toFloat() / 100 else 0f
                    else -> 0f
                }
            } ?: 0f
        }

        "Medium" -> {
            quizDifficultyLevelData.mediumQuestionAttemptData?.let {
                when (type) {
                    "Correct" -> if (it.totalQuestions > 0) it.correctQuestions.toFloat() / it.totalQuestions else 0f
                    "Incorrect" -> if (it.totalQuestions > 0) it.inCorrectQuestions.toFloat() / it.totalQuestions else 0f
                    "Skipped" -> if (it.totalQuestions > 0) it.skippedQuestions.toFloat() / it.totalQuestions else 0f
                    "Accuracy" -> if (it.totalQuestions > 0) it.accuracy.toFloat() / 100 else 0f
                    else -> 0f
                }
            } ?: 0f
        }

        "Hard" -> {
            quizDifficultyLevelData.hardQuestionAttemptData?.let {
                when (type) {
                    "Correct" -> if (it.totalQuestions > 0) it.correctQuestions.toFloat() / it.totalQuestions else 0f
                    "Incorrect" -> if (it.totalQuestions > 0) it.inCorrectQuestions.toFloat() / it.totalQuestions else 0f
                    "Skipped" -> if (it.totalQuestions > 0) it.skippedQuestions.toFloat() / it.totalQuestions else 0f
                    "Accuracy" -> if (it.totalQuestions > 0) it.accuracy.toFloat() / 100 else 0f
                    else -> 0f
                }
            } ?: 0f
        }

        else -> 0f
    }
}

/**
 * Builds a "marksObtained/totalMarks" label for the selected level, so 8 marks out of 10 gives
 * "8/10". It returns "N/A" when the level's data is missing or the name is not Easy, Medium or
 * Hard.
 */
fun formatMarks(
    quizDifficultyLevelData: DifficultyLevelReportData,
    selectedLevel: String
): String {
    return when (selectedLevel) {
        "Easy" -> {
            quizDifficultyLevelData.easyQuestionAttemptData?.let {
                // This return exits formatMarks itself, not just the let block, so the when's
                // value is used only when the data is null and the "N/A" fallback applies.
                return "${it.marksObtained}/${it.totalMarks}"
            } ?: "N/A"
        }

        "Medium" -> {
            quizDifficultyLevelData.mediumQuestionAttemptData?.let {
                return "${it.marksObtained}/${it.totalMarks}"
            } ?: "N/A"
        }

        "Hard" -> {
            quizDifficultyLevelData.hardQuestionAttemptData?.let {
                return "${it.marksObtained}/${it.totalMarks}"
            } ?: "N/A"
        }

        else -> "N/A"
    }
}

/**
 * Formats the selected level's timeTaken through TimeFormatter.formatDuration, returning "-" when
 * the level's data is missing or the name is unknown.
 */
fun formatTimeTaken(
    quizDifficultyLevelData: DifficultyLevelReportData,
    selectedLevel: String
): String {
    return when (selectedLevel) {
        "Easy" -> {
            quizDifficultyLevelData.easyQuestionAttemptData?.let {
                // timeTaken is multiplied by 1000 before formatting, so a stored 90 is passed on
                // as 90000.
                TimeFormatter.formatDuration(it.timeTaken * 1000)
            } ?: "-"
        }

        "Medium" -> {
            quizDifficultyLevelData.mediumQuestionAttemptData?.let {
                TimeFormatter.formatDuration(it.timeTaken * 1000)
            } ?: "-"
        }

        "Hard" -> {
            quizDifficultyLevelData.hardQuestionAttemptData?.let {
                TimeFormatter.formatDuration(it.timeTaken * 1000)
            } ?: "-"
        }

        else -> "-"
    }
}
