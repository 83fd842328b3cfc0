package com.galridex.reader.activity

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat2.QuizReportViewModel
import com.galridex.reader.utility.TimeFormatter

/** The report's title bar alone (a report with nothing to show yet); back closes it. */
@Composable
fun ReportTitleBar(title: String) {
    val context = LocalContext.current
    TopAppBar(
        title = { Text(text = title) },
        navigationIcon = {
            IconButton(onClick = { (context as? Activity)?.finish() }) {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
            }
        },
        backgroundColor = Color.White
    )
}

/**
 * The attempt's questions as score cards: how many it answered right, wrong and not at all, its
 * accuracy, its time and its rank among the quiz's users.
 */
@Composable
fun AttemptAnalysis(viewModel: QuizReportViewModel, selectedAttemptId: String?) {
    val report by viewModel.assessmentReportFlow.collectAsState()
    val attempt = report.practiceReport?.userAssessmentLevelReports?.firstOrNull { it.attemptId == selectedAttemptId } ?: return
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ReportHeading("Attempt analysis")
        ScoreCardRow(
            ScoreCardItem("Correct questions", "${attempt.correctQuestions.toInt()}", Color(0xFF4CAF50), 1f, isPercentage = true),
            ScoreCardItem("Incorrect questions", "${attempt.incorrectQuestions.toInt()}", Color(0xFFF44336), 1f, isPercentage = true)
        )
        ScoreCardRow(
            ScoreCardItem("Skipped questions", "${(attempt.skippedQuestions ?: 0.0).toInt()}", Color(0xFFFFC107), 1f, isPercentage = true),
            ScoreCardItem("Accuracy", "${attempt.accuracy ?: 0.0}%", Color.Black, 1f, isPercentage = true)
        )
        ScoreCardRow(
            ScoreCardItem("Time taken", TimeFormatter.formatDuration(attempt.totalTime.toLong()), Color.Black, 1f, isPercentage = true),
            ScoreCardItem("Rank", "${attempt.rank ?: "--"}/${attempt.totalStudents ?: "--"}", Color.Black, 1f, isPercentage = true)
        )
    }
}

/** The attempt's sections: per section its marks and its correct, incorrect and skipped questions. */
@Composable
fun SectionLevelReport(viewModel: QuizReportViewModel, selectedAttemptId: String?) {
    val report by viewModel.assessmentReportFlow.collectAsState()
    val sections = report.practiceReport?.sectionLevelReport?.filter { it.attemptId == selectedAttemptId }.orEmpty()
    Column(modifier = Modifier.fillMaxWidth()) {
        ReportHeading("Section wise report")
        sections.forEach { section ->
            Row(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
                Text(
                    "${section.sectionName}: ${section.marksObtained}/${section.totalMarks} marks, " +
                        "${section.correctQuestions} correct, ${section.incorrectQuestions} incorrect, " +
                        "${section.skippedQuestions} skipped"
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun ReportHeading(text: String) {
    Text(text, style = TextStyle(color = Color(0xFF49464A), fontSize = 16.sp, fontWeight = FontWeight.Bold))
    Spacer(modifier = Modifier.height(12.dp))
}
