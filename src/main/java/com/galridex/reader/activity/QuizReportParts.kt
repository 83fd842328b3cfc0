package com.galridex.reader.activity

import android.app.Activity
import androidx.compose.foundation.background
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
import app.quiz.report.questionStats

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

/** The attempt's questions: the shares answered right, wrong and not at all, and its accuracy. */
@Composable
fun AttemptAnalysis(viewModel: QuizReportViewModel, selectedAttemptId: String?) {
    val report by viewModel.assessmentReportFlow.collectAsState()
    val attempt = report.practiceReport?.userAssessmentLevelReports?.firstOrNull { it.attemptId == selectedAttemptId } ?: return
    val total = attempt.totalQuestions.toFloat().takeIf { it > 0f } ?: 1f
    Column(modifier = Modifier.fillMaxWidth()) {
        ReportHeading("Attempt analysis")
        Column(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
            questionStats(
                correct = attempt.correctQuestions.toFloat() / total,
                incorrect = attempt.incorrectQuestions.toFloat() / total,
                skipped = (attempt.skippedQuestions ?: 0.0).toFloat() / total,
                accuracy = (attempt.accuracy ?: 0.0).toFloat() / 100f
            )
        }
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
