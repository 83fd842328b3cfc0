/*
 * Builds a topic-by-topic quiz report for one attempt: a title with a two-option filter, arrow
 * buttons that step through topic names, and a bar chart of four values with a legend.
 * QuizReportScreen collects the view model's report flow and keeps the goal reports whose attempt
 * id matches. It takes topic names from those reports in order and asks selectReportValues for the
 * current topic's four numbers. BarGraph scales those numbers against an axis maximum taken from
 * the largest one. Values, colors and labels are matched by index, so getMarksValues,
 * getScoreValues, the color list and both label lists must keep the same order.
 */
package app.quiz.report

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galridex.reader.R
import com.galridex.reader.activity.roundedBorder
import com.galridex.reader.models.AssessmentReportResponse
import com.galridex.reader.models.GoalLevelReport

import kotlin.math.ceil

import app.chat2.QuizReportViewModel

@Composable
fun QuizReportScreen(viewModel: QuizReportViewModel, selectedAttemptId: String) {
    // Define state variables
    var selectedFilter by remember { mutableStateOf("Score wise") }
    // Keyed on selectedAttemptId, so choosing another attempt resets to the first topic;
    // selectedFilter has no key and keeps its choice across attempts.
    var currentTopicIndex by remember(selectedAttemptId) { mutableStateOf(0) }

    val listData by viewModel.assessmentReportFlow.collectAsState()
    // Recomputed on every recomposition from the latest collected response; yields an empty list
    // when the practice report or its goal list is null.
    val attemptReports = getAttemptGoalReports(listData, selectedAttemptId)
    val topics = getGoalNames(attemptReports)

    // UI
    Column(modifier = Modifier) {
        // Filter Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Topic wise report",
                style = TextStyle(color = Color(0xFF49464A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            FilterDropdown(listOf("Score wise", "Question wise"), selectedFilter) { selectedFilter = it }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Topic Navigation
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigate to the previous topic
            IconButton(onClick = {
                if (currentTopicIndex > 0) {
                    currentTopicIndex--
                }
            }) {
                Icon(
                    painterResource(R.drawable.ic_quiz_left_arrow),
                    "Previous",
                    tint = Color(if (currentTopicIndex > 0) 0xFF793AC9 else 0xFFDFDFDF)
                )
            }
            Text(
                topics.getOrElse(currentTopicIndex) { "" },
                modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
            // Navigate to the next topic
            IconButton(onClick = {
                if (currentTopicIndex < topics.size - 1) {
                    currentTopicIndex++
                }
            }) {
                Icon(
                    painterResource(R.drawable.ic_quiz_right_arrow),
                    "Next",
                    tint = Color(if (currentTopicIndex < topics.size - 1) 0xFF793AC9 else 0xFFDFDFDF)
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Bar Chart
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .roundedBorder(1.dp, Color(0xFFF5EFF3))
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp)
        ) {
            BarGraph(
                values = selectReportValues(
                    goalLevelReports = attemptReports,
                    topic = topics.getOrElse(currentTopicIndex) { "" },
                    selectedFilter = selectedFilter
                ),
                colors = listOf(TotalBarColor, CorrectBarColor, IncorrectBarColor, UnansweredBarColor),
                labels = if (selectedFilter == "Score wise") listOf(
                "Your score",
                "Positive marks",
                "Negative marks",
                "Unanswered marks"
                )
                else listOf(
                "Total Question",
                "Correct answers",
                "Incorrect answers",
                "Unanswered questions"
                )
            )
        }
    }
}
/**
 * Uses the first report whose goalName equals the topic, so later reports with a duplicate name
 * are never shown. "Score wise" selects marks through getMarksValues and any other filter selects
 * question counts through getScoreValues. When no report matches, it returns four zeros so
 * BarGraph still gets one value per color.
 */
fun selectReportValues(goalLevelReports: List<GoalLevelReport>, topic: String, selectedFilter: String): List<Float> {
    val report = goalLevelReports.find { it.goalName == topic }
    return report?.let {
        if (selectedFilter == "Score wise") {
            getMarksValues(it)
        } else {
            getScoreValues(it)
        }
    } ?: listOf(0f, 0f, 0f, 0f)
}

@Composable
fun BarGraph(values: List<Float>, colors: List<Color>, labels: List<String>) {

    val stepCount = 5
    val canvasHeight = 150.dp
    // Adds half the largest value as headroom, then rounds up. For a max of 7, ceil(7 + 3.5) = 11
    // and roundedMax = ceil(11 / 5) * 5 = 15, so step is 3 and the axis reads 0, 3, 6, 9, 12, 15.
    // An empty list falls back to 10, which gives steps of 2.
    val maxValue = values.maxOrNull()?.let { ceil(it.toDouble() + it / 2) } ?: 10.0
    // Axis maximum rounded up to a multiple of the step count
    val roundedMax = ceil(maxValue / stepCount) * stepCount
    val step = roundedMax / stepCount

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(canvasHeight)
            .padding(horizontal = 16.dp)) {
            // Horizontal grid lines with their axis values
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Splits the height into stepCount bands. The inclusive loop draws stepCount + 1
                // lines, from the bottom (i = 0) to the top (i = stepCount).
                val stepSize = size.height / stepCount
                for (i in 0..stepCount) {
                    val yPosition = size.height - i * stepSize
                    drawLine(
                        color = Color.Gray.copy(alpha = 0.3f),
                        start = Offset(0f, yPosition),
                        end = Offset(size.width, yPosition),
                        strokeWidth = 1.dp.toPx()
                    )
                    // Drawn through the platform canvas with the line's y as the baseline, so each
                    // number sits on its gridline at the left edge. textSize 28f is in raw pixels
                    // and does not scale with the font setting.
                    drawContext.canvas.nativeCanvas.drawText(
                        "${(i * step).toInt()}",
                        0f,
                        yPosition,
                        android.graphics.Paint().apply {
                            textAlign = android.graphics.Paint.Align.LEFT
                            textSize = 28f
                            color = android.graphics.Color.GRAY
                        }
                    )
                }
            }

            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom
            ) {
                // Each bar's height is value / roundedMax of the 150 dp chart height; a value of 7
                // on a 15 axis gives 70 dp. With bottom alignment, bars rise from the zero
                // gridline. colors must have at least as many entries as values.
                values.forEachIndexed { index, height ->
                    Canvas(
                        modifier = Modifier
                            .height((height / roundedMax * canvasHeight.value).dp)
                            .width(30.dp)
                    ) {
                        drawRect(color = colors[index])
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Legend, two labels per row
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // chunked(2) splits the labels into rows of two. index2 + index * 2 recovers each
            // label's flat position, so row 1, item 1 uses colors[3], the same color as the fourth
            // bar.
            labels.chunked(2).forEachIndexed { index, chunk ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    chunk.forEachIndexed { index2, item ->
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Canvas(modifier = Modifier.size(10.dp)) {
                                drawCircle(color = colors[index2 + index * 2])
                            }
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = item,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

fun getGoalNames(goalReports: List<GoalLevelReport>): List<String> {
    return goalReports.map { it.goalName }
}

/**
 * Returns question counts in bar order (total, correct, incorrect, skipped). A null report or a
 * null field becomes 0f.
 */
fun getScoreValues(it: GoalLevelReport?): List<Float> {
    return listOf(
    it?.totalQuestions?.toFloat() ?: 0f,
    it?.correctQuestions?.toFloat() ?: 0f,
    it?.incorrectQuestions?.toFloat() ?: 0f,
    it?.skipped?.toFloat() ?: 0f
    )
}

/**
 * Returns marks in bar order (obtained, positive, negative, skipped). A null report or a null
 * field becomes 0f.
 */
fun getMarksValues(it: GoalLevelReport?): List<Float> {
    return listOf(
        it?.marksObtained?.toFloat() ?: 0f,
        it?.correctQuestionsMarks?.toFloat() ?: 0f,
        it?.incorrectQuestionsMarks?.toFloat() ?: 0f,
        it?.skippedMarks?.toFloat() ?: 0f
    )
}

/**
 * Keeps the response's order after filtering, and that order sets the topic sequence the arrows
 * step through.
 */
fun getAttemptGoalReports(quizReportResponse: AssessmentReportResponse, selectedAttemptId: String) : List<GoalLevelReport> {
    return quizReportResponse.practiceReport?.userGoalLevelReports?.filter { it.attemptId == selectedAttemptId } ?: listOf()
}
