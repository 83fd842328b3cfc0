/*
 * Holds one assessment result report as Gson deserializes it from JSON; it is a plain data class
 * and not Parcelable.
 */
package com.galridex.reader.models

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, and Gson does not enforce Kotlin non-null types, so a missing key can
 * still leave a non-null field null; _id and questionLevelId are renamed.
 */
data class UserAssessmentLevelReportData(
    @SerializedName("_id")
    val assessmentLevelReportId: String,
    val totalQuestions: Int,
    val marksObtained: Double,
    val assessmentTotalMarks: Double?,
    val skippedQuestions: Double?,
    val correctQuestions: Double,
    val incorrectQuestions: Double,
    val totalTime: Double,
    val skippedQuestionsMarks: Double,
    val correctQuestionsMarks: Double,
    val incorrectQuestionsMarks: Double,
    val timePerQuestion: Long,
    @SerializedName("questionLevelId")
    val attemptId: String,
    val percentage: Double?,
    val percentile: Double?,
    val accuracy: Double?,
    val createdDate: CreatedDetail?,
    val rank: Int?,
    val totalStudents: Int?
)
