package com.galridex.reader.models

import com.google.gson.JsonObject

/**
 * A user's report of one quiz (v1/assessments/{id}/users): the practice report (null until an
 * attempt was graded), the live report of a live quiz, the assessment itself, the report's link and
 * whether the user has an attempt left.
 */
data class AssessmentReportResponse(
    var practiceReport: QuizAttemptsReport? = null,
    val liveReport: QuizAttemptsReport? = null,
    val assessment: ReportAssessment? = null,
    val reportUrl: String? = null,
    val canReattempt: Boolean? = null
)

/** The graded attempts of a report: one entry per attempt, and per attempt its questions, topics (goals), difficulty levels and sections. */
data class QuizAttemptsReport(
    val userAssessmentLevelReports: List<UserAssessmentLevelReportData>? = null,
    val userQuestionLevelReports: List<UserQuestionLevelReport>? = null,
    val rank: Int? = null,
    val averagePerformanceReports: AveragePerformanceReport? = null,
    val userGoalLevelReports: List<GoalLevelReport>? = null,
    val difficultyLevelReports: List<DifficultyLevelReportData>? = null,
    val sectionLevelReport: List<SectionLevelReportData>? = null
)

/** Per question of one attempt: its time and result, keyed by question id, and the ids answered right and wrong. */
data class UserQuestionLevelReport(
    val attemptId: String,
    val userQuestionReport: JsonObject? = null,
    val correctQuestionIds: List<String> = emptyList(),
    val incorrectQuestionIds: List<String> = emptyList()
)

/** The averages of all users' attempts of a quiz. */
data class AveragePerformanceReport(
    val marksObtained: Double? = null,
    val percentage: Double? = null,
    val percentile: Double? = null,
    val totalTime: Double? = null,
    val correctQuestions: Double? = null,
    val incorrectQuestions: Double? = null,
    val skippedQuestions: Double? = null,
    val accuracy: Double? = null
)

/** The assessment a report is about: its questions and settings ("galridex:" keys). */
data class ReportAssessment(val questionResObject: JsonObject? = null)

/** One topic (goal) of one attempt: its questions and marks. */
data class GoalLevelReport(
    val goalName: String,
    val attemptId: String,
    val totalQuestions: Int? = null,
    val correctQuestions: Int? = null,
    val incorrectQuestions: Int? = null,
    val skipped: Int? = null,
    val marksObtained: Double? = null,
    val correctQuestionsMarks: Double? = null,
    val incorrectQuestionsMarks: Double? = null,
    val skippedMarks: Double? = null
)

/** The easy, medium and hard questions of one attempt. */
data class DifficultyLevelReportData(
    val attemptId: String,
    val easyQuestionAttemptData: DifficultyAttemptData? = null,
    val mediumQuestionAttemptData: DifficultyAttemptData? = null,
    val hardQuestionAttemptData: DifficultyAttemptData? = null
)

/** The questions of one difficulty level in one attempt (time in seconds, accuracy in percent). */
data class DifficultyAttemptData(
    val totalQuestions: Int,
    val correctQuestions: Int,
    val inCorrectQuestions: Int,
    val skippedQuestions: Int,
    val accuracy: Double,
    val marksObtained: Double,
    val totalMarks: Double,
    val timeTaken: Long
)

/** One section of one attempt: its questions and marks. */
data class SectionLevelReportData(
    val attemptId: String,
    val sectionName: String,
    val totalQuestions: Int = 0,
    val correctQuestions: Int = 0,
    val incorrectQuestions: Int = 0,
    val skippedQuestions: Int = 0,
    val marksObtained: Double = 0.0,
    val totalMarks: Double = 0.0
)
